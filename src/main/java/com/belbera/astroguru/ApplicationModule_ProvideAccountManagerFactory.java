/*
 * Supplies an AccountManager for Dagger injection by calling provideAccountManager on the stored
 * ApplicationModule, passing a Context drawn from the injected provider. get() fetches a fresh
 * Context on every call and delegates to the static proxy. Nothing is cached here, so each call
 * reaches the module again.
 */
package com.belbera.astroguru;

import android.accounts.AccountManager;
import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ApplicationModule_ProvideAccountManagerFactory implements Factory<AccountManager> {
  private final ApplicationModule module;
  private final Provider<Context> applicationProvider;

  public ApplicationModule_ProvideAccountManagerFactory(ApplicationModule module, Provider<Context> applicationProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  @Override public AccountManager get() {
    return proxyProvideAccountManager(module, applicationProvider.get());
  }

  public static ApplicationModule_ProvideAccountManagerFactory create(ApplicationModule module, Provider<Context> applicationProvider) {
    return new ApplicationModule_ProvideAccountManagerFactory(module, applicationProvider);
  }

  public static AccountManager proxyProvideAccountManager(ApplicationModule instance, Context application) {
    // Throws NullPointerException with this message if the module returns null, since the binding
    // is not marked nullable.
    return Preconditions.checkNotNull(instance.provideAccountManager(application), "Cannot return null from a non-@Nullable @Provides method");
  }
}
