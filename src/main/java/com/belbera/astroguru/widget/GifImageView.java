/*
 * Image view that loads its drawable resource through GlideApp, so animated GIF resources play;
 * setImageResource stores the id and starts the load.
 */
package com.belbera.astroguru.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.news.GlideApp;

public class GifImageView extends AppCompatImageView {
    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Stays -1 until setImageResource is called.
     */
    private int resourceId = -1;
    public GifImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The same resource serves as placeholder and error image, so it shows while loading and if
     * decoding fails.
     */
    public synchronized void loadResourceImage(){
        GlideApp.with(this)
                .load(resourceId)
                .placeholder(resourceId)
                .error(resourceId)
                .into(this);
    }

    @Override
    public void setImageResource(int resourceId) {
        this.resourceId = resourceId;
        loadResourceImage();
    }
}
