/*
 * Supplies Resources by calling provideResources on the stored ApplicationModule, with no other
 * dependencies. Each get() goes through the static proxy and reaches the module again.
 */
package com.belbera.astroguru;

import android.content.res.Resources;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvideResourcesFactory implements Factory<Resources> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideResourcesFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override public Resources get() {
    return proxyProvideResources(module);
  }

  public static ApplicationModule_ProvideResourcesFactory create(ApplicationModule module) {
    return new ApplicationModule_ProvideResourcesFactory(module);
  }

  public static Resources proxyProvideResources(ApplicationModule instance) {
    // A null from the module throws NullPointerException with this message.
    return Preconditions.checkNotNull(instance.provideResources(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
