/*
 * Builds the dependency graph for the star map activity and its dialog fragments. A Builder
 * collects a DynamicStarMapModule and an ApplicationComponent, and initialize turns the module's
 * factories into providers, most of them wrapped in DoubleCheck so each returns one cached
 * instance per component. Each inject method hands those values to its target through the matching
 * MembersInjector helper. Values owned by the application (astronomer model, shared preferences,
 * sensor and location managers) are read from the ApplicationComponent at each use and
 * null-checked. Controllers, analytics and the sensor helpers are built new by the private create
 * methods on every call, so build must finish before any inject call.
 */
package com.belbera.astroguru.activities;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.animation.Animation;

import com.belbera.astroguru.ApplicationComponent;
import com.belbera.astroguru.activities.dialogs.EulaDialogFragment;
import com.belbera.astroguru.activities.dialogs.EulaDialogFragment_MembersInjector;
import com.belbera.astroguru.activities.dialogs.HelpDialogFragment;
import com.belbera.astroguru.activities.dialogs.HelpDialogFragment_MembersInjector;
import com.belbera.astroguru.activities.dialogs.LocationPermissionRationaleFragment;
import com.belbera.astroguru.activities.dialogs.MultipleSearchResultsDialogFragment;
import com.belbera.astroguru.activities.dialogs.MultipleSearchResultsDialogFragment_MembersInjector;
import com.belbera.astroguru.activities.dialogs.NoSearchResultsDialogFragment;
import com.belbera.astroguru.activities.dialogs.NoSearchResultsDialogFragment_MembersInjector;
import com.belbera.astroguru.activities.dialogs.NoSensorsDialogFragment;
import com.belbera.astroguru.activities.dialogs.NoSensorsDialogFragment_MembersInjector;
import com.belbera.astroguru.activities.dialogs.TimeTravelDialogFragment;
import com.belbera.astroguru.activities.dialogs.TimeTravelDialogFragment_MembersInjector;
import com.belbera.astroguru.activities.util.GooglePlayServicesChecker;
import com.belbera.astroguru.activities.util.GooglePlayServicesChecker_Factory;
import com.belbera.astroguru.control.AbstractController_MembersInjector;
import com.belbera.astroguru.control.AstronomerModel;
import com.belbera.astroguru.control.ControllerGroup;
import com.belbera.astroguru.control.ControllerGroup_Factory;
import com.belbera.astroguru.control.LocationController;
import com.belbera.astroguru.control.LocationController_Factory;
import com.belbera.astroguru.control.MagneticDeclinationCalculatorSwitcher;
import com.belbera.astroguru.control.SensorOrientationController;
import com.belbera.astroguru.control.SensorOrientationController_Factory;
import com.belbera.astroguru.util.Analytics;
import com.belbera.astroguru.util.Analytics_Factory;
import com.belbera.astroguru.util.SensorAccuracyMonitor;
import com.belbera.astroguru.util.SensorAccuracyMonitor_Factory;
import com.belbera.astroguru.util.Toaster;
import com.belbera.astroguru.util.smoothers.PlainSmootherModelAdaptor_Factory;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.errorprone.annotations.CanIgnoreReturnValue;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * The raw and unchecked suppressions cover the provider and factory types mixed with generic
 * Provider fields below.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class DaggerDynamicStarMapComponent implements DynamicStarMapComponent {
    // Set once in initialize, this is the only route to application-level objects; none of them
    // are cached in this class.
    private ApplicationComponent appComponent;

    // The module's activity typed as DynamicStarMapActivity, for targets that need more than a
    // plain Activity.
    private Provider<DynamicStarMapActivity> dynamicStarMapActivityProvider;

    // The same module activity typed as Activity, used by the dialogs and the Play services
    // checker.
    private Provider<Activity> activityProvider;

    // The activity context given to the controller group, the location controller, the toaster and
    // the sensor accuracy monitor.
    private Provider<Context> contextProvider;

    // Adapts the component method to a Provider so the smoother factory can fetch the model lazily
    // rather than at build time.
    private AstronomerModelProvider astronomerModelProvider;

    // Lazy Provider view of the component's shared preferences, consumed only by the smoother
    // factory.
    private SharedPreferencesProvider sharedPreferencesProvider;

    // Not wrapped in DoubleCheck and passed to the sensor orientation controller as the factory
    // itself, not as a built value.
    private PlainSmootherModelAdaptor_Factory smootherModelAdaptorFactory;

    // Handed to the activity as a Provider without calling get, so the activity chooses when the
    // sound is created; because of DoubleCheck, every get returns the same MediaPlayer.
    private Provider<MediaPlayer> timeTravelNoiseProvider;

    // Same handling as the forward time-travel sound: passed uncalled and cached after the first
    // get.
    private Provider<MediaPlayer> timeTravelBackNoiseProvider;

    // One Handler per component, cached by DoubleCheck and given to the activity at injection.
    private Provider<Handler> handlerProvider;

    // Comes from a DynamicStarMapModule factory, while the other module providers come from
    // AbstractDynamicStarMapModule factories.
    private Provider<GoogleApiAvailability> playServicesApiAvailabilityProvider;

    // Read only when a GooglePlayServicesChecker is built.
    private Provider<LocationPermissionRationaleFragment> locationFragmentProvider;

    // One cached FragmentManager, shared by the activity and each Play services checker.
    private Provider<FragmentManager> fragmentManagerProvider;

    // The dialog fragment fields hold cached providers, so the activity and any later inject call
    // for that fragment type work with the same instance.
    private Provider<EulaDialogFragment> eulaDialogFragmentProvider;

    private Provider<TimeTravelDialogFragment> timeTravelDialogFragmentProvider;

    private Provider<HelpDialogFragment> helpDialogFragmentProvider;

    private Provider<NoSearchResultsDialogFragment> noSearchResultsDialogFragmentProvider;

    private Provider<MultipleSearchResultsDialogFragment>
            multipleSearchResultsDialogFragmentProvider;

    private Provider<NoSensorsDialogFragment> noSensorsDialogFragmentProvider;

    // Cached animation given to the activity at injection.
    private Provider<Animation> timeTravelFlashAnimationProvider;

    // Reached only through Builder.build, which has already rejected a missing module or
    // component.
    private DaggerDynamicStarMapComponent(Builder builder) {
        initialize(builder);
    }

    // Entry point: set both the module and the application component, then call build.
    public static Builder builder() {
        return new Builder();
    }

    // Each public inject method delegates to its private inject method and drops the returned
    // instance.
    @Override
    public void inject(DynamicStarMapActivity activity) {
        injectDynamicStarMapActivity(activity);
    }

    @Override
    public void inject(EulaDialogFragment fragment) {
        injectEulaDialogFragment(fragment);
    }

    @Override
    public void inject(TimeTravelDialogFragment fragment) {
        injectTimeTravelDialogFragment(fragment);
    }

    @Override
    public void inject(HelpDialogFragment dialogFragment) {
        injectHelpDialogFragment(dialogFragment);
    }

    @Override
    public void inject(NoSearchResultsDialogFragment fragment) {
        injectNoSearchResultsDialogFragment(fragment);
    }

    @Override
    public void inject(MultipleSearchResultsDialogFragment fragment) {
        injectMultipleSearchResultsDialogFragment(fragment);
    }

    @Override
    public void inject(NoSensorsDialogFragment fragment) {
        injectNoSensorsDialogFragment(fragment);
    }

    // The two application adaptors must be assigned before smootherModelAdaptorFactory, since that
    // factory captures them when created and would otherwise hold nulls. The other assignments do
    // not depend on each other.
    private void initialize(final Builder builder) {
        // DoubleCheck.provider calls the factory on the first get and returns that cached value on
        // every later get.
        this.activityProvider =
                DoubleCheck.provider(
                        AbstractDynamicStarMapModule_ProvideActivityFactory.create(builder.module));
        this.appComponent = builder.component;
        this.dynamicStarMapActivityProvider =
                DoubleCheck.provider(
                        AbstractDynamicStarMapModule_ProvideDynamicStarMapActivityFactory.create(
                                builder.module));
        this.contextProvider =
                DoubleCheck.provider(
                        AbstractDynamicStarMapModule_ProvideActivityContextFactory.create(
                                builder.module));
        // Plain adaptors without caching: each get calls the component again.
        this.astronomerModelProvider = new AstronomerModelProvider(builder.component);
        this.sharedPreferencesProvider = new SharedPreferencesProvider(builder.component);
        // Takes the two adaptors assigned just above, so this must stay after them.
        this.smootherModelAdaptorFactory =
                PlainSmootherModelAdaptor_Factory.create(
                        astronomerModelProvider, sharedPreferencesProvider);
        this.timeTravelNoiseProvider =
                DoubleCheck.provider(
                        AbstractDynamicStarMapModule_ProvideTimeTravelNoiseFactory.create(
                                builder.module));
        this.timeTravelBackNoiseProvider =
                DoubleCheck.provider(
                        AbstractDynamicStarMapModule_ProvideTimeTravelBackNoiseFactory.create(
                                builder.module));
        this.handlerProvider =
                DoubleCheck.provider(
                        AbstractDynamicStarMapModule_ProvideHandlerFactory.create(builder.module));
        // The only provider built from a DynamicStarMapModule factory class.
        this.playServicesApiAvailabilityProvider =
                DoubleCheck.provider(
                        DynamicStarMapModule_ProvidePlayServicesApiAvailabilityFactory.create(
                                builder.module));
        this.locationFragmentProvider =
                DoubleCheck.provider(
                        AbstractDynamicStarMapModule_ProvideLocationFragmentFactory.create(
                                builder.module));
        this.fragmentManagerProvider =
                DoubleCheck.provider(
                        AbstractDynamicStarMapModule_ProvideFragmentManagerFactory.create(
                                builder.module));
        this.eulaDialogFragmentProvider =
                DoubleCheck.provider(
                        AbstractDynamicStarMapModule_ProvideEulaDialogFragmentFactory.create(
                                builder.module));
        this.timeTravelDialogFragmentProvider =
                DoubleCheck.provider(
                        AbstractDynamicStarMapModule_ProvideTimeTravelDialogFragmentFactory.create(
                                builder.module));
        this.helpDialogFragmentProvider =
                DoubleCheck.provider(
                        AbstractDynamicStarMapModule_ProvideHelpDialogFragmentFactory.create(
                                builder.module));
        this.noSearchResultsDialogFragmentProvider =
                DoubleCheck.provider(
                        AbstractDynamicStarMapModule_ProvideNoSearchResultsDialogFragmentFactory
                                .create(builder.module));
        this.multipleSearchResultsDialogFragmentProvider =
                DoubleCheck.provider(
                        AbstractDynamicStarMapModule_ProvideMultipleSearchResultsDialogFragmentFactory
                                .create(builder.module));
        this.noSensorsDialogFragmentProvider =
                DoubleCheck.provider(
                        AbstractDynamicStarMapModule_ProvideNoSensorsDialogFragmentFactory.create(
                                builder.module));
        this.timeTravelFlashAnimationProvider =
                DoubleCheck.provider(
                        AbstractDynamicStarMapModule_ProvideTimeTravelFlashAnimationFactory.create(
                                builder.module));
    }

    // The parent activity comes from the cached Activity provider; a new Analytics is created for
    // every call.
    @CanIgnoreReturnValue
    private EulaDialogFragment injectEulaDialogFragment(EulaDialogFragment instance) {
        EulaDialogFragment_MembersInjector.injectParentActivity(
                instance, activityProvider.get());
        EulaDialogFragment_MembersInjector.injectAnalytics(instance, createAnalytics());
        return instance;
    }

    // Unlike the Eula dialog, this fragment receives the DynamicStarMapActivity-typed provider's
    // value.
    @CanIgnoreReturnValue
    private TimeTravelDialogFragment injectTimeTravelDialogFragment(
            TimeTravelDialogFragment instance) {
        TimeTravelDialogFragment_MembersInjector.injectParentActivity(
                instance, dynamicStarMapActivityProvider.get());
        return instance;
    }

    // The application object comes from the component on each call, and a null return fails fast
    // here.
    @CanIgnoreReturnValue
    private HelpDialogFragment injectHelpDialogFragment(HelpDialogFragment instance) {
        // Preconditions.checkNotNull throws a NullPointerException with the given message if the
        // component returns null.
        HelpDialogFragment_MembersInjector.injectApplication(
                instance,
                Preconditions.checkNotNull(
                        appComponent.provideStardroidApplication(),
                        "Cannot return null from a non-@Nullable component method"));
        HelpDialogFragment_MembersInjector.injectParentActivity(instance, activityProvider.get());
        return instance;
    }

    // Sets only the parent activity, taken from the cached Activity provider.
    @CanIgnoreReturnValue
    private NoSearchResultsDialogFragment injectNoSearchResultsDialogFragment(
            NoSearchResultsDialogFragment instance) {
        NoSearchResultsDialogFragment_MembersInjector.injectParentActivity(
                instance, activityProvider.get());
        return instance;
    }

    // Gets the DynamicStarMapActivity-typed activity, like the time-travel dialog.
    @CanIgnoreReturnValue
    private MultipleSearchResultsDialogFragment injectMultipleSearchResultsDialogFragment(
            MultipleSearchResultsDialogFragment instance) {
        MultipleSearchResultsDialogFragment_MembersInjector.injectParentActivity(
                instance, dynamicStarMapActivityProvider.get());
        return instance;
    }

    // Sets the parent activity and the application's shared preferences; the preferences are
    // null-checked at each call.
    @CanIgnoreReturnValue
    private NoSensorsDialogFragment injectNoSensorsDialogFragment(NoSensorsDialogFragment instance) {
        NoSensorsDialogFragment_MembersInjector.injectParentActivity(
                instance, activityProvider.get());
        NoSensorsDialogFragment_MembersInjector.injectPreferences(
                instance,
                Preconditions.checkNotNull(
                        appComponent.provideSharedPreferences(),
                        "Cannot return null from a non-@Nullable component method"));
        return instance;
    }

    // A new ControllerGroup is built first, which in turn builds a new sensor orientation
    // controller and a new location controller, so each call wires fresh controllers. The
    // remaining members are a mix of component values, cached providers and newly built helpers.
    @CanIgnoreReturnValue
    private DynamicStarMapActivity injectDynamicStarMapActivity(DynamicStarMapActivity instance) {
        DynamicStarMapActivity_MembersInjector.injectController(instance, createControllerGroup());
        DynamicStarMapActivity_MembersInjector.injectModel(
                instance,
                Preconditions.checkNotNull(
                        appComponent.provideAstronomerModel(),
                        "Cannot return null from a non-@Nullable component method"));
        DynamicStarMapActivity_MembersInjector.injectSharedPreferences(
                instance,
                Preconditions.checkNotNull(
                        appComponent.provideSharedPreferences(),
                        "Cannot return null from a non-@Nullable component method"));
        DynamicStarMapActivity_MembersInjector.injectLayerManager(
                instance,
                Preconditions.checkNotNull(
                        appComponent.provideLayerManager(),
                        "Cannot return null from a non-@Nullable component method"));
        // The providers themselves are injected, not their values, so no MediaPlayer exists until
        // the activity calls get.
        DynamicStarMapActivity_MembersInjector.injectTimeTravelNoiseProvider(
                instance, timeTravelNoiseProvider);
        DynamicStarMapActivity_MembersInjector.injectTimeTravelBackNoiseProvider(
                instance, timeTravelBackNoiseProvider);
        // Fetches the cached Handler now, so it is created at injection time if not already.
        DynamicStarMapActivity_MembersInjector.injectHandler(instance, handlerProvider.get());
        // A separate Analytics from the one given to the Eula dialog, since createAnalytics builds
        // a new one each call.
        DynamicStarMapActivity_MembersInjector.injectAnalytics(instance, createAnalytics());
        // The checker is built new here and shares the cached activity, fragment manager and
        // location fragment with the rest of this component.
        DynamicStarMapActivity_MembersInjector.injectPlayServicesChecker(
                instance, createGooglePlayServicesChecker());
        DynamicStarMapActivity_MembersInjector.injectFragmentManager(
                instance, fragmentManagerProvider.get());
        // The Eula fragment passed here is the cached instance that inject(EulaDialogFragment)
        // fills in later.
        DynamicStarMapActivity_MembersInjector.injectEulaDialogFragmentNoButtons(
                instance, eulaDialogFragmentProvider.get());
        DynamicStarMapActivity_MembersInjector.injectTimeTravelDialogFragment(
                instance, timeTravelDialogFragmentProvider.get());
        DynamicStarMapActivity_MembersInjector.injectHelpDialogFragment(
                instance, helpDialogFragmentProvider.get());
        DynamicStarMapActivity_MembersInjector.injectNoSearchResultsDialogFragment(
                instance, noSearchResultsDialogFragmentProvider.get());
        DynamicStarMapActivity_MembersInjector.injectMultipleSearchResultsDialogFragment(
                instance, multipleSearchResultsDialogFragmentProvider.get());
        DynamicStarMapActivity_MembersInjector.injectNoSensorsDialogFragment(
                instance, noSensorsDialogFragmentProvider.get());
        // A new monitor with its own new Toaster on each activity injection.
        DynamicStarMapActivity_MembersInjector.injectSensorAccuracyMonitor(
                instance, createSensorAccuracyMonitor());
        // A new switcher is built per activity injection from four component values.
        DynamicStarMapActivity_MembersInjector.injectMagneticSwitcher(
                instance, createMagneticDeclinationCalculatorSwitcher());
        DynamicStarMapActivity_MembersInjector.injectFlashAnimation(
                instance, timeTravelFlashAnimationProvider.get());
        return instance;
    }

    // Arguments are evaluated in order: sensor manager, context, preferences, then a new Toaster;
    // a null from either component method throws before the Toaster is built.
    private SensorAccuracyMonitor createSensorAccuracyMonitor() {
        return SensorAccuracyMonitor_Factory.newSensorAccuracyMonitor(
                Preconditions.checkNotNull(
                        appComponent.provideSensorManager(),
                        "Cannot return null from a non-@Nullable component method"),
                contextProvider.get(),
                Preconditions.checkNotNull(
                        appComponent.provideSharedPreferences(),
                        "Cannot return null from a non-@Nullable component method"),
                createToaster());
    }

    // Wraps the application object in a new Analytics on every call; nothing is cached.
    private Analytics createAnalytics() {
        return Analytics_Factory.newAnalytics(
                Preconditions.checkNotNull(
                        appComponent.provideStardroidApplication(),
                        "Cannot return null from a non-@Nullable component method"));
    }

    // Combines the cached activity, Play services availability, location fragment and fragment
    // manager with the component's preferences. Calling it fetches each cached value, creating it
    // on first use.
    private GooglePlayServicesChecker createGooglePlayServicesChecker() {
        return GooglePlayServicesChecker_Factory.newGooglePlayServicesChecker(
                activityProvider.get(),
                Preconditions.checkNotNull(
                        appComponent.provideSharedPreferences(),
                        "Cannot return null from a non-@Nullable component method"),
                playServicesApiAvailabilityProvider.get(),
                locationFragmentProvider.get(),
                fragmentManagerProvider.get());
    }

    // The two magnetic declination values from the component are passed in the order
    // provideMagDec1 then provideMagDec2, and all four arguments are null-checked first.
    private MagneticDeclinationCalculatorSwitcher createMagneticDeclinationCalculatorSwitcher() {
        return new MagneticDeclinationCalculatorSwitcher(
                Preconditions.checkNotNull(
                        appComponent.provideAstronomerModel(),
                        "Cannot return null from a non-@Nullable component method"),
                Preconditions.checkNotNull(
                        appComponent.provideSharedPreferences(),
                        "Cannot return null from a non-@Nullable component method"),
                Preconditions.checkNotNull(
                        appComponent.provideMagDec1(),
                        "Cannot return null from a non-@Nullable component method"),
                Preconditions.checkNotNull(
                        appComponent.provideMagDec2(),
                        "Cannot return null from a non-@Nullable component method"));
    }

    // Each call builds a new Toaster on the cached activity context.
    private Toaster createToaster() {
        return new Toaster(contextProvider.get());
    }

    // The controller is created with the smoother factory, sensor manager and preferences, then
    // its model is set through the shared AbstractController injector before it is returned.
    private SensorOrientationController createSensorOrientationController() {
        return injectSensorOrientationController(
                SensorOrientationController_Factory.newSensorOrientationController(
                        smootherModelAdaptorFactory,
                        Preconditions.checkNotNull(
                                appComponent.provideSensorManager(),
                                "Cannot return null from a non-@Nullable component method"),
                        Preconditions.checkNotNull(
                                appComponent.provideSharedPreferences(),
                                "Cannot return null from a non-@Nullable component method")));
    }

    // Model injection happens after construction, so the controller's constructor cannot rely on
    // the model being set.
    @CanIgnoreReturnValue
    private SensorOrientationController injectSensorOrientationController(
            SensorOrientationController instance) {
        AbstractController_MembersInjector.injectModel(
                instance,
                Preconditions.checkNotNull(
                        appComponent.provideAstronomerModel(),
                        "Cannot return null from a non-@Nullable component method"));
        return instance;
    }

    // Java evaluates the arguments left to right: the context first, then a new sensor orientation
    // controller, then a new location controller.
    private ControllerGroup createControllerGroup() {
        return ControllerGroup_Factory.newControllerGroup(
                contextProvider.get(),
                createSensorOrientationController(),
                createLocationController());
    }

    // Built from the cached context and the component's location manager, then given the
    // astronomer model by member injection.
    private LocationController createLocationController() {
        return injectLocationController(
                LocationController_Factory.newLocationController(
                        contextProvider.get(),
                        Preconditions.checkNotNull(
                                appComponent.provideLocationManager(),
                                "Cannot return null from a non-@Nullable component method")));
    }

    // Uses the same AbstractController injector as the sensor controller, so both controllers in a
    // group receive the model from the same component method.
    @CanIgnoreReturnValue
    private LocationController injectLocationController(LocationController instance) {
        AbstractController_MembersInjector.injectModel(
                instance,
                Preconditions.checkNotNull(
                        appComponent.provideAstronomerModel(),
                        "Cannot return null from a non-@Nullable component method"));
        return instance;
    }

    // Holds the two required inputs until build; a second setter call replaces the earlier value.
    public static final class Builder {
        /**
         * Read by initialize as the source of every module factory.
         */
        private DynamicStarMapModule module;

        /**
         * Passed to initialize and stored as appComponent, and also wrapped by the two adaptor
         * providers.
         */
        private ApplicationComponent component;

        /**
         * Private so a Builder can be obtained only through builder().
         */
        private Builder() {
        }

        /**
         * A null module is rejected at once by checkNotNull with a NullPointerException, not at
         * build time.
         */
        public Builder dynamicStarMapModule(DynamicStarMapModule module) {
            this.module = Preconditions.checkNotNull(module);
            return this;
        }

        /**
         * Same immediate null rejection as the module setter.
         */
        public Builder applicationComponent(ApplicationComponent component) {
            this.component = Preconditions.checkNotNull(component);
            return this;
        }

        /**
         * The module is checked first, so if both inputs are missing the IllegalStateException
         * names DynamicStarMapModule.
         */
        public DynamicStarMapComponent build() {
            if (module == null) {
                throw new IllegalStateException(
                        DynamicStarMapModule.class.getCanonicalName() + " must be set");
            }
            if (component == null) {
                throw new IllegalStateException(
                        ApplicationComponent.class.getCanonicalName() + " must be set");
            }
            // The new component runs initialize in its constructor, so all providers exist before
            // the caller can inject anything.
            return new DaggerDynamicStarMapComponent(this);
        }
    }

    // Bridges the component method to the Provider interface for the smoother factory; every get
    // asks the component again and null-checks the result.
    private static class AstronomerModelProvider implements Provider<AstronomerModel> {
        private final ApplicationComponent component;

        AstronomerModelProvider(ApplicationComponent component) {
            this.component = component;
        }

        @Override
        public AstronomerModel get() {
            return Preconditions.checkNotNull(
                    component.provideAstronomerModel(),
                    "Cannot return null from a non-@Nullable component method");
        }
    }

    // Same bridging for shared preferences: no caching, and a null from the component throws a
    // NullPointerException at get.
    private static class SharedPreferencesProvider implements Provider<SharedPreferences> {
        private final ApplicationComponent component;

        SharedPreferencesProvider(ApplicationComponent component) {
            this.component = component;
        }

        @Override
        public SharedPreferences get() {
            return Preconditions.checkNotNull(
                    component.provideSharedPreferences(),
                    "Cannot return null from a non-@Nullable component method");
        }
    }
}
