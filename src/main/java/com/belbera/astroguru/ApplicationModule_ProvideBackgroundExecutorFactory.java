/*
 * Supplies the ExecutorService used for background work by calling provideBackgroundExecutor on
 * the stored ApplicationModule. Nothing is cached in this class, so whether callers share one
 * executor depends on what the module returns, not on this factory.
 */
package com.belbera.astroguru;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.concurrent.ExecutorService;

public final class ApplicationModule_ProvideBackgroundExecutorFactory implements Factory<ExecutorService> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideBackgroundExecutorFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override public ExecutorService get() {
    return proxyProvideBackgroundExecutor(module);
  }

  public static ApplicationModule_ProvideBackgroundExecutorFactory create(ApplicationModule module) {
    return new ApplicationModule_ProvideBackgroundExecutorFactory(module);
  }

  public static ExecutorService proxyProvideBackgroundExecutor(ApplicationModule instance) {
    // Rejects a null executor with NullPointerException.
    return Preconditions.checkNotNull(instance.provideBackgroundExecutor(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
