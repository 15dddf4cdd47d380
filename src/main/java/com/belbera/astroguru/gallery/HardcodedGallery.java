/*
 * Builds the gallery's image list once, at construction, turning each drawable and string resource
 * id into a GalleryImage whose text is already resolved through the supplied Resources. The
 * constructor must store resources before building the list, because addImage reaches it through
 * getString. After that, getGalleryImages returns the same read-only list on every call.
 */
package com.belbera.astroguru.gallery;

import android.content.res.Resources;

import com.belbera.astroguru.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A gallery with hard-coded images from the resources.
 */
public class HardcodedGallery implements Gallery {
  /**
   * Wrapped as unmodifiable, so callers cannot add or remove entries, and the order set in
   * buildImageList is the order they see.
   */
  private List<GalleryImage> galleryImages;
  private Resources resources;

  /**
   * Package-private, so code outside this package obtains the shared instance through
   * GalleryFactory.
   */
  HardcodedGallery(Resources resources) {
    this.resources = resources;
    this.galleryImages = Collections.unmodifiableList(buildImageList());
  }

  /**
   * Looks up both strings at once, so an unknown string id makes Resources throw here, while the
   * gallery is being constructed.
   */
  private final void addImage(
      ArrayList<GalleryImage> list, int imageResId, int titleResId, int descResId) {
    list.add(new GalleryImage(imageResId, getString(titleResId), getString(descResId)));
  }

  @Override
  public List<GalleryImage> getGalleryImages() {
    return galleryImages;
  }

  /**
   * Adds eight planet images, then twelve nebula, cluster and galaxy images: twenty entries, from
   * index 0 (Mercury) to 19 (V838 Mon).
   */
  private ArrayList<GalleryImage> buildImageList() {
    ArrayList<GalleryImage> images = new ArrayList<>();

    // The planets of the solar system.
    addImage(images, R.drawable.messenger_11_07_39, R.string.mercury, R.string.mercury);
    addImage(images, R.drawable.hubble_venus_clouds_tops, R.string.venus, R.string.venus);
    addImage(images, R.drawable.hubble_mars, R.string.mars, R.string.mars);
    addImage(images, R.drawable.hubble_jupiter, R.string.jupiter, R.string.jupiter);
    addImage(images, R.drawable.hubble_saturn, R.string.saturn, R.string.saturn);
    addImage(images, R.drawable.hubble_uranus, R.string.uranus, R.string.uranus);
    addImage(images, R.drawable.hubble_neptune, R.string.neptune, R.string.neptune);
    addImage(images, R.drawable.nh_pluto_in_false_color, R.string.pluto, R.string.pluto);

    // Nebulae, clusters and galaxies.
    addImage(images, R.drawable.hubble_m1, R.string.crab_nebula, R.string.crab_nebula);
    addImage(images, R.drawable.hubble_m13, R.string.hercules_gc, R.string.hercules_gc);
    addImage(images, R.drawable.hubble_m16, R.string.eagle_nebula, R.string.eagle_nebula);
    addImage(images, R.drawable.hubble_m45, R.string.pleiades, R.string.pleiades);
    addImage(images, R.drawable.hubble_m51a, R.string.whirlpool_galaxy, R.string.whirlpool_galaxy);
    addImage(images, R.drawable.hubble_m57, R.string.ring_nebula, R.string.ring_nebula);
    addImage(images, R.drawable.hubble_m101, R.string.pinwheel_galaxy, R.string.pinwheel_galaxy);
    addImage(images, R.drawable.hubble_m104, R.string.sombrero_galaxy, R.string.sombrero_galaxy);
    addImage(images, R.drawable.hubble_catseyenebula, R.string.cats_eye_nebula, R.string.cats_eye_nebula);
    addImage(images, R.drawable.hubble_orion, R.string.orion_nebula, R.string.orion_nebula);
    addImage(images, R.drawable.hubble_ultra_deep_field, R.string.hubble_deep_field, R.string.hubble_deep_field);
    addImage(images, R.drawable.hubble_v838, R.string.v838_mon, R.string.v838_mon);

    return images;
  }

  /**
   * Uses the resources field, so it only works once the constructor has assigned it.
   */
  private String getString(int resId) {
    return resources.getString(resId);
  }

}
