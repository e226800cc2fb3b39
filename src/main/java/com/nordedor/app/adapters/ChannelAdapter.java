/*
 * Shows live-stream channel cards in a RecyclerView, each with a view count and a comment count
 * kept live from Firestore. The constructor configures Remote Config and, when online and ads are
 * on, picks a banner that the second card shows. onBindViewHolder puts a recycled card back into
 * its shimmer placeholder look, and ChannelViewHolder.bind then fills it, stops the shimmer and
 * attaches fresh snapshot listeners that write through setViewCount and setCommentCount. A tap
 * opens the channel through the ChannelClickListener and increments the channel document's views
 * field, which the views listener then reports back.
 */
package com.nordedor.app.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.nordedor.app.R;
import com.nordedor.app.models.Channel;
import com.nordedor.app.utils.AppUtils;
import com.nordedor.app.utils.ChannelClickListener;
import com.nordedor.app.utils.CountFormatter;
import com.nordedor.app.utils.ImageLoader;

import io.supercharge.shimmerlayout.ShimmerLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds channel cards. Each bind registers two Firestore listeners and stores them on the Channel
 * at that position, overwriting whatever registrations the Channel already held.
 * The holder removes the pair it registered before, so a card follows only the channel it shows.
 */
public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder> {

    /**
     * Gates both the Remote Config banner pick and the banner on the second card.
     */
    private final boolean showAds;
    private final ChannelClickListener clickListener;
    private final List<Channel> channels;
    private final Context context;
    private final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    private final CountFormatter numberFormatter = new CountFormatter();
    /**
     * The default Remote Config instance, so the settings applied in the constructor reach every
     * user of that instance.
     */
    private final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

    public ChannelAdapter(ChannelClickListener clickListener, List<Channel> channels, Context context, boolean showAds){

        this.clickListener = clickListener;
        this.channels = channels;
        this.context = context;
        this.showAds = showAds;

        FirebaseRemoteConfigSettings.Builder configSettings = new FirebaseRemoteConfigSettings.Builder();
        // For 60 seconds after a successful fetch, fetchAndActivate serves the cached values
        // instead of fetching again.
        configSettings.setMinimumFetchIntervalInSeconds(60L);
        remoteConfig.setConfigSettingsAsync(configSettings.build());
        // Values from the XML defaults apply until a fetched config is activated.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        if(AppUtils.isNetworkAvailable(context)) {
            // Skipped when offline; the banner can still be picked later in bind from whatever
            // values are active.
            remoteConfig.fetchAndActivate().addOnSuccessListener(task -> {
                if (remoteConfig.getBoolean("isToFetch")) {
                    if (showAds) fetchAdLinks();
                }
            });
        }

    }

    /**
     * Both stay null until fetchAdLinks parses an entry, and the banner branch in bind needs both
     * to be set.
     */
    private String adLink;
    private String adRedirectLink;

    // Picks a random banner from the "links" array of the "bUri" remote config value.
    private void fetchAdLinks(){

        try {
            String response = remoteConfig.getString("bUri");
            JSONObject jsonObj = new JSONObject(response);
            JSONArray jsonArray = jsonObj.getJSONArray("links");
            // With three entries, nextInt(3) returns 0, 1 or 2, so each call can pick a different
            // banner.
            int randomInt = new Random().nextInt(jsonArray.length());
            JSONObject object = jsonArray.getJSONObject(randomInt);
            adLink = object.getString("url");
            adRedirectLink = object.getString("redirect");
        }catch (JSONException jsone){
            jsone.printStackTrace();
        }

    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Not attached to the parent here; the RecyclerView attaches the item view itself.
        return new ChannelViewHolder(LayoutInflater.from(context).inflate(R.layout.live_stream_channel_card, parent, false));
    }

    @Override
    public void onBindViewHolder(ChannelViewHolder holder, int position) {
        // Uses the holder's current adapter position and skips the bind while that position is
        // unknown during pending layout changes.
        int pos = holder.getAdapterPosition();
        if(pos == RecyclerView.NO_POSITION) return;
        // Puts the card back into its loading look so that a recycled holder does not show the
        // previous channel until bind replaces it.
        holder.shimmerLayout.startShimmerAnimation();
        holder.titleText.setBackground(context.getResources().getDrawable(R.drawable.bg_solid_rounded));
        holder.descriptionText.setBackground(context.getResources().getDrawable(R.drawable.bg_solid_rounded));
        holder.detailLayout.setBackground(context.getResources().getDrawable(R.drawable.bg_solid_rounded));
        holder.previewImage.setImageResource(R.drawable.app_icon);
        holder.bind(channels.get(pos).getTitle(), channels.get(pos).getDescription(), channels.get(pos).getCoverPhoto(), channels.get(pos).getUrl(), pos);
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    class ChannelViewHolder extends RecyclerView.ViewHolder {

        private final AppCompatTextView titleText;
        private final AppCompatTextView viewsText;
        private final AppCompatTextView commentText;
        private final AppCompatTextView descriptionText;
        private final AppCompatImageView previewImage;
        private final ShimmerLayout shimmerLayout;
        private final LinearLayout detailLayout;
        private final AppCompatImageView bannerImage;
        // The count listeners this holder registered last, removed when it binds again.
        private ListenerRegistration viewsRegistration, commentRegistration;

        ChannelViewHolder(View itemView) {
            super(itemView);
            shimmerLayout = itemView.findViewById(R.id.shimmer_layout);
            titleText = itemView.findViewById(R.id.videoName);
            viewsText = itemView.findViewById(R.id.viewsTxt);
            descriptionText = itemView.findViewById(R.id.descriptionTxt);
            commentText = itemView.findViewById(R.id.commentTxt);
            previewImage = itemView.findViewById(R.id.previewImage);
            bannerImage = itemView.findViewById(R.id.banner_image);
            detailLayout = itemView.findViewById(R.id.linearDetail);
        }

        void bind(final String title, final String description, final String image_url, final String url, final int pos){

            if(image_url != null){
                // Both listener callbacks return false, so Glide still does its own placeholder
                // and target handling.
                ImageLoader.with(context).load(image_url).placeholder(R.drawable.nonton_banner).diskCacheStrategy(DiskCacheStrategy.DATA).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                }) .into(previewImage);
            }else previewImage.setImageResource(R.mipmap.ic_launcher);
            titleText.setText(title);
            descriptionText.setText(description);
            // Removes the placeholder backgrounds and stops the shimmer once real text is in
            // place.
            titleText.setBackground(null); descriptionText.setBackground(null); detailLayout.setBackground(null); shimmerLayout.stopShimmerAnimation();

            itemView.setOnClickListener(v -> {
                // Passes the counts as currently shown on the card, together with the pos captured
                // at bind time.
                clickListener.playChannel(title, url, viewsText.getText().toString(), commentText.getText().toString(), pos, false);
                Map<String, Object> map = new HashMap<>();
                // The key is the lower-cased views string, the same key the views listener reads,
                // so both sides use one field.
                map.put(context.getString(R.string.views).toLowerCase(), FieldValue.increment(1));
                // A merged set with increment(1) creates the document if it is missing and adds
                // one atomically, leaving the document's other fields alone.
                firestore.collection(context.getString(R.string.Channels)).document(title).set(map, SetOptions.merge());

            });

            // Both registrations are assigned together, so checking one of them covers the pair.
            if (viewsRegistration != null) { viewsRegistration.remove(); commentRegistration.remove(); }
            channels.get(pos).viewsListener = firestore.collection(context.getString(R.string.Channels)).document(channels.get(pos).getTitle()).addSnapshotListener((documentSnapshot, e) -> {
                // On a listener error the card keeps its last count.
                if (e != null)  return;
                // A missing document shows 0; otherwise the stored value goes through its string
                // form, so a stored 5 becomes "5" and then 5.
                if (documentSnapshot != null && documentSnapshot.exists()) setViewCount(Integer.parseInt(String.valueOf(documentSnapshot.a(context.getString(R.string.views).toLowerCase())))); else setViewCount(0);
            });

            // The comment count is the number of documents in the channel's comments
            // subcollection, recounted on every snapshot.
            channels.get(pos).commentListener = firestore.collection(context.getString(R.string.Channels)).document(channels.get(pos).getTitle()).collection(context.getString(R.string.comments)).addSnapshotListener((queryDocumentSnapshots, e) -> {
                if (e != null) return;
                if (queryDocumentSnapshots != null) setCommentCount(queryDocumentSnapshots.size());
            });
            // The holder keeps its own references so that its next bind removes these listeners
            // even if the Channel's fields are overwritten meanwhile.
            viewsRegistration = channels.get(pos).viewsListener; commentRegistration = channels.get(pos).commentListener;

            // The second card carries the banner ad when ads are enabled.
            if (pos == 1 && showAds){
                // A new random banner is picked on each bind of this card, so a rebind can show a
                // different ad.
                fetchAdLinks();
                if(adLink != null && adRedirectLink != null){
                    // Reads the flag from the active config, which is the XML default until a
                    // fetch activates.
                    if(remoteConfig.getBoolean("isToFetch")){
                        ImageLoader.with(context).load(adLink).placeholder(R.drawable.app_logo).diskCacheStrategy(DiskCacheStrategy.DATA).into(bannerImage);
                        bannerImage.setOnClickListener(v -> {
                            // The click is logged to Firebase Analytics as select_content and to
                            // Answers before the link opens.
                            Bundle params = new Bundle();
                            params.putString(FirebaseAnalytics.Param.ITEM_ID, adLink);
                            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
                            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "interstitial_ads");
                            FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                            Answers.getInstance().logCustom(new CustomEvent("Clicked Interstitial Ads").putCustomAttribute("Ad Type", "image"));
                            // A failure to open the link, such as no app handling the URI, becomes
                            // a toast instead of a crash.
                            try {
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adRedirectLink)));
                            }catch (Exception e) {
                                Toast.makeText(context, "Error : "+e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                }
            }else  bannerImage.setImageDrawable(null);


        }

        void setCommentCount(int count){
            // The leading space separates the number from the icon or text before it in the card
            // layout.
            String text = " "+numberFormatter.format(count)+" Komentar";
            commentText.setText(text); animateView(commentText);
        }

        void setViewCount(int count){
            // Only a count above 1 takes the plural suffix; a count of 2 shows Views, a count of 1
            // shows View.
            String suffix = " View"; if (count>1 & count != 0) {suffix = " Views"; }
            String text = " "+numberFormatter.format(count)+suffix;
            viewsText.setText(text); animateView(viewsText);
        }

    }

    /**
     * Runs a 700 ms bounce on every count update, including the first snapshot each listener
     * delivers.
     */
    private void animateView(View view){ YoYo.with(Techniques.Bounce).duration(700).playOn(view); }

}
