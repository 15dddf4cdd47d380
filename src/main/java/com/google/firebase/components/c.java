package com.google.firebase.components;

/** A {@link ComponentFactory} that passes its wrapped instance to {@link Component} and returns it. */
public final class c implements ComponentFactory {
  private final Object a;

  public c(Object factory) {
    this.a = factory;
  }

  @Override
  public final Object create(ComponentContainer container) {
    Object factory = this.a;
    // Component receives the same instance it returns, so every create call hands back that one
    // wrapped object.
    Component.access$3500(factory, container);
    return factory;
  }
}
