/*
 * Shows a full-screen image behind a five-second countdown, then opens MainActivity and closes
 * itself. onCreate first writes a flag to shared preferences. It then checks the intent: only when
 * it carries a non-empty string under the app_name key and isTarget is true does it load that
 * string as the image and start the timer. Otherwise it goes straight to MainActivity. Both paths
 * end in goToMain, and onDestroy cancels the timer if it was started.
 */
package com.nordedor.app.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextSwitcher;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.nordedor.app.R;
import com.nordedor.app.utils.ImageLoader;

import java.util.Objects;

public class AdRoll extends AppCompatActivity {

    /**
     * Stays null when the intent fails the check and the timer is never created, which is why
     * onDestroy tests it before cancelling.
     */
    private CountDownTimer countDown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_roll);

        // Full screen, screen kept on during the countdown, and dimmed system bars; FLAG_SECURE
        // below also keeps the window out of screenshots and non-secure displays.
        WindowManager.LayoutParams attrs = this.getWindow().getAttributes();
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        getWindow().setAttributes(attrs);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        AppCompatTextView counter = findViewById(R.id.counter);
        AppCompatImageView imageView = findViewById(R.id.adImage);

        // The flag is written before the intent is checked, so it is set on either branch; apply()
        // saves it in the background.
        SharedPreferences sharedPreferences = getSharedPreferences("Nonton Pref", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("doneOTP", true);
        editor.apply();

        // The image string is stored under the app_name resource text as its key; the null test
        // comes first so isEmpty is never called on null, and a missing isTarget counts as false.
        if (getIntent().getStringExtra(getString(R.string.app_name)) != null &&
                !Objects.requireNonNull(getIntent()
                        .getStringExtra(getString(R.string.app_name))).isEmpty() &&
                getIntent().getBooleanExtra(getString(R.string.isTarget), false)) {

            // ImageLoader.with(this) is tied to this activity, so no request is made once it is
            // destroyed.
            if (!isDestroyed()) {
                ImageLoader.with(this)
                        .load(getIntent()
                                .getStringExtra(getString(R.string.app_name))).placeholder(R.drawable.nonton_banner)
                        .diskCacheStrategy(DiskCacheStrategy.DATA).listener(new RequestListener<Drawable>() {
                    // Both callbacks return false, so the loader itself puts the placeholder or
                    // loaded image on the view.
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                }).into(imageView);
            }


            // The counter shows whole seconds by integer division, so 4999 ms left displays 4.
            countDown = new CountDownTimer(5000, 1000) {
                public void onTick(long millisUntilFinished) {
                    counter.setText(String.valueOf(millisUntilFinished / 1000));
                    // The switcher is looked up again on each tick and moved to its next view once
                    // per tick.
                    TextSwitcher textSwitcher = findViewById(R.id.switcherView);
                    textSwitcher.showNext();
                }

                public void onFinish() {
                    goToMain();
                }

            }.start();
        } else goToMain();
    }

    /** Leaving during the countdown stops it, so MainActivity is not opened after the user left. */
    @Override
    protected void onDestroy() {
        if (countDown != null) countDown.cancel();
        super.onDestroy();
    }

    /**
     * isTarget is passed on, defaulting to false; finish() keeps the back button from returning to
     * this screen.
     */
    private void goToMain() {
        startActivity(new Intent(this, MainActivity.class).
                putExtra(getString(R.string.isTarget), getIntent().getBooleanExtra(getString(R.string.isTarget), false)));
        finish();
    }
}
