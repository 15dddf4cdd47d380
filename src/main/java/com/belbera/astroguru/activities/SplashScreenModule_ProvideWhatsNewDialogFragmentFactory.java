/*
 * Gives Dagger the what's-new dialog from SplashScreenModule. get() and the static proxy both call
 * provideWhatsNewDialogFragment and reject a null result with a NullPointerException through
 * Preconditions.checkNotNull.
 */
package com.belbera.astroguru.activities;

import com.belbera.astroguru.activities.dialogs.WhatsNewDialogFragment;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SplashScreenModule_ProvideWhatsNewDialogFragmentFactory implements Factory<WhatsNewDialogFragment> {
  private final SplashScreenModule module;

  public SplashScreenModule_ProvideWhatsNewDialogFragmentFactory(SplashScreenModule module) {
    this.module = module;
  }

  @Override
  public WhatsNewDialogFragment get() {  
    return Preconditions.checkNotNull(
        module.provideWhatsNewDialogFragment(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static SplashScreenModule_ProvideWhatsNewDialogFragmentFactory create(SplashScreenModule module) {
    return new SplashScreenModule_ProvideWhatsNewDialogFragmentFactory(module);
  }

  public static WhatsNewDialogFragment proxyProvideWhatsNewDialogFragment(SplashScreenModule instance) {
    return Preconditions.checkNotNull(
        instance.provideWhatsNewDialogFragment(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
