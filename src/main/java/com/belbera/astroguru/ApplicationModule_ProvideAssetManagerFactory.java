/*
 * Supplies an AssetManager for Dagger injection by calling provideAssetManager on the stored
 * ApplicationModule. It takes no other inputs and caches nothing, so each get() reaches the module
 * again.
 */
package com.belbera.astroguru;

import android.content.res.AssetManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvideAssetManagerFactory implements Factory<AssetManager> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideAssetManagerFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override public AssetManager get() {
    return proxyProvideAssetManager(module);
  }

  public static ApplicationModule_ProvideAssetManagerFactory create(ApplicationModule module) {
    return new ApplicationModule_ProvideAssetManagerFactory(module);
  }

  /**
   * A null from the module becomes a NullPointerException carrying this message instead of
   * reaching the injection target.
   */
  public static AssetManager proxyProvideAssetManager(ApplicationModule instance) {
    return Preconditions.checkNotNull(instance.provideAssetManager(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
