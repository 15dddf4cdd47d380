/*
 * RemoteImageView whose three loaders all go through Glide with a circle-crop transform, so URLs,
 * URLs with placeholders and ready drawables all show cropped to a circle in this view. Each
 * loader is synchronized on the view.
 */
package com.belbera.astroguru.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.news.GlideApp;
import com.news.RemoteImageView;

public class CircularRemoteImageView extends RemoteImageView {
    public CircularRemoteImageView(Context context) {
        super(context);
    }

    public CircularRemoteImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularRemoteImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public synchronized void loadRemoteImage(String url){
        Glide.with(this).load(url).apply(RequestOptions.circleCropTransform()).into(this);
    }

    @Override
    public synchronized void loadRemoteImage(String url, Drawable placeHolder) {
        // This overload uses GlideApp so the placeholder drawable can be set on the request; it
        // shows until the URL has loaded.
        GlideApp.with(this).load(url).placeholder(placeHolder).apply(RequestOptions.circleCropTransform()).into(this);
    }

    @Override
    public synchronized void loadRemoteImage(Drawable drawable){
        Glide.with(this).load(drawable).apply(RequestOptions.circleCropTransform()).into(this);
    }
}
