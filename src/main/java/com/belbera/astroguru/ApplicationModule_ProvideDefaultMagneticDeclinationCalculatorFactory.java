/*
 * Supplies a MagneticDeclinationCalculator from provideDefaultMagneticDeclinationCalculator on the
 * stored ApplicationModule. It parallels the factory that calls
 * provideRealMagneticDeclinationCalculator and produces the same type. Which of the two feeds the
 * AstronomerModel factory is decided by whoever wires the providers, not here.
 */
package com.belbera.astroguru;

import com.belbera.astroguru.control.MagneticDeclinationCalculator;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvideDefaultMagneticDeclinationCalculatorFactory implements Factory<MagneticDeclinationCalculator> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideDefaultMagneticDeclinationCalculatorFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override public MagneticDeclinationCalculator get() {
    return proxyProvideDefaultMagneticDeclinationCalculator(module);
  }

  public static ApplicationModule_ProvideDefaultMagneticDeclinationCalculatorFactory create(ApplicationModule module) {
    return new ApplicationModule_ProvideDefaultMagneticDeclinationCalculatorFactory(module);
  }

  public static MagneticDeclinationCalculator proxyProvideDefaultMagneticDeclinationCalculator(ApplicationModule instance) {
    // A null from the module throws NullPointerException.
    return Preconditions.checkNotNull(instance.provideDefaultMagneticDeclinationCalculator(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
