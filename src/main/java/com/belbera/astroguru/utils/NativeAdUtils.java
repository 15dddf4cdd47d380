/*
 * Declares an empty public class with no fields or methods.
 */
package com.belbera.astroguru.utils;

public class NativeAdUtils {
}
