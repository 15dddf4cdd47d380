/*
 * Supplies a LayerManager by calling provideLayerManager on the stored ApplicationModule with four
 * dependencies: the AssetManager, Resources, AstronomerModel and SharedPreferences providers. All
 * four are resolved inside get(), in that order, each time a LayerManager is requested.
 * Constructing this factory therefore triggers no lookups. The static proxy takes values that are
 * already resolved and enforces the non-null return.
 */
package com.belbera.astroguru;

import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.belbera.astroguru.control.AstronomerModel;
import com.belbera.astroguru.layers.LayerManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ApplicationModule_ProvideLayerManagerFactory implements Factory<LayerManager> {
  private final ApplicationModule module;
  /**
   * Each provider field is held unresolved; get() is the only place in this class that calls them.
   */
  private final Provider<AssetManager> assetsProvider;
  private final Provider<Resources> resourcesProvider;
  private final Provider<AstronomerModel> astronomerModelProvider;
  private final Provider<SharedPreferences> preferencesProvider;

  public ApplicationModule_ProvideLayerManagerFactory(ApplicationModule module, Provider<AssetManager> assetsProvider, Provider<Resources> resourcesProvider, Provider<AstronomerModel> astronomerModelProvider, Provider<SharedPreferences> preferencesProvider) {
    this.module = module;
    this.assetsProvider = assetsProvider;
    this.resourcesProvider = resourcesProvider;
    this.astronomerModelProvider = astronomerModelProvider;
    this.preferencesProvider = preferencesProvider;
  }

  @Override public LayerManager get() {
    // Arguments must stay in the order provideLayerManager declares: assets, resources, astronomer
    // model, preferences.
    return proxyProvideLayerManager(module, assetsProvider.get(), resourcesProvider.get(), astronomerModelProvider.get(), preferencesProvider.get());
  }

  public static ApplicationModule_ProvideLayerManagerFactory create(ApplicationModule module, Provider<AssetManager> assetsProvider, Provider<Resources> resourcesProvider, Provider<AstronomerModel> astronomerModelProvider, Provider<SharedPreferences> preferencesProvider) {
    return new ApplicationModule_ProvideLayerManagerFactory(module, assetsProvider, resourcesProvider, astronomerModelProvider, preferencesProvider);
  }

  public static LayerManager proxyProvideLayerManager(ApplicationModule instance, AssetManager assets, Resources resources, AstronomerModel astronomerModel, SharedPreferences preferences) {
    // A null from the module raises NullPointerException with this message.
    return Preconditions.checkNotNull(instance.provideLayerManager(assets, resources, astronomerModel, preferences), "Cannot return null from a non-@Nullable @Provides method");
  }
}
