/*
 * Supplies SensorAccuracyDecoder instances to Dagger. Each get() takes a Context from the stored
 * provider and builds a new decoder, so no instance is kept between calls.
 */
package com.belbera.astroguru.activities.util;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SensorAccuracyDecoder_Factory implements Factory<SensorAccuracyDecoder> {
  private final Provider<Context> contextProvider;

  public SensorAccuracyDecoder_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SensorAccuracyDecoder get() {
    return new SensorAccuracyDecoder(contextProvider.get());
  }

  public static SensorAccuracyDecoder_Factory create(Provider<Context> contextProvider) {
    return new SensorAccuracyDecoder_Factory(contextProvider);
  }
}
