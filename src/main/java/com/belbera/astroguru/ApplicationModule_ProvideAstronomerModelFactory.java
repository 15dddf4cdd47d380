/*
 * Supplies an AstronomerModel by calling provideAstronomerModel on the stored ApplicationModule
 * with a MagneticDeclinationCalculator obtained from its provider. The calculator is fetched
 * inside get(), not at construction, so it is resolved only when a model is requested, and a new
 * lookup happens on every call. The static proxy lets other generated code build the model from a
 * calculator it has already resolved.
 */
package com.belbera.astroguru;

import com.belbera.astroguru.control.AstronomerModel;
import com.belbera.astroguru.control.MagneticDeclinationCalculator;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ApplicationModule_ProvideAstronomerModelFactory implements Factory<AstronomerModel> {
  private final ApplicationModule module;
  private final Provider<MagneticDeclinationCalculator> magneticDeclinationCalculatorProvider;

  public ApplicationModule_ProvideAstronomerModelFactory(ApplicationModule module, Provider<MagneticDeclinationCalculator> magneticDeclinationCalculatorProvider) {
    this.module = module;
    this.magneticDeclinationCalculatorProvider = magneticDeclinationCalculatorProvider;
  }

  @Override public AstronomerModel get() {
    return proxyProvideAstronomerModel(module, magneticDeclinationCalculatorProvider.get());
  }

  public static ApplicationModule_ProvideAstronomerModelFactory create(ApplicationModule module, Provider<MagneticDeclinationCalculator> magneticDeclinationCalculatorProvider) {
    return new ApplicationModule_ProvideAstronomerModelFactory(module, magneticDeclinationCalculatorProvider);
  }

  public static AstronomerModel proxyProvideAstronomerModel(ApplicationModule instance, MagneticDeclinationCalculator magneticDeclinationCalculator) {
    // A null from the module raises NullPointerException here rather than reaching callers.
    return Preconditions.checkNotNull(instance.provideAstronomerModel(magneticDeclinationCalculator), "Cannot return null from a non-@Nullable @Provides method");
  }
}
