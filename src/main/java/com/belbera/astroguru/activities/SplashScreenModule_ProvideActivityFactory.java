/*
 * Lets Dagger obtain the splash activity from SplashScreenModule. get() and the static proxy both
 * call provideActivity and pass its result through Preconditions.checkNotNull, so a null activity
 * fails at once with a NullPointerException instead of being injected.
 */
package com.belbera.astroguru.activities;

import android.app.Activity;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SplashScreenModule_ProvideActivityFactory implements Factory<Activity> {
  private final SplashScreenModule module;

  public SplashScreenModule_ProvideActivityFactory(SplashScreenModule module) {
    this.module = module;
  }

  @Override
  public Activity get() {  
    return Preconditions.checkNotNull(
        module.provideActivity(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static SplashScreenModule_ProvideActivityFactory create(SplashScreenModule module) {
    return new SplashScreenModule_ProvideActivityFactory(module);
  }

  /**
   * Calls the given module directly, with no factory object, and applies the same null check as
   * get().
   */
  public static Activity proxyProvideActivity(SplashScreenModule instance) {
    return Preconditions.checkNotNull(
        instance.provideActivity(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
