package com.google.firebase.components;

import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

import java.util.Set;

/** Default implementations of {@link ComponentContainer} methods. */
public final class r {
  public static Object $default$get(ComponentContainer container, Class anInterface) {
    return container.get(Qualified.unqualified(anInterface));
  }

  public static Deferred $default$getDeferred(ComponentContainer container, Class anInterface) {
    return container.getDeferred(Qualified.unqualified(anInterface));
  }

  public static Provider $default$getProvider(ComponentContainer container, Class anInterface) {
    return container.getProvider(Qualified.unqualified(anInterface));
  }

  public static Set $default$setOf(ComponentContainer container, Class anInterface) {
    return container.setOf(Qualified.unqualified(anInterface));
  }

  public static Provider $default$setOfProvider(ComponentContainer container, Class anInterface) {
    return container.setOfProvider(Qualified.unqualified(anInterface));
  }

  public static Object $default$get(ComponentContainer container, Qualified qualified) {
    Provider provider = container.getProvider(qualified);
    if (provider == null) {
      return null;
    }
    return provider.get();
  }

  public static Set $default$setOf(ComponentContainer container, Qualified qualified) {
    return (Set) container.setOfProvider(qualified).get();
  }
}
