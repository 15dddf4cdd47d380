/*
 * Supplies a MagneticDeclinationCalculator through provideRealMagneticDeclinationCalculator on the
 * stored ApplicationModule. It is the counterpart of the factory that calls
 * provideDefaultMagneticDeclinationCalculator, and both produce the same type, so which one a
 * graph uses depends on how the providers are wired.
 */
package com.belbera.astroguru;

import com.belbera.astroguru.control.MagneticDeclinationCalculator;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvideRealMagneticDeclinationCalculatorFactory implements Factory<MagneticDeclinationCalculator> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideRealMagneticDeclinationCalculatorFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override public MagneticDeclinationCalculator get() {
    return proxyProvideRealMagneticDeclinationCalculator(module);
  }

  public static ApplicationModule_ProvideRealMagneticDeclinationCalculatorFactory create(ApplicationModule module) {
    return new ApplicationModule_ProvideRealMagneticDeclinationCalculatorFactory(module);
  }

  public static MagneticDeclinationCalculator proxyProvideRealMagneticDeclinationCalculator(ApplicationModule instance) {
    // A null calculator from the module is turned into NullPointerException here.
    return Preconditions.checkNotNull(instance.provideRealMagneticDeclinationCalculator(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
