/*
 * Implements the declination calculator with a constant zero result; location and time updates are
 * ignored, so getDeclination returns 0 in every state.
 */
package com.belbera.astroguru.control;

import com.belbera.astroguru.units.LatLong;

/**
 * 一个 {@link MagneticDeclinationCalculator} ，它总是返回零校正。
 */

public final class ZeroMagneticDeclinationCalculator implements MagneticDeclinationCalculator {
  @Override
  public float getDeclination() {
    return 0;
  }

  @Override
  public void setLocationAndTime(LatLong position, long timeInMillis) {
    // Do nothing
  }

  @Override
  public String toString() {
    return "Zero Magnetic Correction";
  }
}
