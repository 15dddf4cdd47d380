/*
 * Declares the splash screen's component at per-activity scope. It takes application-wide objects
 * from ApplicationComponent and the rest from SplashScreenModule. It inherits inject methods for
 * the two dialogs and adds one for the splash activity.
 */
package com.belbera.astroguru.activities;

import com.belbera.astroguru.ApplicationComponent;
import com.belbera.astroguru.activities.dialogs.EulaDialogFragment;
import com.belbera.astroguru.activities.dialogs.WhatsNewDialogFragment;
import com.belbera.astroguru.inject.PerActivity;

import dagger.Component;

/** Dagger component for the splash screen. */
@PerActivity
@Component(dependencies = ApplicationComponent.class, modules = SplashScreenModule.class)
public interface SplashScreenComponent
    extends EulaDialogFragment.ActivityComponent, WhatsNewDialogFragment.ActivityComponent {

  void inject(SplashScreenActivity splashScreenActivity);
}
