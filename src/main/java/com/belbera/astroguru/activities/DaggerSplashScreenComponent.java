/*
 * Implements the splash screen component. Builder insists on a SplashScreenModule and an
 * ApplicationComponent before build succeeds. initialize wraps each module factory in DoubleCheck,
 * so the activity, fade animation, both dialogs and the fragment manager are each created once per
 * component. The app and shared preferences come from applicationComponent on each injection and
 * are null-checked each time. The three inject methods then fill the fields of the EULA dialog,
 * the what's-new dialog and the splash activity.
 */
package com.belbera.astroguru.activities;

import android.app.Activity;
import android.app.FragmentManager;
import android.view.animation.Animation;

import com.belbera.astroguru.ApplicationComponent;
import com.belbera.astroguru.activities.dialogs.EulaDialogFragment;
import com.belbera.astroguru.activities.dialogs.EulaDialogFragment_MembersInjector;
import com.belbera.astroguru.activities.dialogs.WhatsNewDialogFragment;
import com.belbera.astroguru.activities.dialogs.WhatsNewDialogFragment_MembersInjector;
import com.belbera.astroguru.activities.util.ConstraintsChecker_Factory;
import com.belbera.astroguru.util.Analytics;
import com.belbera.astroguru.util.Analytics_Factory;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/** @see SplashScreenComponent */
public final class DaggerSplashScreenComponent implements SplashScreenComponent {
  /**
   * Shared by both dialogs' parent-activity injections, so each gets the same cached Activity.
   */
  private Provider<Activity> provideActivityProvider;

  /**
   * Queried again on every injection for the application and shared preferences, rather than
   * cached in a provider.
   */
  private ApplicationComponent applicationComponent;

  private Provider<Animation> provideFadeoutAnimationProvider;

  private Provider<EulaDialogFragment> provideEulaDialogFragmentProvider;

  private Provider<FragmentManager> provideFragmentManagerProvider;

  private Provider<WhatsNewDialogFragment> provideWhatsNewDialogFragmentProvider;

  private DaggerSplashScreenComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Not cached in a field, so it runs once for each injection that needs analytics.
   */
  private Analytics createAnalytics() {
    return Analytics_Factory.newAnalytics(
        Preconditions.checkNotNull(
            applicationComponent.provideStardroidApplication(),
            "Cannot return null from a non-@Nullable component method"));
  }

  /**
   * DoubleCheck.provider keeps the first value it obtains, so repeated injections through this
   * component reuse the same instances.
   */
  private void initialize(final Builder builder) {
    this.provideActivityProvider =
        DoubleCheck.provider(SplashScreenModule_ProvideActivityFactory.create(builder.splashScreenModule));
    this.applicationComponent = builder.applicationComponent;
    this.provideFadeoutAnimationProvider =
        DoubleCheck.provider(
            SplashScreenModule_ProvideFadeoutAnimationFactory.create(builder.splashScreenModule));
    this.provideEulaDialogFragmentProvider =
        DoubleCheck.provider(
            SplashScreenModule_ProvideEulaDialogFragmentFactory.create(builder.splashScreenModule));
    this.provideFragmentManagerProvider =
        DoubleCheck.provider(
            SplashScreenModule_ProvideFragmentManagerFactory.create(builder.splashScreenModule));
    this.provideWhatsNewDialogFragmentProvider =
        DoubleCheck.provider(
            SplashScreenModule_ProvideWhatsNewDialogFragmentFactory.create(builder.splashScreenModule));
  }

  @Override
  public void inject(EulaDialogFragment eulaDialogFragment) {
    injectEulaDialogFragment(eulaDialogFragment);
  }

  @Override
  public void inject(WhatsNewDialogFragment whatsNewDialog) {
    injectWhatsNewDialog(whatsNewDialog);
  }

  /**
   * Each public inject delegates to a private method that sets the fields one by one through the
   * static setters of the members injectors.
   */
  @Override
  public void inject(SplashScreenActivity splashScreenActivity) {
    injectSplashScreenActivity(splashScreenActivity);
  }

  /**
   * The EULA dialog receives the cached parent activity and analytics; the what's-new dialog below
   * receives only the activity.
   */
  private EulaDialogFragment injectEulaDialogFragment(EulaDialogFragment instance) {
    EulaDialogFragment_MembersInjector.injectParentActivity(
        instance, provideActivityProvider.get());
    EulaDialogFragment_MembersInjector.injectAnalytics(instance, createAnalytics());
    return instance;
  }

  private WhatsNewDialogFragment injectWhatsNewDialog(WhatsNewDialogFragment instance) {
    WhatsNewDialogFragment_MembersInjector.injectParentActivity(
        instance, provideActivityProvider.get());
    return instance;
  }

  /**
   * Fields are set in a fixed order. If applicationComponent returns null for the app or
   * preferences, checkNotNull throws NullPointerException with the given message, and fields set
   * before that point keep their values.
   */
  private SplashScreenActivity injectSplashScreenActivity(SplashScreenActivity instance) {
    SplashScreenActivity_MembersInjector.injectApp(
        instance,
        Preconditions.checkNotNull(
            applicationComponent.provideStardroidApplication(),
            "Cannot return null from a non-@Nullable component method"));
    SplashScreenActivity_MembersInjector.injectAnalytics(instance, createAnalytics());
    SplashScreenActivity_MembersInjector.injectSharedPreferences(
        instance,
        Preconditions.checkNotNull(
            applicationComponent.provideSharedPreferences(),
            "Cannot return null from a non-@Nullable component method"));
    SplashScreenActivity_MembersInjector.injectFadeAnimation(
        instance, provideFadeoutAnimationProvider.get());
    SplashScreenActivity_MembersInjector.injectEulaDialogFragmentWithButtons(
        instance, provideEulaDialogFragmentProvider.get());
    SplashScreenActivity_MembersInjector.injectFragmentManager(
        instance, provideFragmentManagerProvider.get());
    SplashScreenActivity_MembersInjector.injectWhatsNewDialogFragment(
        instance, provideWhatsNewDialogFragmentProvider.get());
    // A ConstraintsChecker is created on each injection instead of going through a cached
    // provider.
    SplashScreenActivity_MembersInjector.injectCc(instance, ConstraintsChecker_Factory.newConstraintsChecker());
    return instance;
  }

  /** A builder for the {@link SplashScreenComponent}. */
  public static final class Builder {
    private SplashScreenModule splashScreenModule;

    private ApplicationComponent applicationComponent;

    private Builder() {}

    /**
     * Fails with IllegalStateException naming whichever of the two dependencies was never set.
     */
    public SplashScreenComponent build() {
      if (splashScreenModule == null) {
        throw new IllegalStateException(SplashScreenModule.class.getCanonicalName() + " must be set");
      }
      if (applicationComponent == null) {
        throw new IllegalStateException(ApplicationComponent.class.getCanonicalName() + " must be set");
      }
      return new DaggerSplashScreenComponent(this);
    }

    public Builder splashScreenModule(SplashScreenModule splashScreenModule) {
      // Null is rejected at once with NullPointerException; calling a setter again replaces the
      // earlier value.
      this.splashScreenModule = Preconditions.checkNotNull(splashScreenModule);
      return this;
    }

    public Builder applicationComponent(ApplicationComponent applicationComponent) {
      this.applicationComponent = Preconditions.checkNotNull(applicationComponent);
      return this;
    }
  }
}
