package com.belbera.astroguru.util;

/**
 * Small helpers shared by the screens.
 */
public class MiscUtil {

    /**
     * Static helpers only; no instances.
     */
    private MiscUtil() {
    }

    /** The log tag of a class: its simple name. */
    public static String getTag(Class<?> clazz) {
        return clazz.getSimpleName();
    }
}
