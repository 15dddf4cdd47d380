/*
 * Loads an image URL into this view with Glide, showing the given placeholder until it arrives,
 * centre-cropping the result and skipping the fade animation.
 */
package com.news;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.news.utils.NewsUtils;

public class NewsItemRemoteImageView extends RemoteImageView {
    public NewsItemRemoteImageView(Context context) {
        super(context);
    }

    public NewsItemRemoteImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NewsItemRemoteImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }



    @Override
    synchronized public void loadRemoteImage(String url, Drawable placeholder){
        NewsUtils.getPixels(1,getResources());
        NewsUtils.getPixels(0,getResources());
        // Glide cancels any earlier request aimed at this view; DiskCacheStrategy.ALL keeps both
        // the source and the transformed image on disk for rows shown again.
        GlideApp.with(this)
                .load(url)
                .placeholder(placeholder).transforms(new CenterCrop())
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.ALL)

                .into(this);
    }
}
