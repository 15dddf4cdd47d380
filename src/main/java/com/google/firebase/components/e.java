package com.google.firebase.components;

/** A {@link ComponentFactory} that passes its wrapped instance to {@link Component} and returns it. */
public final class e implements ComponentFactory {
  private final Object a;

  public e(Object component) {
    this.a = component;
  }

  @Override
  public final Object create(ComponentContainer container) {
    Object component = this.a;
    // Component receives the same instance it returns, so every create call hands back that one
    // wrapped object.
    Component.access$4200(component, container);
    return component;
  }
}
