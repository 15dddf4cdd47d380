/*
 * Gives Dagger the EULA dialog from SplashScreenModule. get() and the static proxy both call
 * provideEulaDialogFragment and reject a null result through Preconditions.checkNotNull with a
 * NullPointerException.
 */
package com.belbera.astroguru.activities;

import com.belbera.astroguru.activities.dialogs.EulaDialogFragment;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SplashScreenModule_ProvideEulaDialogFragmentFactory implements Factory<EulaDialogFragment> {
  private final SplashScreenModule module;

  public SplashScreenModule_ProvideEulaDialogFragmentFactory(SplashScreenModule module) {
    this.module = module;
  }

  @Override
  public EulaDialogFragment get() {  
    return Preconditions.checkNotNull(
        module.provideEulaDialogFragment(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static SplashScreenModule_ProvideEulaDialogFragmentFactory create(SplashScreenModule module) {
    return new SplashScreenModule_ProvideEulaDialogFragmentFactory(module);
  }

  public static EulaDialogFragment proxyProvideEulaDialogFragment(SplashScreenModule instance) {
    return Preconditions.checkNotNull(
        instance.provideEulaDialogFragment(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
