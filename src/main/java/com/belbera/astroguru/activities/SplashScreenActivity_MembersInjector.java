/*
 * Sets the splash activity's injected fields. injectMembers calls get() on each stored provider in
 * a fixed order and assigns the result. The static inject methods each set one field and can be
 * called on their own by code that already holds the values, as the splash component does. All
 * assignments write the activity's fields directly, so those fields must be visible from this
 * package.
 */
package com.belbera.astroguru.activities;

import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.view.animation.Animation;

import com.belbera.astroguru.Application;
import com.belbera.astroguru.activities.dialogs.EulaDialogFragment;
import com.belbera.astroguru.activities.dialogs.WhatsNewDialogFragment;
import com.belbera.astroguru.activities.util.ConstraintsChecker;
import com.belbera.astroguru.util.Analytics;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SplashScreenActivity_MembersInjector
    implements MembersInjector<SplashScreenActivity> {
  /**
   * Providers are only stored here; get() is not called until injectMembers, so values are fetched
   * anew for each injected instance.
   */
  private final Provider<Application> applicationProvider;

  private final Provider<Analytics> analyticsProvider;

  private final Provider<SharedPreferences> sharedPreferencesProvider;

  private final Provider<Animation> fadeAnimationProvider;

  private final Provider<EulaDialogFragment> eulaDialogFragmentProvider;

  private final Provider<FragmentManager> fragmentManagerProvider;

  private final Provider<WhatsNewDialogFragment> whatsNewDialogFragmentProvider;

  private final Provider<ConstraintsChecker> constraintsCheckerProvider;

  public SplashScreenActivity_MembersInjector(
      Provider<Application> applicationProvider,
      Provider<Analytics> analyticsProvider,
      Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<Animation> fadeAnimationProvider,
      Provider<EulaDialogFragment> eulaDialogFragmentProvider,
      Provider<FragmentManager> fragmentManagerProvider,
      Provider<WhatsNewDialogFragment> whatsNewDialogFragmentProvider,
      Provider<ConstraintsChecker> constraintsCheckerProvider) {
    this.applicationProvider = applicationProvider;
    this.analyticsProvider = analyticsProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
    this.fadeAnimationProvider = fadeAnimationProvider;
    this.eulaDialogFragmentProvider = eulaDialogFragmentProvider;
    this.fragmentManagerProvider = fragmentManagerProvider;
    this.whatsNewDialogFragmentProvider = whatsNewDialogFragmentProvider;
    this.constraintsCheckerProvider = constraintsCheckerProvider;
  }

  /**
   * Behaves the same as the constructor and does not check the providers for null.
   */
  public static MembersInjector<SplashScreenActivity> create(
      Provider<Application> applicationProvider,
      Provider<Analytics> analyticsProvider,
      Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<Animation> fadeAnimationProvider,
      Provider<EulaDialogFragment> eulaDialogFragmentProvider,
      Provider<FragmentManager> fragmentManagerProvider,
      Provider<WhatsNewDialogFragment> whatsNewDialogFragmentProvider,
      Provider<ConstraintsChecker> constraintsCheckerProvider) {
    return new SplashScreenActivity_MembersInjector(
        applicationProvider,
        analyticsProvider,
        sharedPreferencesProvider,
        fadeAnimationProvider,
        eulaDialogFragmentProvider,
        fragmentManagerProvider,
        whatsNewDialogFragmentProvider,
        constraintsCheckerProvider);
  }

  @Override
  public void injectMembers(SplashScreenActivity instance) {
    injectApp(instance, applicationProvider.get());
    injectAnalytics(instance, analyticsProvider.get());
    injectSharedPreferences(instance, sharedPreferencesProvider.get());
    injectFadeAnimation(instance, fadeAnimationProvider.get());
    injectEulaDialogFragmentWithButtons(instance, eulaDialogFragmentProvider.get());
    injectFragmentManager(instance, fragmentManagerProvider.get());
    injectWhatsNewDialogFragment(instance, whatsNewDialogFragmentProvider.get());
    injectCc(instance, constraintsCheckerProvider.get());
  }

  /**
   * Direct field writes, so SplashScreenActivity's fields must not be private.
   */
  public static void injectApp(SplashScreenActivity instance, Application app) {
    instance.app = app;
  }

  public static void injectAnalytics(SplashScreenActivity instance, Analytics analytics) {
    instance.analytics = analytics;
  }

  public static void injectSharedPreferences(
      SplashScreenActivity instance, SharedPreferences sharedPreferences) {
    instance.sharedPreferences = sharedPreferences;
  }

  public static void injectFadeAnimation(SplashScreenActivity instance, Animation fadeAnimation) {
    instance.fadeAnimation = fadeAnimation;
  }

  /**
   * The value lands in the field eulaDialogFragmentWithButtons.
   */
  public static void injectEulaDialogFragmentWithButtons(
      SplashScreenActivity instance, EulaDialogFragment eulaDialogFragmentWithButtons) {
    instance.eulaDialogFragmentWithButtons = eulaDialogFragmentWithButtons;
  }

  public static void injectFragmentManager(
      SplashScreenActivity instance, FragmentManager fragmentManager) {
    instance.fragmentManager = fragmentManager;
  }

  public static void injectWhatsNewDialogFragment(
      SplashScreenActivity instance, WhatsNewDialogFragment whatsNewDialogFragment) {
    instance.whatsNewDialogFragment = whatsNewDialogFragment;
  }

  /**
   * Sets the activity's cc field.
   */
  public static void injectCc(
      SplashScreenActivity instance, ConstraintsChecker cc) {
    instance.cc = cc;
  }
}
