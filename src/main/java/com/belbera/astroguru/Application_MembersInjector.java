/*
 * Fills the injectable fields of an already-constructed Application from five providers.
 * injectMembers resolves each provider in turn and writes the result straight into its field
 * through a static setter. The fields stay unset until it runs, so anything in Application that
 * reads them must run after injection. The static setters also let other generated code assign a
 * single field with a value it has already resolved.
 */
package com.belbera.astroguru;

import android.content.SharedPreferences;
import android.hardware.SensorManager;

import com.belbera.astroguru.layers.LayerManager;
import com.belbera.astroguru.util.Analytics;
import com.belbera.astroguru.util.PreferenceChangeAnalyticsTracker;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Holds providers rather than values, so each injectMembers call resolves its dependencies afresh.
 */
public final class Application_MembersInjector implements MembersInjector<Application> {
  private final Provider<SensorManager> sensorManagerProvider;

  private final Provider<LayerManager> layerManagerProvider;

  private final Provider<Analytics> analyticsProvider;

  private final Provider<SharedPreferences> preferencesProvider;

  private final Provider<PreferenceChangeAnalyticsTracker> preferenceChangeAnalyticsTrackerProvider;

  public Application_MembersInjector(Provider<SensorManager> sensorManagerProvider, Provider<LayerManager> layerManagerProvider, Provider<Analytics> analyticsProvider, Provider<SharedPreferences> preferencesProvider, Provider<PreferenceChangeAnalyticsTracker> preferenceChangeAnalyticsTrackerProvider) {
    this.sensorManagerProvider = sensorManagerProvider;
    this.layerManagerProvider = layerManagerProvider;
    this.analyticsProvider = analyticsProvider;
    this.preferencesProvider = preferencesProvider;
    this.preferenceChangeAnalyticsTrackerProvider = preferenceChangeAnalyticsTrackerProvider;
  }

  @Override
  public void injectMembers(Application instance) {
    // Providers are resolved one by one in this order, starting with the sensor manager. If any
    // get() throws, the fields assigned before it stay set and the later ones are left untouched.
    injectSensorManager(instance, sensorManagerProvider.get());
    injectLayerManager(instance, layerManagerProvider.get());
    injectAnalytics(instance, analyticsProvider.get());
    injectPreferences(instance, preferencesProvider.get());
    injectPreferenceChangeAnalyticsTracker(instance, preferenceChangeAnalyticsTrackerProvider.get());
  }

  public static MembersInjector<Application> create(Provider<SensorManager> sensorManagerProvider, Provider<LayerManager> layerManagerProvider, Provider<Analytics> analyticsProvider, Provider<SharedPreferences> preferencesProvider, Provider<PreferenceChangeAnalyticsTracker> preferenceChangeAnalyticsTrackerProvider) {
    return new Application_MembersInjector(sensorManagerProvider, layerManagerProvider, analyticsProvider, preferencesProvider, preferenceChangeAnalyticsTrackerProvider);
  }

  /**
   * Writes the field directly, which requires sensorManager to be non-private in Application. No
   * null check is made here, unlike in the module factories.
   */
  public static void injectSensorManager(Application instance, SensorManager sensorManager) {
    instance.sensorManager = sensorManager;
  }

  public static void injectLayerManager(Application instance, LayerManager layerManager) {
    instance.layerManager = layerManager;
  }

  public static void injectAnalytics(Application instance, Analytics analytics) {
    instance.analytics = analytics;
  }

  public static void injectPreferences(Application instance, SharedPreferences preferences) {
    instance.preferences = preferences;
  }

  /**
   * Assigns without a null check, like the other setters.
   */
  public static void injectPreferenceChangeAnalyticsTracker(Application instance, PreferenceChangeAnalyticsTracker preferenceChangeAnalyticsTracker) {
    instance.preferenceChangeAnalyticsTracker = preferenceChangeAnalyticsTracker;
  }
}
