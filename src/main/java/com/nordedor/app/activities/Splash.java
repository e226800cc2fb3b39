/*
 * Runs the launch sequence: it checks the network, fetches remote config to pick a random preroll
 * url, and finds the device location. It then reverse-geocodes that location to set a region flag,
 * fades out the splash icon, and either starts phone sign-in or goes straight to AdRoll with the
 * url and flag. Location comes from the last known fix, or after a permission prompt (code 111), a
 * settings resolution (code 101) or registered location updates. Any failure opens a dialog whose
 * Retry reruns the whole chain and whose Exit finishes. Boolean fields carry state between these
 * asynchronous callbacks.
 */
package com.nordedor.app.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.ErrorCodes;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.nordedor.app.R;
import com.nordedor.app.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends AppCompatActivity {

    private final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
    FusedLocationProviderClient locationClient;
    /**
     * animationDone is set after the fade, otpDone comes from preferences, isLocalRegion comes
     * from geocoding, and locationRequested stops location updates from being registered twice.
     */
    private boolean animationDone, otpDone, isLocalRegion, locationRequested;
    /**
     * Stays null unless a fetch with isToFetch true has parsed. The fetch is not awaited, so
     * launchAdRoll may run before it completes.
     */
    private String prerollUrl;
    private Location location;
    /**
     * Retry counter for resolveCountry; handleLocation resets it for each new fix.
     */
    private int locationRetries;

    private void requestLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Asks for fine location only when neither fine nor coarse is granted; the answer
            // returns through onRequestPermissionsResult with code 111.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 111);
            else locationClient.getLastLocation().addOnSuccessListener(this::handleLocation);

        } else locationClient.getLastLocation().addOnSuccessListener(this::handleLocation);
    }

    private void startInitialChecks() {
        // Without a network, neither remote config nor location is tried, and the error dialog
        // offers Retry.
        if (AppUtils.isNetworkAvailable(this)) {
            remoteConfig.fetchAndActivate().addOnSuccessListener(task -> {
                // The isToFetch key gates parsing the preRoll JSON, which holds a links array of
                // objects with a url.
                if (remoteConfig.getBoolean("isToFetch")) {
                    try {
                        JSONObject preRoll = new JSONObject(remoteConfig.getString("preRoll"));
                        JSONArray links = preRoll.getJSONArray("links");
                        // Picks a uniform index in [0, length); three links give 0, 1 or 2.
                        JSONObject link = links.getJSONObject(new Random().nextInt(links.length()));
                        prerollUrl = link.getString("url");
                    } catch (JSONException e) {
                        // A parse failure leaves prerollUrl unchanged.
                        e.printStackTrace();
                    }
                }
            });

            requestLocation();

        } else showErrorDialog(R.string.fui_no_internet);
    }

    /** Runs off the main thread, as the geocoder blocks on the network; what it shows is posted back. */
    private void resolveCountry() {
        // Asks the geocoder for at most one address for the stored fix.
        try {
            List<Address> addresses = new Geocoder(this, Locale.getDefault())
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);

            if (addresses != null && !addresses.isEmpty()) {
                // The check uses contains, so a country code of "PH" or a name containing
                // "Indonesia" sets the flag. Nothing here sets it back to false.
                if (addresses.get(0).getCountryName().contains("Indonesia") ||
                        addresses.get(0).getCountryCode().contains("ID") ||
                        addresses.get(0).getCountryName().contains("Philippines") ||
                        addresses.get(0).getCountryCode().contains("PH")) {

                    isLocalRegion = true;
                }

                // The view work goes back to the UI thread. The fade waits 500 ms and lasts 700
                // ms, so the next step starts about 1.2 s after geocoding.
                runOnUiThread(() -> YoYo.with(Techniques.FadeOut).delay(500)
                        .duration(700).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .onEnd(animator -> {
                            // Setting animationDone lets onResume skip straight to AdRoll. Without
                            // a finished OTP, sign-in starts with request code 100.
                            animationDone = true;
                            if (!otpDone)
                                startActivityForResult(createSignInIntent(), 100);
                            else launchAdRoll();

                        }).playOn(findViewById(R.id.splashIcon)));

            } else if (locationRetries++ < 5) resolveCountry();
            else runOnUiThread(() -> showErrorDialog(R.string.failed_loc));
            locationRetries++;

        } catch (Exception e) {
            // Covers geocoder I/O errors and null country fields; it retries while fewer than five
            // retries are counted, then shows the dialog.
            Crashlytics.logException(e);
            if (locationRetries < 5) {
                locationRetries++;
                resolveCountry();
            } else runOnUiThread(() -> showErrorDialog(R.string.failed_loc));
        }
    }

    /**
     * Phone number is the only sign-in provider offered.
     */
    private List<AuthUI.IdpConfig> buildIdpProviders() {
        List<AuthUI.IdpConfig> providers = new ArrayList<>();
        providers.add(new AuthUI.IdpConfig.PhoneBuilder().build());
        return providers;
    }

    private void onSignInCancelled() {
        Toast.makeText(this, R.string.sign_in_cancelled, Toast.LENGTH_LONG).show();
        finish();
    }

    private void launchAdRoll() {
        // The extras use the app_name and isTarget strings as keys, carrying the preroll url and
        // the region flag.
        startActivity(new Intent(this, AdRoll.class)
                .putExtra(getString(R.string.app_name), prerollUrl)
                .putExtra(getString(R.string.isTarget), isLocalRegion));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 100 is sign-in. Code 101 is the settings resolution: OK asks for the location
        // again, and cancel shows the dialog.
        if (requestCode == 100)
            handleSignInResult(resultCode, data);

        else if (requestCode == 101 && resultCode == RESULT_OK) {
            Toast.makeText(this, "Loading please wait...", Toast.LENGTH_SHORT).show();
            requestLocation();

        } else if (requestCode == 101 && resultCode == RESULT_CANCELED)
            showErrorDialog(R.string.failed_loc);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.announcement));
        locationClient = LocationServices.getFusedLocationProviderClient(this);

        FirebaseRemoteConfigSettings.Builder configSettings = new FirebaseRemoteConfigSettings.Builder();
        // Fetches within 60 s of the last one may be served from cache; the defaults apply until a
        // fetch is activated.
        configSettings.setMinimumFetchIntervalInSeconds(60);
        FirebaseRemoteConfigSettings remoteConfigSettings = configSettings.build();

        SharedPreferences preferences = getSharedPreferences("Nonton Pref", Context.MODE_PRIVATE);
        // When doneOTP is true, the sign-in screen is skipped after the fade.
        otpDone = preferences.getBoolean("doneOTP", false);

        remoteConfig.setConfigSettingsAsync(remoteConfigSettings);
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
        int bits = lp.flags;
        int newBits = bits;
        // The flags are OR-ed into the existing ones, adding fullscreen and keep-screen-on without
        // clearing the others.
        newBits |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        newBits |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        lp.flags = newBits;

        getWindow().setAttributes(lp);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        // Starts the chain; everything after this continues in callbacks.
        startInitialChecks();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 111) {
            // An empty grantResults, as when the prompt is dismissed, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.approve, Toast.LENGTH_LONG).show();
                requestLocation();

            } else showErrorDialog(R.string.denied);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Acts only after the fade has run, as on return from a started activity. A signed-in user
        // with no intent extras goes straight to AdRoll.
        if (!animationDone) return;
        if (FirebaseAuth.getInstance().getCurrentUser() != null && getIntent().getExtras() == null) {
            launchAdRoll();
            finish();
        }
    }

    private Intent createSignInIntent() {
        AuthUI.SignInIntentBuilder builder = AuthUI.getInstance()
                .createSignInIntentBuilder()
                .setTheme(R.style.AuthStyle)
                .setLogo(R.drawable.app_icon)
                .setIsSmartLockEnabled(true);
        builder.setAvailableProviders(buildIdpProviders());

        builder.setTosAndPrivacyPolicyUrls("https://firebase.google.com/terms/",
                getResources().getString(R.string.policyLink));

        return builder.build();
    }

    private void handleSignInResult(int resultCode, Intent data) {
        // A null data intent gives a null response, which is treated as a cancel.
        IdpResponse response = IdpResponse.fromResultIntent(data);

        if (resultCode == RESULT_OK) {
            launchAdRoll();
        } else {
            // Sign in failed.
            if (response == null) {
                // User pressed the back button.
                onSignInCancelled();
                return;
            }

            if (response.getError() == null) {
                showErrorDialog(R.string.unknown_error);
                return;
            }

            // Network and disabled-account errors get their own messages; any other error is
            // logged and shown as unknown.
            if (response.getError().getErrorCode() == ErrorCodes.NO_NETWORK) {
                showErrorDialog(R.string.no_internet_connection);
                return;
            }

            if (response.getError().getErrorCode() == ErrorCodes.ERROR_USER_DISABLED) {
                showErrorDialog(R.string.account_disabled);
                return;
            }

            showErrorDialog(R.string.unknown_error);
            Log.e("Splash", "Sign-in error: ", response.getError());
        }
    }

    void handleLocation(Location location) {
        // locationRequested keeps later null fixes from registering a second set of updates.
        if (location == null) {
            if (locationRequested) return;

            LocationRequest request = LocationRequest.create();
            // Asks for high-accuracy fixes every 1000 ms while updates are registered.
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            request.setInterval(1000L);
            request.setFastestInterval(1000L);

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(request);
            // The settings dialog is shown without the option to never ask again.
            builder.setAlwaysShow(true);

            LocationServices.getSettingsClient(this)
                    .checkLocationSettings(builder.build())
                    .addOnCompleteListener(result -> {
                        try {
                            // getResult throws the ApiException if the settings check failed,
                            // which sends control to the catch.
                            result.getResult(ApiException.class);
                            locationRequested = true;
                            // Registers on the current looper; the completion listener runs on the
                            // main thread, so updates arrive there.
                            locationClient.requestLocationUpdates(request,
                                    new LocationUpdateCallback(this),
                                    Looper.myLooper());

                        } catch (ApiException e) {
                            // Only RESOLUTION_REQUIRED can be fixed by the user; its system dialog
                            // returns through onActivityResult with code 101.
                            if (e.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                                try {
                                    ((ResolvableApiException) e).startResolutionForResult(Splash.this, 101);

                                } catch (IntentSender.SendIntentException ignored) {
                                    showErrorDialog(R.string.failed_loc);
                                }
                            } else showErrorDialog(R.string.failed_loc);
                        }
                    });

        } else {
            this.location = location;
            // Each new lookup, such as one after Retry, gets its own retries.
            locationRetries = 0;
            // Geocoding blocks, so it runs on a new thread.
            new Thread(this::resolveCountry).start();
        }
    }

    /**
     * The dialog cannot be cancelled, so it closes only through Retry, which restarts the fetch
     * and location steps, or through Exit, which finishes.
     */
    private void showErrorDialog(int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);

        builder.setPositiveButton("Retry!", (dialog, which) -> {
            dialog.dismiss();
            startInitialChecks();
        });
        builder.setNegativeButton("Exit", (dialog, which) -> finish());
        builder.setCancelable(false);
        builder.show();
    }
}
