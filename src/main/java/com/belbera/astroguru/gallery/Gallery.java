package com.belbera.astroguru.gallery;

import java.util.List;

/**
 * A gallery of images.
 */
public interface Gallery {

  /**
   * Returns the full list of gallery images.
   */
  List<GalleryImage> getGalleryImages();
}
