/*
 * Replaces ResourceImageView's image loading with the content_loading drawable, loaded through
 * GlideApp; the three constructors only pass their arguments through to the parent.
 */
package com.news;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.belbera.astroguru.R;
import com.belbera.astroguru.login.ResourceImageView;

public class ContentLoadingResourceImageView extends ResourceImageView {
    public ContentLoadingResourceImageView(Context context) {
        super(context);
    }

    @Override
    public synchronized void loadResourceImage() {
        // The placeholder and error images are the same drawable, so it stays on screen even if
        // the load fails.
        GlideApp.with(this).load(R.drawable.content_loading)
                .placeholder(R.drawable.content_loading)
                .error(R.drawable.content_loading)
                .into(this);
    }

    public ContentLoadingResourceImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ContentLoadingResourceImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
