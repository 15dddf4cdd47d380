/*
 * Declares the app's Glide module, keeping Glide's default configuration.
 */
package com.news;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public final class MyAppGlideModule extends AppGlideModule {}
