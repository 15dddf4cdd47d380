package com.belbera.astroguru.gallery;

import android.content.res.Resources;

/**
 * A simple factory that creates the galleries.
 */
public class GalleryFactory {

  private static Gallery instance;

  private GalleryFactory() {
  }

  /**
   * Gets the global instance of the gallery.
   */
  public static synchronized Gallery getGallery(Resources resources) {
    // Only the first caller's Resources build the gallery; resources passed in later calls are
    // ignored.
    if (instance == null) {
      instance = new HardcodedGallery(resources);
    }
    return instance;
  }
}
