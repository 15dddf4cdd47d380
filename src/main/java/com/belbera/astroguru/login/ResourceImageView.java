/*
 * An image view that loads one fixed drawable into itself through Glide, using that same drawable
 * as the placeholder and the error image. The three constructors only pass their arguments to the
 * parent view.
 */
package com.belbera.astroguru.login;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.belbera.astroguru.R;
import com.news.GlideApp;

public class ResourceImageView extends AppCompatImageView {
    public ResourceImageView(Context context) {
        super(context);
    }

    /**
     * The method is synchronized on the view, so concurrent calls run one at a time. Each call
     * starts a new Glide request that targets this view.
     */
    public synchronized void loadResourceImage() {
        GlideApp.with(this).load(R.drawable.profile_loading)
                .placeholder(R.drawable.profile_loading)
                .error(R.drawable.profile_loading)
                .into(this);
    }

    public ResourceImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ResourceImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }
}
