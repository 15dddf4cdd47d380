package com.belbera.astroguru.inject;

/**
 * Interface for components to expose their sub-components to sub elements.
 *
 * E.g. from an Activity to a Fragment.
 */
public interface HasComponent<C> {
  /**
   * Returns the component this holder exposes to its sub elements.
   */
  C getComponent();
}
