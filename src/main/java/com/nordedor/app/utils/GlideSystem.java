/*
 * glideName makes Glide's annotation processor generate ImageLoader, the entry point that
 * CloudMessaging calls.
 */
package com.nordedor.app.utils;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule(glideName = "ImageLoader")
public class GlideSystem extends AppGlideModule {
}
