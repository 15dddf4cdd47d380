/*
 * A dependency injection scope annotation, retained at runtime.
 */
package com.belbera.astroguru.inject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

@Scope
@Retention(RetentionPolicy.RUNTIME)
public @interface PerActivity {
}
