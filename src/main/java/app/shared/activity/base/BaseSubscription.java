package app.shared.activity.base;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import app.activity.base.ActivityHost;
import app.client.SubscriptionManager;

import text.Logger;
import utils.BaseLogger;

/**
 * Base of every screen subscription. A subscription outlives its activity: it is kept in
 * {@link SubscriptionManager} under its {@link SubscriptionKey}, bound to each new activity or
 * fragment host that shows it, and subscribed to its data while active.
 */
public abstract class BaseSubscription {

    /**
     * Identifies a subscription in the registry: a name (mostly the screen class), an optional
     * parent key, an instance counter and the order in which it is torn down.
     */
    public static class SubscriptionKey {
        public static final SubscriptionKey NONE = new SubscriptionKey("NONE");
        public static final SubscriptionKey DEFAULT = new SubscriptionKey("DEFAULT");
        public static final SubscriptionKey LOGIN = new SubscriptionKey("LOGIN");

        private final String name;
        private final SubscriptionKey parent;
        private final int counter;
        private final ProcessPriority processPriority;

        public SubscriptionKey(String name) {
            this(name, null, Integer.MAX_VALUE, ProcessPriority.NORMAL);
        }

        public SubscriptionKey(String name, int counter) {
            this(name, null, counter, ProcessPriority.NORMAL);
        }

        public SubscriptionKey(String name, SubscriptionKey parent) {
            this(name, parent, Integer.MAX_VALUE, ProcessPriority.NORMAL);
        }

        public SubscriptionKey(String name, SubscriptionKey parent, int counter) {
            this(name, parent, counter, ProcessPriority.NORMAL);
        }

        public SubscriptionKey(String name, SubscriptionKey parent, int counter, ProcessPriority processPriority) {
            this.name = name;
            this.parent = parent;
            this.counter = counter;
            this.processPriority = processPriority != null ? processPriority : ProcessPriority.NORMAL;
        }

        public SubscriptionKey(SubscriptionKey copy) {
            this(copy.name, copy.parent, copy.counter, copy.processPriority);
        }

        public String name() {
            return name;
        }

        /** Keys of one screen class share a group. */
        public String group() {
            return name;
        }

        public SubscriptionKey parentKey() {
            return parent;
        }

        /** The instance counter: a later instance of a screen has the higher priority. */
        public int priority() {
            return counter;
        }

        public ProcessPriority processPriority() {
            return processPriority;
        }

        /** The key as one string (name, counter, parent), e.g. for broadcasts between screens. */
        public String getKey() {
            return toString();
        }

        /** This key under the given parent (a screen's subscription inside its activity's). */
        public SubscriptionKey withParent(SubscriptionKey parent) {
            return new SubscriptionKey(name, parent, counter, processPriority);
        }

        public SubscriptionKey forParent(SubscriptionKey parent) {
            return withParent(parent);
        }

        public SubscriptionKey resolve(SubscriptionKey parent) {
            return withParent(parent);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof SubscriptionKey)) return false;
            SubscriptionKey other = (SubscriptionKey) o;
            return counter == other.counter && Objects.equals(name, other.name) && Objects.equals(parent, other.parent);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, parent, counter);
        }

        @Override
        public String toString() {
            return name + (counter != Integer.MAX_VALUE ? "#" + counter : "") + (parent != null ? "<" + parent + ">" : "");
        }
    }

    /** Short name of {@link SubscriptionKey}. */
    public static class Key extends SubscriptionKey {
        public Key(String name) {
            super(name);
        }

        public Key(String name, SubscriptionKey parent) {
            super(name, parent);
        }
    }

    /** What the registry may do with a subscription that is not on top. */
    public enum SurvivalLevel {
        NORMAL(true),
        UNSUBSCRIBE_ON_DISCONNECT(true),
        KEEP_FOREVER(false);

        private final boolean managed;

        SurvivalLevel(boolean managed) {
            this.managed = managed;
        }

        public boolean allowToResubscribe() {
            return managed;
        }

        public boolean allowToHide() {
            return managed;
        }

        public boolean allowToBind() {
            return managed;
        }

        public boolean allowToCleanup() {
            return managed;
        }
    }

    /** Order of teardown: SUBCRIBE_FIRST_UNSUBSCRIBE_LAST subscriptions are released last. */
    public enum ProcessPriority {
        NORMAL,
        SUBCRIBE_FIRST_UNSUBSCRIBE_LAST;

        public static final Comparator<BaseSubscription> unSubscribePriorityComparator =
                Comparator.comparing(s -> s.getKey().processPriority());
    }

    /** The one placeholder subscription, under all the names the code uses for "no subscription". */
    public static final BaseSubscription EMPTY = new BaseSubscription(SubscriptionKey.NONE, false) {
        @Override
        public String toString() {
            return "EMPTY";
        }
    };
    public static final BaseSubscription NULL_SUBSCRIPTION = EMPTY;
    public static final BaseSubscription NO_SUBSCRIPTION = EMPTY;
    public static final BaseSubscription NONE = EMPTY;
    public static final BaseSubscription DEFAULT = EMPTY;
    public static final BaseSubscription sentinel = EMPTY;

    public static boolean isInvalid(BaseSubscription subscription) {
        return subscription == null || subscription == EMPTY;
    }

    /** The key of the activity's own subscription. */
    public static SubscriptionKey createKey(Activity activity) {
        if (activity instanceof RoRwSwitchContract) {
            return ((RoRwSwitchContract) activity).createSubscriptionKey();
        }
        return new SubscriptionKey(activity.getClass().getName());
    }

    private static Handler mainHandler;

    private static synchronized Handler mainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    private final SubscriptionKey key;
    private Logger logger;
    private volatile Activity boundActivity;
    private volatile ActivityHost boundHost;
    private final List<ActivityHost> delegates = new ArrayList<>();
    private final List<BaseSubscription> children = new ArrayList<>();
    private BaseSubscription parent;
    private Object controller;
    private volatile boolean subscribed;
    private volatile boolean active = true;
    private volatile boolean suspended;
    private volatile boolean destroyed;
    private boolean saved;
    private boolean ignoreSubscribe;

    /**
     * A subscription made by its activity: keyed by the activity and holding it; the bind hooks
     * run when the screen binds it (not from here, before the subclass is built).
     */
    public BaseSubscription(Activity activity) {
        this(createKey(activity), true);
        this.boundActivity = activity;
    }

    public BaseSubscription(SubscriptionKey key) {
        this(key, true);
    }

    /**
     * @param register true stores the subscription in the registry, so a re-created screen finds
     *                 it again under its key
     */
    public BaseSubscription(SubscriptionKey key, boolean register) {
        this.key = key;
        if (register) {
            SubscriptionManager.addSubscription(this);
        }
    }

    // ---- identity and logging

    public SubscriptionKey getKey() {
        return key;
    }

    public SubscriptionKey key() {
        return key;
    }

    public SubscriptionKey getSubscriptionKey() {
        return key;
    }

    public SubscriptionKey subscriptionKey() {
        return key;
    }

    public String loggerName() {
        return getClass().getSimpleName();
    }

    public Logger logger() {
        if (logger == null) {
            logger = new BaseLogger(loggerName());
        }
        return logger;
    }

    public Logger getLogger() {
        return logger();
    }

    public SurvivalLevel survivalLevel() {
        return SurvivalLevel.NORMAL;
    }

    public SurvivalLevel getSurvivalLevel() {
        return survivalLevel();
    }

    // ---- activity and fragment hosts

    /** @return the bound activity, or null while no screen shows this subscription */
    public Activity activity() {
        return boundActivity;
    }

    public Activity getActivity() {
        return boundActivity;
    }

    /** @return the fragment host bound last, or null */
    public ActivityHost currentHost() {
        return boundHost;
    }

    public ActivityHost getHost() {
        return boundHost;
    }

    public ActivityHost activityHost() {
        return boundHost;
    }

    public ActivityHost getActivityHost() {
        return boundHost;
    }

    public ActivityHost currentFragment() {
        return boundHost;
    }

    public ActivityHost getCurrentFragment() {
        return boundHost;
    }

    public ActivityHost fragmentProxy() {
        return boundHost;
    }

    public ActivityHost getCurrentFragmentProxy() {
        return boundHost;
    }

    /**
     * Binds the activity that now shows this subscription and runs the attach hooks (subclasses
     * override the one their screen needs).
     */
    public void bind(Activity activity) {
        logger().log(".bind " + activity, true);
        this.boundActivity = activity;
        attachActivity(activity);
        onActivityBind(activity);
        bindActivity(activity);
        bindImpl(activity);
        onBind(activity);
        onBindActivity(activity);
        onAttachActivity(activity);
        onAttach(activity);
        onActivityAttached(activity);
        onActivityCreated(activity);
        onActivityStarted(activity);
        setUpActivity(activity);
        initActivity(activity);
    }

    /** Unbinds whatever activity is bound. */
    public void unbind() {
        Activity bound = boundActivity;
        if (bound != null) {
            unbind(bound);
        }
    }

    public void unbind(Activity activity) {
        logger().log(".unbind " + activity, true);
        onActivityUnbind(activity);
        unbindActivity(activity);
        unbindImpl(activity);
        onUnbindActivity(activity);
        onActivityDetached(activity);
        onActivityStopped(activity);
        if (this.boundActivity == activity) {
            this.boundActivity = null;
        }
    }

    /** The activity no longer shows this subscription. */
    public void detachActivity(Activity activity) {
        if (this.boundActivity == activity) {
            unbind(activity);
        }
    }

    /** The activity is being destroyed: unbind it and let the subscription drop what it holds. */
    public void releaseActivity(Activity activity) {
        if (this.boundActivity == activity) {
            unbind(activity);
        }
        onActivityDestroy(activity);
        destroy(activity);
        onActivityDestroyed();
        onRelease();
        release();
    }

    /** The screen showing this subscription pauses. */
    public void pause() {
        onStopSync();
        onPause();
        Activity bound = boundActivity;
        if (bound != null) {
            onActivityPaused(bound);
            onActivityStopping(bound);
            onActivityHidden(bound);
            pauseActivity(bound);
        }
    }

    /** The screen showing this subscription resumes. */
    public void resume() {
        onResumeSync();
        onResume();
        Activity bound = boundActivity;
        if (bound != null) {
            onActivityResumed(bound);
        }
    }

    public void bindFragment(ActivityHost host) {
        this.boundHost = host;
        Activity hostActivity = host.getActivity();
        if (hostActivity != null && boundActivity != hostActivity) {
            bind(hostActivity);
        }
        onFragmentBind(host);
        onBind(host);
        onHostAttached(host);
        onFragmentBound(host);
        onFragmentAttached(host);
        attachFragment(host);
        onHostFragmentAttached(host);
        onFragmentCreated(host);
        bindActivity(host);
    }

    public void unbindFragment(ActivityHost host) {
        onFragmentUnbind(host);
        onDetach(host);
        onFragmentDetached(host);
        detachActivity(host);
        onUnbind(host);
        onHostDetached(host);
        if (this.boundHost == host) {
            this.boundHost = null;
        }
    }

    // Hooks of the bind cycle; each subclass overrides those it needs (the names are the ones the
    // subclasses use).

    /** Hook: an activity now shows this subscription (runs first in bind). */
    public void attachActivity(Activity activity) {
    }

    public void onBind(Activity activity) {
    }

    /** Hook: runs last in bind, when the activity has been set up by the other hooks. */
    public void onActivityCreated(Activity activity) {
    }

    /** Hook: the fragment host no longer shows this subscription (runs in unbindFragment). */
    public void detachActivity(ActivityHost host) {
    }

    /** Hook of bindFragment: the fragment host now shows this subscription. */
    public void onBind(ActivityHost host) {
    }

    public void onUnbind(ActivityHost host) {
    }

    /** Hooks of bind, after onActivityStarted: the screen's own set-up of the activity. */
    public void setUpActivity(Activity activity) {
    }

    public void initActivity(Activity activity) {
    }

    /** Hook of pause(), after onActivityHidden. */
    public void pauseActivity(Activity activity) {
    }

    /** Hook of bindFragment, last: the fragment host shows this subscription. */
    public void bindActivity(ActivityHost host) {
    }

    /** Hooks of unbindFragment: the fragment host no longer shows this subscription. */
    public void onHostDetached(ActivityHost host) {
    }

    /** Hook of onFragmentUnbound. */
    public void detachHost(ActivityHost host) {
    }

    /** Hook of releaseActivity, last: drop what the subscription holds. */
    public void release() {
    }

    /** Hook: runs last in bind, the activity shows this subscription. */
    public void onActivityStarted(Activity activity) {
    }

    /** Hook: runs in unbind, the activity no longer shows this subscription. */
    public void onActivityStopped(Activity activity) {
    }

    /** Hook of pause(), last: the bound activity went out of sight. */
    public void onActivityHidden(Activity activity) {
    }

    /** Hook of resume(): the bound activity resumed. */
    public void onActivityResumed(Activity activity) {
    }

    /** Hook of pause(): the bound activity paused. */
    public void onActivityPaused(Activity activity) {
    }

    /** Hook of pause(), after onActivityPaused: the bound activity is about to stop. */
    public void onActivityStopping(Activity activity) {
    }

    /** Hook: the screen (activity or fragment host) showing this subscription resumes. */
    public void onResume() {
    }

    /** Hook: the screen showing this subscription pauses. */
    public void onPause() {
    }

    /** Hook: the bound screen's dark / light mode differs from the last one bound (views re-styled). */
    public void onThemeChanged() {
    }

    public void bindActivity(Activity activity) {
    }

    public void unbindActivity(Activity activity) {
    }

    public void bindImpl(Activity activity) {
    }

    public void unbindImpl(Activity activity) {
    }

    public void onBindActivity(Activity activity) {
    }

    public void onUnbindActivity(Activity activity) {
    }

    public void onAttachActivity(Activity activity) {
    }

    public void onAttach(Activity activity) {
    }

    public void onActivityAttached(Activity activity) {
    }

    public void onActivityDetached(Activity activity) {
    }

    public void onActivityBind(Activity activity) {
        onActivityBinding(activity);
    }

    public void onActivityUnbind(Activity activity) {
        onActivityUnbound(activity);
    }

    public void onActivityBinding(Activity activity) {
    }

    public void onActivityUnbound(Activity activity) {
    }

    public void onActivityDestroy(Activity activity) {
    }

    public void destroy(Activity activity) {
    }

    public void onActivityDestroyed() {
    }

    public void onRelease() {
    }

    public void onStopSync() {
    }

    public void onResumeSync() {
    }

    public void onFragmentBind(ActivityHost fragment) {
        onFragmentBinding(fragment);
    }

    public void onFragmentUnbind(ActivityHost fragment) {
        onFragmentUnbound(fragment);
    }

    public void onFragmentBinding(ActivityHost fragment) {
    }

    /** Hook of onFragmentUnbind; by default the host is detached (detachHost). */
    public void onFragmentUnbound(ActivityHost fragment) {
        detachHost(fragment);
    }

    public void onHostAttached(ActivityHost fragment) {
    }

    public void onFragmentBound(ActivityHost fragment) {
    }

    public void onDetach(ActivityHost fragment) {
    }

    public void onFragmentAttached(ActivityHost fragment) {
    }

    public void attachFragment(ActivityHost fragment) {
    }

    public void onHostFragmentAttached(ActivityHost fragment) {
    }

    public void onFragmentCreated(ActivityHost fragment) {
    }

    public void onFragmentDetached(ActivityHost fragment) {
    }

    public void onFragmentResumed(ActivityHost fragment) {
    }

    public void onFragmentPaused(ActivityHost fragment) {
    }

    // ---- fragments sharing the subscription of their activity

    /** Records the fragment host that shows this subscription (removeDelegate drops it). */
    private void addDelegateHost(ActivityHost delegate) {
        synchronized (delegates) {
            if (!delegates.contains(delegate)) {
                delegates.add(delegate);
            }
        }
    }

    public void resumeDelegate(ActivityHost delegate) {
        addDelegateHost(delegate);
        bindFragment(delegate);
        onFragmentResumed(delegate);
        onResume();
    }

    /**
     * The fragment host stops showing this subscription: it is unbound (a table releases its data) and made
     * inactive, so that the host's next resume (FragmentDelegate.onResumeSubscription: setActive(true)) subscribes
     * it again.
     */
    public void stopDelegate(ActivityHost delegate) {
        onPause();
        onFragmentPaused(delegate);
        unbindFragment(delegate);
        setActive(false);
    }

    public void removeDelegate(ActivityHost delegate) {
        synchronized (delegates) {
            delegates.remove(delegate);
        }
    }

    /** The delegate is gone; a subscription that nothing shows any more is unsubscribed. */
    public void releaseDelegate(ActivityHost delegate) {
        unbindFragment(delegate);
        boolean unused;
        synchronized (delegates) {
            unused = delegates.isEmpty();
        }
        if (unused && boundActivity == null && subscribed) {
            unsubscribe(false);
        }
    }

    /** The bound fragment host (every fragment showing a subscription is an ActivityHost), or null. */
    public ActivityHost getFragment() {
        return boundHost;
    }

    public ActivityHost getHostFragment() {
        return boundHost;
    }

    /** The subscriptions of the fragments that share this one (its children), as getDelegates. */
    public List<BaseSubscription> delegates() {
        return childSubscriptions();
    }

    /** A fragment's subscription joins this one as a child (found again by key through getDelegates). */
    public void addDelegate(BaseSubscription child) {
        addChildSubscription(child);
    }

    public void addChildSubscription(BaseSubscription child) {
        synchronized (children) {
            if (!children.contains(child)) {
                children.add(child);
            }
        }
        child.setParent(this);
    }

    public void addSubscription(BaseSubscription child) {
        addChildSubscription(child);
    }

    /** The child subscription with the key, or null. */
    public BaseSubscription findSubscription(SubscriptionKey key) {
        for (BaseSubscription child : childSubscriptions()) {
            if (Objects.equals(child.getKey(), key)) {
                return child;
            }
        }
        return null;
    }

    /** The subscriptions of the fragments that share this one (its children). */
    public List<BaseSubscription> getDelegates() {
        return childSubscriptions();
    }

    public List<BaseSubscription> childSubscriptions() {
        synchronized (children) {
            return new ArrayList<>(children);
        }
    }

    public BaseSubscription getParent() {
        return parent;
    }

    public void setParent(BaseSubscription parent) {
        this.parent = parent;
    }

    public Object getController() {
        return controller;
    }

    public void setController(Object controller) {
        this.controller = controller;
    }

    // ---- subscribing

    public boolean isSubscriptionAllowed() {
        return !destroyed && !suspended;
    }

    /** Subscribes to the data: onSubscribe, then startState, then onSubscribed. */
    public void subscribe() {
        if (ignoreSubscribe) {
            ignoreSubscribe = false;
            logger().log(".subscribe ignored once", true);
            return;
        }
        if (subscribed || !isSubscriptionAllowed()) {
            return;
        }
        subscribed = true;
        logger().log(".subscribe", true);
        onSubscribe();
        onStart();
        onSubscribeInternal();
        startState();
        onSubscribed();
    }

    public void unsubscribe() {
        unsubscribe(false);
    }

    /**
     * @param destroy true also marks the subscription destroyed, so it never subscribes again
     */
    public void unsubscribe(boolean destroy) {
        if (subscribed) {
            subscribed = false;
            logger().log(".unsubscribe", true);
            stopState();
            onUnsubscribeInternal();
            onStop();
            onUnsubscribe();
            onUnsubscribed();
            onReset();
        }
        if (destroy) {
            destroyed = true;
        }
    }

    public void setSubscribedState(boolean subscribed) {
        if (subscribed) {
            subscribe();
        } else {
            unsubscribe(false);
        }
    }

    /** Releases the activity (when given) and unsubscribes (a child no longer shown). */
    public void release(Activity activity) {
        if (activity != null) {
            releaseActivity(activity);
        }
        unsubscribe(false);
    }

    public void resubscribe() {
        unsubscribe(false);
        subscribe();
    }

    /** Starts the subscription when the screen resumes. */
    public void start() {
        subscribe();
    }

    public void refresh() {
        if (subscribed) {
            resubscribe();
        }
    }

    public void onSubscribe() {
    }

    public void onUnsubscribe() {
    }

    /** Hook: the data subscription starts (after onSubscribe; subclasses add their listeners here). */
    public void onStart() {
    }

    /** Hook: the data subscription stops (before onUnsubscribe). */
    public void onStop() {
    }

    /** Hook: runs after onStart, before startState. */
    public void onSubscribeInternal() {
    }

    /** Hook: runs after stopState, before onStop. */
    public void onUnsubscribeInternal() {
    }

    /** Hook: runs last in unsubscribe, so the next subscribe starts from fresh data. */
    public void onReset() {
    }

    /** Hook: the data subscription starts. */
    public void startState() {
    }

    /** Hook: the data subscription stops. */
    public void stopState() {
    }

    public void onSubscribed() {
    }

    public void onUnsubscribed() {
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    /** The next subscribe request is skipped (the screen was re-created only for a configuration change). */
    public void ignoreSubscribe() {
        ignoreSubscribe = true;
    }

    // ---- state flags

    public boolean isActive() {
        return active;
    }

    /**
     * An active subscription is subscribed to its data (a resumed screen sets it); an inactive one
     * (replaced by another for the same key, or left) is unsubscribed.
     */
    public void setActive(boolean active) {
        boolean changed = this.active != active;
        this.active = active;
        if (active) {
            subscribe();
        } else {
            unsubscribe(false);
        }
        if (changed) {
            onActiveChanged(active);
        }
    }

    public void activate() {
        setActive(true);
    }

    public void deactivate() {
        setActive(false);
    }

    public void onActiveChanged(boolean active) {
    }

    public boolean isSuspended() {
        return suspended;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
        setHandlerEnabled(!suspended);
    }

    /** Hook: posting UI updates is turned on or off. */
    public void setHandlerEnabled(boolean enabled) {
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    /** The screen is hidden while another is on top. */
    public void processOnHide() {
        onHidden();
        unbind();
    }

    /** Hook: the screen is hidden (runs before the unbind). */
    public void onHidden() {
    }

    /** Hook: the screen is finished or collapsed; pending work of the subscription is dropped. */
    public void cancelTasks() {
    }

    /**
     * The screen owning this subscription is finished (completed) or collapsed; a completed
     * subscription unsubscribes and leaves the registry. A completed one keeps its activity: the
     * screen's pause unbinds it, and BaseSingleFragmentActivity.changeFragment completes the
     * activity's own subscription on every fragment swap while the activity still shows it.
     */
    public void cleanUp(boolean completed) {
        logger().log(".cleanUp completed=" + completed, true);
        cancelTasks();
        if (completed) {
            unsubscribe(true);
            // registerKey puts the placeholder in this subscription's slot
            if (SubscriptionManager.getSubscription(key) == this) {
                SubscriptionManager.registerKey(key);
            }
        } else {
            unbind();
        }
    }

    // ---- threads

    /** Runs the task on the main thread: at once when called there, else posted. */
    public void executeRunnable(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler().post(task);
        }
    }

    public void runOnUi(Runnable task) {
        executeRunnable(task);
    }

    public void runOnUiThread(Runnable task) {
        executeRunnable(task);
    }

    public void runInUiThread(Runnable task) {
        executeRunnable(task);
    }

    /** Runs the task on the bound activity's UI thread, or on the main thread when none is bound. */
    public void runOnActivity(Runnable task) {
        Activity bound = boundActivity;
        if (bound != null) {
            bound.runOnUiThread(task);
        } else {
            executeRunnable(task);
        }
    }

    public void postToUi(Runnable task) {
        mainHandler().post(task);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + key + (subscribed ? ", subscribed" : "") + (boundActivity != null ? ", bound" : "") + "]";
    }
}
