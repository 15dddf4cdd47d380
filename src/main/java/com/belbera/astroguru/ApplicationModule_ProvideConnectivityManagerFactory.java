/*
 * Supplies a ConnectivityManager by calling provideConnectivityManager on the stored
 * ApplicationModule, with no inputs from other providers. Each get() goes through the static
 * proxy, which also serves callers that hold the module directly.
 */
package com.belbera.astroguru;

import android.net.ConnectivityManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvideConnectivityManagerFactory implements Factory<ConnectivityManager> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideConnectivityManagerFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override public ConnectivityManager get() {
    return proxyProvideConnectivityManager(module);
  }

  public static ApplicationModule_ProvideConnectivityManagerFactory create(ApplicationModule module) {
    return new ApplicationModule_ProvideConnectivityManagerFactory(module);
  }

  public static ConnectivityManager proxyProvideConnectivityManager(ApplicationModule instance) {
    // A null return from the module fails here with NullPointerException and this message.
    return Preconditions.checkNotNull(instance.provideConnectivityManager(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
