/*
 * Exposes the splash activity's FragmentManager to Dagger through SplashScreenModule. get() and
 * the static proxy both call provideFragmentManager, and Preconditions.checkNotNull turns a null
 * result into a NullPointerException.
 */
package com.belbera.astroguru.activities;

import android.app.FragmentManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SplashScreenModule_ProvideFragmentManagerFactory implements Factory<FragmentManager> {
  private final SplashScreenModule module;

  public SplashScreenModule_ProvideFragmentManagerFactory(SplashScreenModule module) {
    this.module = module;
  }

  @Override
  public FragmentManager get() {  
    return Preconditions.checkNotNull(
        module.provideFragmentManager(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static SplashScreenModule_ProvideFragmentManagerFactory create(SplashScreenModule module) {
    return new SplashScreenModule_ProvideFragmentManagerFactory(module);
  }

  public static FragmentManager proxyProvideFragmentManager(SplashScreenModule instance) {
    return Preconditions.checkNotNull(
        instance.provideFragmentManager(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
