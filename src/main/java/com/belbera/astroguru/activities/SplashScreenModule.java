/*
 * Supplies the splash screen's objects to Dagger: the activity itself, its fragment manager, a
 * fade-out animation loaded from resources, and the EULA and what's-new dialogs. Each dialog is
 * wired to report back to the activity. Every provider reads the one activity passed to the
 * constructor, so the module needs a live SplashScreenActivity before anything asks it for
 * objects.
 */
package com.belbera.astroguru.activities;

import android.app.Activity;
import android.app.FragmentManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.belbera.astroguru.R;
import com.belbera.astroguru.activities.dialogs.EulaDialogFragment;
import com.belbera.astroguru.activities.dialogs.WhatsNewDialogFragment;
import com.belbera.astroguru.inject.PerActivity;

import dagger.Provides;

@dagger.Module
public class SplashScreenModule {

    /**
     * The listener for both dialogs and the Context used to load the animation.
     */
    private SplashScreenActivity activity;

    public SplashScreenModule(SplashScreenActivity activity){
        this.activity = activity;
    }

    @PerActivity
    @Provides
    EulaDialogFragment provideEulaDialogFragment(){
        final EulaDialogFragment eulaDialogFragment = new EulaDialogFragment();
        // The activity gets the dialog's acceptance callback, so SplashScreenActivity must be of
        // the type the setter accepts.
        eulaDialogFragment.setEulaAcceptanceListener(activity);
        return eulaDialogFragment;
    }

    @PerActivity
    @Provides
    WhatsNewDialogFragment provideWhatsNewDialogFragment(){
        final WhatsNewDialogFragment whatsNewDialogFragment = new WhatsNewDialogFragment();
        whatsNewDialogFragment.setCloseListener(activity);
        return whatsNewDialogFragment;
    }

    @PerActivity
    @Provides
    Activity provideActivity(){
        return activity;
    }

    @PerActivity
    @Provides
    Animation provideFadeoutAnimation(){
        return AnimationUtils.loadAnimation(activity, R.anim.fadeout);
    }

    @PerActivity
    @Provides
    FragmentManager provideFragmentManager(){
        return activity.getFragmentManager();
    }
}
