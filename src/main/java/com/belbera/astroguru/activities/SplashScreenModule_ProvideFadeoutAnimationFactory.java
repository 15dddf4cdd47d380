/*
 * Hands Dagger the splash fade-out animation from SplashScreenModule. get() and the static proxy
 * both call provideFadeoutAnimation and pass the result through Preconditions.checkNotNull, which
 * throws a NullPointerException on null.
 */
package com.belbera.astroguru.activities;

import android.view.animation.Animation;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SplashScreenModule_ProvideFadeoutAnimationFactory implements Factory<Animation> {
  private final SplashScreenModule module;

  public SplashScreenModule_ProvideFadeoutAnimationFactory(SplashScreenModule module) {
    this.module = module;
  }

  @Override
  public Animation get() {  
    return Preconditions.checkNotNull(
        module.provideFadeoutAnimation(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static SplashScreenModule_ProvideFadeoutAnimationFactory create(SplashScreenModule module) {
    return new SplashScreenModule_ProvideFadeoutAnimationFactory(module);
  }

  public static Animation proxyProvideFadeoutAnimation(SplashScreenModule instance) {
    return Preconditions.checkNotNull(
        instance.provideFadeoutAnimation(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
