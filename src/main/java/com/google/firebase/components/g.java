/*
 * Wraps a ComponentRegistrar as a Provider whose get() passes the registrar to
 * ComponentRuntime.Builder and then returns that same object.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

public final class g implements Provider{

    private final ComponentRegistrar a;

    public g(ComponentRegistrar registrar)
    {
        this.a = registrar;
    }

    @Override
    public final Object get() {
        ComponentRegistrar registrar = this.a;
        ComponentRuntime.Builder.access$3500(registrar);
        return registrar;
    }
}
