package com.news;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that loads its picture from a URL through Glide.
 */
public class RemoteImageView extends AppCompatImageView {
    public RemoteImageView(Context context) {
        super(context);
    }

    public RemoteImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RemoteImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Each call starts a new Glide request on this view, which replaces any earlier one, so the
     * last call wins.
     */
    public synchronized void loadRemoteImage(String url) {
        GlideApp.with(this).load(url).into(this);
    }

    /**
     * The placeholder shows until the image arrives.
     */
    public synchronized void loadRemoteImage(String url, Drawable placeholder) {
        GlideApp.with(this).load(url).placeholder(placeholder).into(this);
    }

    /**
     * A local drawable also goes through Glide, so it replaces a pending URL load instead of being
     * overwritten by it.
     */
    public synchronized void loadRemoteImage(Drawable drawable) {
        GlideApp.with(this).load(drawable).into(this);
    }
}
