/*
 * Wraps a ComponentRegistrar as a Provider; each get() hands the registrar to ComponentRuntime and
 * then returns that same object.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

public final class i implements Provider{

    private final ComponentRegistrar a;

    public i(ComponentRegistrar registrar)
    {
        this.a = registrar;
    }

    @Override
    public final Object get() {
        ComponentRegistrar registrar = this.a;
        ComponentRuntime.access$3500(registrar);
        return registrar;
    }
}
