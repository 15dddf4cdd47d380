/*
 * An image view that replaces its parent's image loading with a fixed small heart drawable, loaded
 * through Glide into the view itself.
 */
package com.talmeno;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.belbera.astroguru.R;
import com.news.GlideApp;
import com.belbera.astroguru.login.ResourceImageView;

public class HeartBeatResourceImageView extends ResourceImageView {

    public HeartBeatResourceImageView(Context context) {
        super(context);
    }
    public HeartBeatResourceImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }
    public HeartBeatResourceImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The heart drawable is also the placeholder and the error image, so the view shows the same
     * heart while loading and if loading fails.
     */
    @Override
    public synchronized void loadResourceImage() {
        GlideApp.with(this).load(R.drawable.heart_small).placeholder(R.drawable.heart_small).error(R.drawable.heart_small).into(this);
    }
}
