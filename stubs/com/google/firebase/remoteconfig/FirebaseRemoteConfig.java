// Stand-in for Remote Config's com.google.firebase.remoteconfig.FirebaseRemoteConfig: XML defaults plus values fetched from a local file.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.util.Xml;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Where fetched values come from: the Java system property {@code remoteconfig.file}, else the
 * environment variable {@code REMOTE_CONFIG_FILE}, names a local file. A name ending in ".xml" is
 * read like res/xml/remote_config_defaults.xml ({@code <defaultsMap><entry><key>k</key><value>v
 * </value></entry>...}); any other name is read as a UTF-8 java.util.Properties file
 * ({@code key=value} lines). {@link #fetchAndActivate()} reads it and its values override the
 * defaults; its result is true when the active values changed. With neither setting there is
 * nothing to fetch: the task succeeds with false and the defaults stay in force. An unreadable
 * file fails the task. The instance belongs to the current Application (found through
 * android.app.ActivityThread.currentApplication(), else an initialized FirebaseApp), whose
 * resources {@link #setDefaultsAsync(int)} reads.
 */
public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final Context context;
    private final Map<String, String> defaults = new HashMap<>(), active = new HashMap<>();
    FirebaseRemoteConfigSettings settings;

    private FirebaseRemoteConfig(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        Context app = null;
        try {
            app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception ignored) {
        }
        if (app == null) app = FirebaseApp.getInstance().getApplicationContext();
        if (instance == null || instance.context != app) instance = new FirebaseRemoteConfig(app);
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> setDefaultsAsync(int xmlResourceId) {
        try {
            defaults.putAll(read(context.getResources().getXml(xmlResourceId)));
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public synchronized String getString(String key) {
        String value = active.containsKey(key) ? active.get(key) : defaults.get(key);
        return value == null ? "" : value;
    }

    public boolean getBoolean(String key) {
        return getString(key).matches("(?i)1|true|t|yes|y|on");
    }

    public synchronized Task<Boolean> fetchAndActivate() {
        // The file is read on every call and the settings' minimum fetch interval is ignored,
        // whereas Remote Config serves its cached values until that interval has passed.
        String name = System.getProperty("remoteconfig.file", System.getenv("REMOTE_CONFIG_FILE"));
        if (name == null || name.isEmpty()) return Tasks.forResult(false);
        Map<String, String> fetched = new HashMap<>();
        try (Reader reader = new InputStreamReader(new FileInputStream(name), "UTF-8")) {
            if (name.endsWith(".xml")) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(reader);
                fetched.putAll(read(parser));
            } else {
                Properties properties = new Properties();
                properties.load(reader);
                for (String key : properties.stringPropertyNames()) fetched.put(key, properties.getProperty(key));
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        boolean changed = !fetched.equals(active);
        active.clear();
        active.putAll(fetched);
        // The task is already complete when it is returned, whereas Remote Config's task completes
        // only after the fetch from the backend.
        return Tasks.forResult(changed);
    }

    private static Map<String, String> read(XmlPullParser parser) throws Exception {
        Map<String, String> values = new HashMap<>();
        String key = null, value = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && "key".equals(parser.getName())) key = parser.nextText().trim();
            else if (event == XmlPullParser.START_TAG && "value".equals(parser.getName())) value = parser.nextText();
            else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName())) {
                if (key != null) values.put(key, value == null ? "" : value);
                key = value = null;
            }
        }
        return values;
    }
}
