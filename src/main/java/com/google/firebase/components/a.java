package com.google.firebase.components;

/** A {@link ComponentFactory} that passes its wrapped instance to {@link Component} and returns it. */
public final class a implements ComponentFactory {
  private final Object a;

  public a(Object component) {
    this.a = component;
  }

  @Override
  public final Object create(ComponentContainer container) {
    Object component = a;
    // Component receives the same instance it returns, so every create call hands back that one
    // wrapped object.
    Component.access$4900(component, container);
    return component;
  }
}
