/*
 * Supplies a SensorManager by calling provideSensorManager on the stored ApplicationModule. This
 * class holds no instance, so each get() reaches the module through the static proxy.
 */
package com.belbera.astroguru;

import android.hardware.SensorManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvideSensorManagerFactory implements Factory<SensorManager> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideSensorManagerFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override public SensorManager get() {
    return proxyProvideSensorManager(module);
  }

  public static ApplicationModule_ProvideSensorManagerFactory create(ApplicationModule module) {
    return new ApplicationModule_ProvideSensorManagerFactory(module);
  }

  public static SensorManager proxyProvideSensorManager(ApplicationModule instance) {
    // Rejects a null SensorManager with NullPointerException and this message.
    return Preconditions.checkNotNull(instance.provideSensorManager(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
