/*
 * Coordinates focus, rest and lock sessions over one LocalStore, with every stateful operation
 * synchronized on the store object so that checks, engine calls and protection updates all see the
 * same "active" record. Starting a session builds a session JSON from the input or a lock
 * configuration, lets each protection vet it through checkStart, hands it to recovery.prepare and
 * then to the engine, and ends with synchronizeEffects on the freshly stored record. Actions and
 * reconcile share one tail: an engine step, recovery.releaseFinished, release of navigation and
 * anti-close once no session remains, then resynchronization. observeControl merges engine
 * observations, the stored session and every protection's status into one object, deriving owner,
 * needsReconcile and main-entry state. Temporary-access grants live inside the active session and
 * are exposed through projectTemporary.
 */
package com.zallerio.focus;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 专注、休息与锁机的统一入口：在同一把存储锁下编排各计时引擎与各项保护效果
 * （勿扰、通知拦截、最近任务、桌面、壁纸、导航与防关闭），并把它们的状态聚合为一份观测结果。
 */
final class FocusControl {
    /**
     * Application context taken in the full constructor; the engines and protections built there
     * receive the context exactly as it was passed in.
     */
    private final Context context;
    /**
     * Besides holding the session data, this object is the monitor for every synchronized block in
     * the class, so all operations here are serialized against each other.
     */
    private final LocalStore store;
    private final SessionClock clock;
    private final FocusEngine focus;
    private final RestEngine rest;
    private final LockEngine lock;
    private final FocusRecovery recovery;
    /**
     * May be null. When it is, FocusProtection's static capture and authorization helpers and
     * FocusAccessibilityService are used in its place.
     */
    private final FocusProtection.AccessibilityState accessibility;
    private final FocusNavigation navigation;
    private final FocusAntiClose antiClose;
    private final DndProtection dnd;
    private final NotificationProtection notifications;
    private final RecentTasksProtection recentTasks;
    private final LauncherProtection launcher;
    private final WallpaperProtection wallpaper;
    /**
     * Used only by grantTemporaryAccess, which prepares the launch first and runs it only after
     * the grant has been written.
     */
    private final TargetLaunch targetLaunch;

    /**
     * Default wiring: the store and clock come from their static factories and every system is the
     * Android implementation.
     */
    FocusControl(Context context) {
        this(context, LocalStore.get(context), SessionClock.system(context));
    }

    FocusControl(Context context, LocalStore localStore, SessionClock clock) {
        this(context, localStore, clock, new FocusRecovery(context, localStore));
    }

    FocusControl(Context context, LocalStore localStore, SessionClock clock,
                 FocusRecovery recovery) {
        // Passes null accessibility, so session capture and the grant authorization check fall
        // back to the static FocusProtection paths.
        this(context, localStore, clock, recovery, null);
    }

    FocusControl(Context context, LocalStore localStore, SessionClock clock,
                 FocusRecovery recovery, FocusProtection.AccessibilityState accessibility) {
        this(context, localStore, clock, recovery, accessibility,
                new AndroidDndSystem(context));
    }

    /**
     * Each of these single-system overloads swaps in one system and fills every other slot with
     * the Android implementation and a new FocusRecovery.
     */
    FocusControl(Context context, LocalStore localStore, SessionClock clock,
                 DndSystem dndSystem) {
        this(context, localStore, clock, new FocusRecovery(context, localStore), null,
                dndSystem);
    }

    FocusControl(Context context, LocalStore localStore, SessionClock clock,
                 NotificationSystem notificationSystem) {
        this(context, localStore, clock, new FocusRecovery(context, localStore), null,
                new AndroidDndSystem(context), notificationSystem);
    }

    /**
     * Navigation here is built with a null accessibility state, matching the null accessibility
     * passed to the chain.
     */
    FocusControl(Context context, LocalStore localStore, SessionClock clock,
                 LauncherSystem launcherSystem) {
        this(context, localStore, clock, new FocusRecovery(context, localStore), null,
                new AndroidDndSystem(context), new AndroidNotificationSystem(context),
                launchTarget(context), FocusNavigation.android(context, null),
                new AndroidRecentTasksSystem(context), launcherSystem);
    }

    FocusControl(Context context, LocalStore localStore, SessionClock clock,
                 WallpaperSystem wallpaperSystem) {
        this(context, localStore, clock, new FocusRecovery(context, localStore), null,
                new AndroidDndSystem(context), new AndroidNotificationSystem(context),
                launchTarget(context), FocusNavigation.android(context, null),
                new AndroidRecentTasksSystem(context),
                new AndroidAntiCloseSystem(context, null),
                new AndroidLauncherSystem(context), wallpaperSystem);
    }

    FocusControl(Context context, LocalStore localStore, SessionClock clock,
                 RecentTasksSystem recentTasksSystem) {
        this(context, localStore, clock, new FocusRecovery(context, localStore), null,
                new AndroidDndSystem(context), new AndroidNotificationSystem(context),
                launchTarget(context), FocusNavigation.android(context, null),
                recentTasksSystem);
    }

    FocusControl(Context context, LocalStore localStore, SessionClock clock,
                 FocusRecovery recovery, FocusProtection.AccessibilityState accessibility,
                 DndSystem dndSystem) {
        this(context, localStore, clock, recovery, accessibility, dndSystem,
                new AndroidNotificationSystem(context));
    }

    FocusControl(Context context, LocalStore localStore, SessionClock clock,
                 FocusRecovery recovery, FocusProtection.AccessibilityState accessibility,
                 DndSystem dndSystem, NotificationSystem notificationSystem) {
        this(context, localStore, clock, recovery, accessibility, dndSystem,
                notificationSystem, launchTarget(context));
    }

    FocusControl(Context context, LocalStore localStore, SessionClock clock,
                 FocusRecovery recovery, FocusProtection.AccessibilityState accessibility,
                 TargetLaunch targetLaunch) {
        this(context, localStore, clock, recovery, accessibility,
                new AndroidDndSystem(context), targetLaunch);
    }

    /**
     * Resolves the launch intent inside prepare, so a package with no launchable activity throws
     * before any grant is recorded. The Runnable it returns only starts the activity. It uses the
     * context as passed rather than the stored application context.
     */
    private static TargetLaunch launchTarget(Context context) {
        return packageName -> {
            Intent intent = context.getPackageManager()
                    .getLaunchIntentForPackage(packageName);
            if (intent == null) {
                throw new IllegalStateException("No launchable activity");
            }
            // Starting an activity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK, or Android rejects the start.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return () -> context.startActivity(intent);
        };
    }

    FocusControl(Context context, LocalStore localStore, SessionClock clock,
                 FocusRecovery recovery, FocusProtection.AccessibilityState accessibility,
                 DndSystem dndSystem, TargetLaunch targetLaunch) {
        this(context, localStore, clock, recovery, accessibility, dndSystem,
                new AndroidNotificationSystem(context), targetLaunch,
                FocusNavigation.android(context, accessibility));
    }

    /**
     * Same as the overload above with the navigation device supplied; notifications default to the
     * Android system.
     */
    FocusControl(Context context, LocalStore localStore, SessionClock clock,
            FocusRecovery recovery, FocusProtection.AccessibilityState accessibility,
            DndSystem dndSystem, TargetLaunch targetLaunch, FocusNavigation.Device device) {
        this(context, localStore, clock, recovery, accessibility, dndSystem,
                new AndroidNotificationSystem(context), targetLaunch, device);
    }

    FocusControl(Context context, LocalStore localStore, SessionClock clock,
                 FocusRecovery recovery, FocusProtection.AccessibilityState accessibility,
                 DndSystem dndSystem, NotificationSystem notificationSystem,
                 TargetLaunch targetLaunch) {
        this(context, localStore, clock, recovery, accessibility, dndSystem,
                notificationSystem, targetLaunch,
                FocusNavigation.android(context, accessibility));
    }

    FocusControl(Context context, LocalStore localStore, SessionClock clock,
                 FocusRecovery recovery, FocusProtection.AccessibilityState accessibility,
                 DndSystem dndSystem, NotificationSystem notificationSystem,
                 TargetLaunch targetLaunch, FocusNavigation.Device navigationDevice) {
        this(context, localStore, clock, recovery, accessibility, dndSystem,
                notificationSystem, targetLaunch, navigationDevice,
                new AndroidRecentTasksSystem(context),
                new AndroidAntiCloseSystem(context, accessibility));
    }

    FocusControl(Context context, LocalStore localStore, SessionClock clock,
                 FocusRecovery recovery, FocusProtection.AccessibilityState accessibility,
                 DndSystem dndSystem, NotificationSystem notificationSystem,
                 TargetLaunch targetLaunch, FocusNavigation.Device navigationDevice,
                 AntiCloseSystem antiCloseSystem) {
        this(context, localStore, clock, recovery, accessibility, dndSystem,
                notificationSystem, targetLaunch, navigationDevice,
                new AndroidRecentTasksSystem(context), antiCloseSystem);
    }

    FocusControl(Context context, LocalStore localStore, SessionClock clock,
                 FocusRecovery recovery, FocusProtection.AccessibilityState accessibility,
                 DndSystem dndSystem, NotificationSystem notificationSystem,
                 TargetLaunch targetLaunch, FocusNavigation.Device navigationDevice,
                 RecentTasksSystem recentTasksSystem) {
        this(context, localStore, clock, recovery, accessibility, dndSystem,
                notificationSystem, targetLaunch, navigationDevice, recentTasksSystem,
                new AndroidAntiCloseSystem(context, accessibility),
                new AndroidLauncherSystem(context));
    }

    FocusControl(Context context, LocalStore localStore, SessionClock clock,
                 FocusRecovery recovery, FocusProtection.AccessibilityState accessibility,
                 DndSystem dndSystem, NotificationSystem notificationSystem,
                 TargetLaunch targetLaunch, FocusNavigation.Device navigationDevice,
                 RecentTasksSystem recentTasksSystem, LauncherSystem launcherSystem) {
        this(context, localStore, clock, recovery, accessibility, dndSystem,
                notificationSystem, targetLaunch, navigationDevice, recentTasksSystem,
                new AndroidAntiCloseSystem(context, accessibility), launcherSystem);
    }

    FocusControl(Context context, LocalStore localStore, SessionClock clock,
                 FocusRecovery recovery, FocusProtection.AccessibilityState accessibility,
                 DndSystem dndSystem, NotificationSystem notificationSystem,
                 TargetLaunch targetLaunch, FocusNavigation.Device navigationDevice,
                 RecentTasksSystem recentTasksSystem, AntiCloseSystem antiCloseSystem) {
        this(context, localStore, clock, recovery, accessibility, dndSystem,
                notificationSystem, targetLaunch, navigationDevice, recentTasksSystem,
                antiCloseSystem, new AndroidLauncherSystem(context));
    }

    FocusControl(Context context, LocalStore localStore, SessionClock clock,
                 FocusRecovery recovery, FocusProtection.AccessibilityState accessibility,
                 DndSystem dndSystem, NotificationSystem notificationSystem,
                 TargetLaunch targetLaunch, FocusNavigation.Device navigationDevice,
                 RecentTasksSystem recentTasksSystem, AntiCloseSystem antiCloseSystem,
                 LauncherSystem launcherSystem) {
        this(context, localStore, clock, recovery, accessibility, dndSystem,
                notificationSystem, targetLaunch, navigationDevice, recentTasksSystem,
                antiCloseSystem, launcherSystem, new AndroidWallpaperSystem(context));
    }

    /**
     * Terminal constructor: every other overload ends here. It builds the three engines and all
     * protections and registers their recovery hooks with the FocusRecovery instance.
     */
    FocusControl(Context context, LocalStore localStore, SessionClock clock,
                 FocusRecovery recovery, FocusProtection.AccessibilityState accessibility,
                 DndSystem dndSystem, NotificationSystem notificationSystem,
                 TargetLaunch targetLaunch, FocusNavigation.Device navigationDevice,
                 RecentTasksSystem recentTasksSystem, AntiCloseSystem antiCloseSystem,
                 LauncherSystem launcherSystem, WallpaperSystem wallpaperSystem) {
        this.targetLaunch = targetLaunch;
        this.context = context.getApplicationContext();
        store = localStore;
        this.clock = clock;
        focus = new FocusEngine(context, localStore, clock);
        rest = new RestEngine(context, localStore, clock);
        lock = new LockEngine(context, localStore, clock);
        this.recovery = recovery;
        this.accessibility = accessibility;
        navigation = new FocusNavigation(context, localStore, navigationDevice);
        antiClose = new FocusAntiClose(context, localStore, clock, antiCloseSystem);
        // Recovery can release anti-close through this hook without going through this class.
        recovery.registerEffect(FocusRecovery.ANTI_CLOSE, () -> antiClose.release());
        // Each protection is keyed by the store's database name, so separate stores keep separate
        // protection state.
        dnd = new DndProtection(context, localStore.getDatabaseName(), dndSystem);
        notifications = new NotificationProtection(context, localStore.getDatabaseName(),
                clock, notificationSystem);
        recentTasks = new RecentTasksProtection(context, localStore.getDatabaseName(),
                clock, recentTasksSystem);
        launcher = new LauncherProtection(context, localStore.getDatabaseName(),
                clock, launcherSystem);
        wallpaper = new WallpaperProtection(context, localStore.getDatabaseName(),
                clock, wallpaperSystem);
        // Each recovery operation rereads "active" when it is called instead of capturing a
        // session now, so preview and restore act on whatever session is current at that moment.
        // DND's preview is the only one that takes no session.
        recovery.register(new FocusRecovery.RecoveryOperation() {
            @Override
            public JSONObject preview() throws JSONException {
                return dnd.recoveryStep();
            }

            @Override
            public void restore() throws JSONException {
                dnd.restore(localStore.read("active"));
            }
        });
        recovery.register(new FocusRecovery.RecoveryOperation() {
            @Override
            public JSONObject preview() throws JSONException {
                return notifications.recoveryStep(localStore.read("active"));
            }

            @Override
            public void restore() throws JSONException {
                notifications.restore(localStore.read("active"));
            }
        });
        recovery.register(new FocusRecovery.RecoveryOperation() {
            @Override
            public JSONObject preview() throws JSONException {
                return recentTasks.recoveryStep(localStore.read("active"));
            }

            @Override
            public void restore() throws JSONException {
                recentTasks.restore(localStore.read("active"));
            }
        });
        recovery.register(new FocusRecovery.RecoveryOperation() {
            @Override
            public JSONObject preview() throws JSONException {
                return launcher.recoveryStep(localStore.read("active"));
            }

            @Override
            public void restore() throws JSONException {
                launcher.restore(localStore.read("active"));
            }
        });
        recovery.register(new FocusRecovery.RecoveryOperation() {
            @Override
            public JSONObject preview() throws JSONException {
                return wallpaper.recoveryStep(localStore.read("active"));
            }

            @Override
            public void restore() throws JSONException {
                wallpaper.restore(localStore.read("active"));
            }
        });
    }

    /**
     * Receives the stored active record, or null once a session has ended, and passes the same
     * object to each protection in a fixed order. Navigation and anti-close are not handled here;
     * callers release them explicitly when the session is gone.
     */
    private void synchronizeEffects(JSONObject control) throws JSONException {
        dnd.synchronize(control);
        notifications.synchronize(control);
        recentTasks.synchronize(control);
        launcher.synchronize(control);
        wallpaper.synchronize(control);
    }

    /**
     * Defaults to unconfirmed, so a strict countdown started this way always throws until the
     * caller confirms.
     */
    JSONObject startFocus(JSONObject input) throws JSONException {
        return startFocus(input, false);
    }

    JSONObject startFocus(JSONObject input, boolean confirmedByUser)
            throws JSONException {
        synchronized (store) {
            // Only one focus or lock session can be active at a time, whatever its kind.
            if (store.read("active") != null) {
                throw new IllegalStateException("请先结束当前专注");
            }
            // The engine validates the input before any session object is built or any protection
            // is consulted.
            focus.checkStart(input);
            JSONObject data = store.read("data");
            // Walks data.preferences.protection, where any missing level leaves rules null and
            // turns off strict, DND and notification interception.
            JSONObject preferences = data == null ? null
                    : data.optJSONObject("preferences");
            JSONObject rules = preferences == null ? null
                    : preferences.optJSONObject("protection");
            // Strict applies only when the preference is the boolean true and the requested mode
            // is countdown. For example, strict true with any other mode gives false, and a string
            // "true" does not count.
            boolean strict = rules != null
                    && Boolean.TRUE.equals(rules.opt("strict"))
                    && input.optString("mode").equals("countdown");
            if (strict && !confirmedByUser) {
                throw new IllegalStateException(
                        "请先确认严格倒计时：开始后不能暂停、取消或提前结束");
            }
            // The toString round-trip copies the input so the caller's object is not changed. The
            // removed keys are ones this method sets itself or that belong to lock sessions and
            // projected views; "kind" is what temporaryEligible reads to exclude lock sessions.
            JSONObject session = new JSONObject(input.toString())
                    .put("strictMode", strict);
            session.remove("kind");
            session.remove("configurationId");
            session.remove("temporaryAccess");
            session.remove("originalEnhancedProtectionSettings");
            // Temporary access starts with no uses and an empty request log, which
            // grantTemporaryAccess later checks for replayed requests.
            session.put("temporaryAccessRuntime", new JSONObject()
                    .put("used", 0).put("requests", new JSONArray()));
            session.put("state", "running").put("elapsedMs", 0).put("pausedMs", 0)
                    .put("segments", new JSONArray());
            session.put("protection", accessibility == null
                    ? FocusProtection.capture(context, store, input)
                    : FocusProtection.capture(context, store, input, accessibility));
            // These flags must be in place before dnd.checkStart and notifications.checkStart
            // below read the session.
            session.put("dndRequested", rules != null && Boolean.TRUE.equals(
                    rules.opt("dnd")));
            // Navigation and anti-close checks run after protection capture because they inspect
            // the captured protection block.
            navigation.checkStart(session);
            antiClose.checkStart(session);
            session.put("notificationsRequested", rules != null
                    && Boolean.TRUE.equals(rules.opt("interceptNotifications")));
            dnd.checkStart(session);
            notifications.checkStart(session);
            recentTasks.checkStart(session);
            launcher.checkStart(session);
            wallpaper.checkStart(session);
            // Recovery is prepared before the engine starts, so anything the start leaves behind
            // already has recovery state to restore from.
            recovery.prepare(session);
            JSONObject result = focus.start(session);
            FocusProtection.executionSucceeded();
            // Synchronizes from the record as the store holds it after the engine started, rather
            // than from the local session object.
            synchronizeEffects(store.read("active"));
            // Replaces the internal grant runtime with the derived temporaryAccess view before
            // returning.
            return projectTemporary(result);
        }
    }

    JSONObject focusAction(String action) throws JSONException {
        synchronized (store) {
            // While a lock owns the active record, only "read" is allowed. That read also runs a
            // lock "read" action so lock transitions are applied, then the focus view is returned.
            if (LockEngine.owns(store.read("active"))) {
                if (!action.equals("read")) {
                    throw new IllegalStateException("请返回当前锁机处理");
                }
                lockAction("read", false);
                return focus.observe();
            }
            // A full observation is taken so the strict check can see needsReconcile as well as
            // the session.
            JSONObject snapshot = observeControl();
            JSONObject current = snapshot.getJSONObject("focus")
                    .optJSONObject("session");
            // A strict countdown refuses every non-read action unless the observation says the
            // session needs reconciling, for example after a reboot or once the target has been
            // reached, in which case the action goes through.
            if (!action.equals("read") && current != null
                    && current.optBoolean("strictMode")
                    && current.optString("mode").equals("countdown")
                    && !snapshot.optBoolean("needsReconcile")) {
                throw new IllegalStateException("严格倒计时不能暂停、取消或提前结束；请等待本轮到期，帮助和故障恢复仍可进入");
            }
            JSONObject result = focus.action(action);
            JSONObject session = result.optJSONObject("session");
            // Passes null when the action left no session, for instance after a cancel or finish.
            recovery.releaseFinished(session == null
                    ? null : session.optString("id"));
            // Navigation and anti-close are released only when no session remains; a paused or
            // running session keeps them.
            if (session == null) {
                navigation.release();
                antiClose.release();
            }
            synchronizeEffects(store.read("active"));
            return projectTemporary(result);
        }
    }

    /**
     * Defaults to unconfirmed, so a strict lock configuration is refused until the caller
     * confirms.
     */
    JSONObject startLock(String configurationId) throws JSONException {
        return startLock(configurationId, false);
    }

    JSONObject startLock(String configurationId, boolean confirmedByUser)
            throws JSONException {
        synchronized (store) {
            if (store.read("active") != null) {
                throw new IllegalStateException("已有专注或锁机正在进行，请返回当前会话处理");
            }
            // A running rest blocks a lock start; other rest states do not, and rest is exited
            // further down once every check has passed.
            JSONObject currentRest = rest.read().optJSONObject("session");
            if (currentRest != null && "running".equals(currentRest.optString("state"))) {
                throw new IllegalStateException("请先退出休息，再开始锁机");
            }
            JSONObject configuration = lock.configuration(configurationId);
            // The strict flag comes from the lock configuration itself, unlike focus, where it
            // comes from the stored preferences.
            if (Boolean.TRUE.equals(configuration.opt("strict")) && !confirmedByUser) {
                throw new IllegalStateException(
                        "请先确认严格锁机：开始后不能暂停、取消或提前解除，到期自动结束");
            }
            JSONObject session = lock.create(configuration);
            session.put("protection", accessibility == null
                    ? FocusProtection.captureLock(context, store, configuration)
                    : FocusProtection.captureLock(context, store, configuration, accessibility));
            navigation.checkStart(session);
            antiClose.checkStart(session);
            // Records the enhanced protection settings taken from the configuration so recovery
            // and the protections can see the values in force when the lock began.
            session.put("originalEnhancedProtectionSettings",
                    FocusProtection.lockEnhancements(store, configuration));
            // DND and notification interception for locks are read through
            // FocusProtection.preferences rather than the raw data path that startFocus walks.
            session.put("dndRequested", Boolean.TRUE.equals(
                    FocusProtection.preferences(store).opt("dnd")));
            session.put("notificationsRequested", Boolean.TRUE.equals(
                    FocusProtection.preferences(store).opt("interceptNotifications")));
            dnd.checkStart(session);
            notifications.checkStart(session);
            recentTasks.checkStart(session);
            launcher.checkStart(session);
            wallpaper.checkStart(session);
            recovery.prepare(session);
            // Rest is exited only after every protection and recovery check has passed, so a
            // refused lock leaves a rest session untouched.
            rest.exit();
            JSONObject result = lock.start(session);
            FocusProtection.executionSucceeded();
            synchronizeEffects(store.read("active"));
            return result;
        }
    }

    /**
     * Unlike focusAction, no strict check is made here; the confirmed flag goes straight to the
     * lock engine.
     */
    JSONObject lockAction(String action, boolean confirmed) throws JSONException {
        synchronized (store) {
            JSONObject result = lock.action(action, confirmed);
            // Reads "active" after the action, because the action may have ended the lock and
            // cleared the record.
            JSONObject active = store.read("active");
            recovery.releaseFinished(active == null
                    ? null : active.optString("id"));
            if (active == null) {
                navigation.release();
                antiClose.release();
            }
            synchronizeEffects(active);
            return result;
        }
    }

    /**
     * Starting a rest does not inspect the active record here; any conflict is left to
     * RestEngine.start. Effects are resynchronized afterwards.
     */
    JSONObject startRest(String id) throws JSONException {
        synchronized (store) {
            JSONObject result = rest.start(id);
            synchronizeEffects(store.read("active"));
            return result;
        }
    }

    /**
     * Only "exit" changes state; every other action string just returns the current rest read, and
     * no effects are resynchronized.
     */
    JSONObject restAction(String action) throws JSONException {
        synchronized (store) {
            if (action.equals("exit")) {
                rest.exit();
            }
            return rest.read();
        }
    }

    /**
     * The "read" actions on both engines apply time-driven transitions such as an expired
     * countdown. Rest is then synced, and the usual release and resynchronize tail runs before a
     * fresh observation is returned.
     */
    JSONObject reconcile() throws JSONException {
        synchronized (store) {
            focus.action("read");
            lock.action("read", false);
            rest.sync();
            JSONObject active = store.read("active");
            recovery.releaseFinished(active == null
                    ? null : active.optString("id"));
            if (active == null) {
                navigation.release();
                antiClose.release();
            }
            synchronizeEffects(store.read("active"));
            return observeControl();
        }
    }

    /**
     * Builds the single status object the other methods rely on. The stored session replaces the
     * engine's session view under either focus or lock, and the protection fields are annotated
     * with recovery withdrawals.
     */
    JSONObject observeControl() throws JSONException {
        synchronized (store) {
            JSONObject focusState = focus.observe();
            JSONObject restState = rest.observe();
            JSONObject lockState = lock.observe();
            JSONObject active = store.read("active");
            // Writes the withdrawn flags for applications, navigation and anti-close into the
            // protection block of the record just read from the store.
            if (active != null && active.optJSONObject("protection") != null) {
                active.getJSONObject("protection").put("applicationsWithdrawn",
                        recovery.withdrawn(active.optString("id"),
                                FocusRecovery.APPLICATIONS));
                active.getJSONObject("protection").put("navigationWithdrawn",
                        recovery.withdrawn(active.optString("id"),
                                FocusRecovery.NAVIGATION));
                active.getJSONObject("protection").put("antiCloseWithdrawn",
                        recovery.withdrawn(active.optString("id"),
                                FocusRecovery.ANTI_CLOSE));
            }
            if (active != null) {
                if (LockEngine.owns(active)) {
                    lockState.put("session", active);
                } else {
                    focusState.put("session", active);
                }
            }
            JSONObject restSession = restState.optJSONObject("session");
            // A running rest needs reconciling after a reboot or once its time is used up.
            boolean restEnded = restSession != null
                    && restSession.optString("state").equals("running")
                    && (restSession.optInt("bootId") != clock.boot()
                    || restState.optLong("remainingMs") == 0);
            // A session is broken when the device rebooted since it began or the monotonic clock
            // is below its anchor, since elapsed time cannot then be measured.
            boolean focusBroken = active != null && (active.optInt("bootId")
                    != clock.boot() || clock.mono() < active.optLong("anchorMono"));
            // A countdown has been reached when the lock engine reports zero remaining, or, for
            // focus, when elapsed reaches the target. For example, elapsedMs 1500000 against
            // targetMs 1500000 counts as reached.
            boolean focusReached = active != null && active.optString("mode")
                    .equals("countdown") && (LockEngine.owns(active)
                    ? lockState.optLong("remainingMs") == 0
                    : focusState.optLong("elapsedMs")
                    >= active.optLong("targetMs"));
            // Owner precedence: any active session is reported as lock or focus; failing that, a
            // running rest makes the owner "rest"; otherwise the owner is JSON null.
            JSONObject result = new JSONObject()
                    .put("owner", active != null ? (LockEngine.owns(active)
                            ? "lock" : "focus")
                            : restSession != null && restSession.optString("state")
                            .equals("running") ? "rest" : JSONObject.NULL)
                    .put("focus", projectTemporary(focusState))
                    .put("rest", restState)
                    .put("lock", lockState)
                    .put("dnd", dnd.observe(active))
                    .put("notifications", notifications.observe(active))
                    .put("recentTasks", recentTasks.observe(active))
                    .put("launcher", launcher.observe(active))
                    .put("wallpaper", getWallpaperStatus())
                    .put("needsReconcile", restEnded || focusBroken || focusReached);
            // Navigation, anti-close and main-entry status are computed last because each reads
            // the partly built result, including needsReconcile.
            return result.put("navigation", navigation.observe(result))
                    .put("antiClose", antiClose.observe(result))
                    .put("mainEntry", mainEntryStatus(result));
        }
    }

    /**
     * The entry is active only when the session requested it, recovery has not withdrawn it, and
     * the observation does not need reconciling.
     */
    private JSONObject mainEntryStatus(JSONObject observation) throws JSONException {
        JSONObject session = ControlSession.from(observation);
        boolean requested = FocusRecovery.mainEntryRequested(session);
        boolean withdrawn = requested && recovery.withdrawn(
                session.optString("id"), FocusRecovery.MAIN_ENTRY);
        return new JSONObject()
                .put("requested", requested)
                .put("withdrawn", withdrawn)
                .put("active", requested && !withdrawn
                        && !observation.optBoolean("needsReconcile"));
    }

    /**
     * While the main entry is active, every path except the five listed is redirected to "/lock".
     * For example, "/settings" becomes "/lock" and "/help" stays as requested; with the entry
     * inactive, every path is returned unchanged.
     */
    JSONObject resolveMainEntry(String requestedPath) throws JSONException {
        synchronized (store) {
            JSONObject entry = observeControl().getJSONObject("mainEntry");
            boolean safeRegion = "/lock".equals(requestedPath)
                    || "/permissions".equals(requestedPath)
                    || "/help".equals(requestedPath)
                    || "/emergency".equals(requestedPath)
                    || "/recovery".equals(requestedPath);
            return entry.put("path", entry.optBoolean("active") && !safeRegion
                    ? "/lock" : requestedPath);
        }
    }

    /**
     * A session qualifies for temporary access only if it is not a lock, has study protection that
     * recovery has not withdrawn, is not a strict countdown, is on the current boot with a sane
     * monotonic clock, and, for countdowns, still has time left. Running countdowns add the time
     * since the anchor: elapsed 600000 plus 300000 since the anchor is 900000, below a 1200000
     * target, so it qualifies.
     */
    private boolean temporaryEligible(JSONObject session) throws JSONException {
        JSONObject protection = session == null ? null
                : session.optJSONObject("protection");
        return protection != null
                && !"lock".equals(session.optString("kind"))
                && protection.optBoolean("study")
                && !recovery.withdrawn(session.optString("id"),
                        FocusRecovery.APPLICATIONS)
                && (!session.optBoolean("strictMode")
                        || !session.optString("mode").equals("countdown"))
                && session.optInt("bootId") == clock.boot()
                && clock.mono() >= session.optLong("anchorMono")
                && (!session.optString("mode").equals("countdown")
                        || session.optLong("elapsedMs") + (session.optString("state")
                                .equals("running")
                                ? clock.mono() - session.optLong("anchorMono")
                                : 0) < session.optLong("targetMs"));
    }

    /**
     * Derives the public view of the grant. Remaining time is zero when there is no grant, the
     * session does not qualify, the grant was made on another boot, or the clock is before its
     * start. Otherwise it is deadline minus now, floored at zero: deadline 500000 with mono 380000
     * leaves 120000.
     */
    private JSONObject temporaryState(JSONObject session) throws JSONException {
        JSONObject runtime = session == null ? null
                : session.optJSONObject("temporaryAccessRuntime");
        int used = runtime == null ? 0 : runtime.optInt("used");
        JSONObject grant = runtime == null ? null
                : runtime.optJSONObject("grant");
        long remaining = grant == null || !temporaryEligible(session)
                || grant.optInt("bootId") != clock.boot()
                || clock.mono() < grant.optLong("startedMono")
                ? 0
                : Math.max(0, grant.optLong("deadlineMono") - clock.mono());
        // Three uses per session; with used 2 this reports one use left, and the max keeps the
        // count from going negative.
        return new JSONObject().put("used", used)
                .put("remainingUses", Math.max(0, 3 - used))
                .put("targetPackage", remaining > 0
                        ? grant.optString("targetPackage") : JSONObject.NULL)
                .put("targetLabel", remaining > 0
                        ? grant.optString("targetLabel") : JSONObject.NULL)
                .put("remainingMs", remaining)
                .put("expiresAt", remaining > 0
                        ? grant.optLong("expiresAt") : JSONObject.NULL);
    }

    /**
     * Changes the observation in place: the stored runtime key is dropped from the session and
     * replaced by the derived view, so callers never see raw grant data.
     */
    private JSONObject projectTemporary(JSONObject observation) throws JSONException {
        JSONObject session = observation.optJSONObject("session");
        if (session != null) {
            JSONObject state = temporaryState(session);
            session.remove("temporaryAccessRuntime");
            session.put("temporaryAccess", state);
        }
        return observation;
    }

    /**
     * Every grant response carries the recomputed state, so the caller can refresh its display
     * even when the request is refused.
     */
    private JSONObject grantResult(String status, String reason, boolean replayed,
            JSONObject session) throws JSONException {
        return new JSONObject().put("status", status).put("reason", reason)
                .put("replayed", replayed)
                .put("state", temporaryState(session));
    }

    JSONObject grantTemporaryAccess(JSONObject request) throws JSONException {
        synchronized (store) {
            JSONObject session = store.read("active");
            // The request must name the current session's id; a null request or a stale session id
            // is denied without looking at anything else.
            if (request == null || session == null
                    || !session.optString("id")
                    .equals(request.optString("sessionId"))) {
                return grantResult("denied",
                        "本轮专注已变更，请重新打开阻挡页", false, session);
            }
            if (!temporaryEligible(session)) {
                return grantResult("denied",
                        "只有普通学霸模式可以临时放行；严格倒计时或已撤销的保护不能放行",
                        false, session);
            }
            String targetPackage = request.optString("targetPackage");
            String requestId = request.optString("requestId");
            Object minuteValue = request.opt("durationMinutes");
            // The duration must be a JSON number with no fractional part and equal to 1, 3 or 5. A
            // value of 3.0 passes because its double and int values match, 2.5 fails, and a string
            // "3" fails because it is not a Number. The package and request id must be non-empty,
            // and the request id at most 160 characters.
            if (!(minuteValue instanceof Number)
                    || ((Number) minuteValue).doubleValue()
                    != ((Number) minuteValue).intValue()
                    || !Arrays.asList(1, 3, 5).contains(
                            ((Number) minuteValue).intValue())
                    || targetPackage.isEmpty() || requestId.isEmpty()
                    || requestId.length() > 160) {
                return grantResult("denied",
                        "请选择 1、3 或 5 分钟，并提供有效的应用和请求标识",
                        false, session);
            }
            int minutes = ((Number) minuteValue).intValue();
            JSONObject runtime = session.optJSONObject("temporaryAccessRuntime");
            // Sessions stored without a runtime start from zero uses and an empty log.
            if (runtime == null) {
                runtime = new JSONObject().put("used", 0)
                        .put("requests", new JSONArray());
            }
            JSONArray requests = runtime.getJSONArray("requests");
            // A repeated requestId is answered from the log without spending another use or
            // extending time. It reports granted only when the package and minutes match the
            // original; otherwise it reports denied. Both are marked replayed.
            for (int index = 0; index < requests.length(); index++) {
                JSONObject record = requests.getJSONObject(index);
                if (requestId.equals(record.optString("requestId"))) {
                    boolean sameRequest = record.optString("targetPackage")
                            .equals(targetPackage)
                            && record.optInt("durationMinutes") == minutes;
                    return grantResult(sameRequest ? "granted" : "denied",
                            "此请求已处理，重试不会再次扣次或延长时间",
                            true, session);
                }
            }
            if (runtime.optInt("used") >= 3) {
                return grantResult("denied", "本轮三次临时放行已用完",
                        false, session);
            }
            // An unexpired grant for another app must be explicitly replaced; without
            // replaceConfirmed the caller gets confirmation-required and nothing changes.
            JSONObject currentState = temporaryState(session);
            if (currentState.optLong("remainingMs") > 0
                    && !Boolean.TRUE.equals(request.opt("replaceConfirmed"))) {
                return grantResult("confirmation-required",
                        "继续将结束上一个应用的临时放行", false, session);
            }
            // The projected temporaryAccess view is removed from the snapshot before shouldBlock
            // is asked whether this session restricts the target at all; an unrestricted app is
            // denied without spending a use.
            JSONObject snapshot = observeControl();
            snapshot.getJSONObject("focus").getJSONObject("session")
                    .remove("temporaryAccess");
            if (!FocusProtection.shouldBlock(context, snapshot, targetPackage, "")) {
                return grantResult("denied",
                        "此应用不受本轮限制，无需临时放行", false, session);
            }
            // Authorization and service connection are checked before anything is written, so a
            // failed check reports failed and spends no use.
            if (!(accessibility == null
                    ? FocusProtection.authorized(context)
                    && FocusAccessibilityService.connected()
                    : accessibility.authorized() && accessibility.connected())) {
                return grantResult("failed",
                        "应用限制授权或服务连接已失效，没有扣次", false, session);
            }
            // A deep copy of the session is kept so any failure below can write the record back
            // exactly as it was.
            JSONObject previous = new JSONObject(session.toString());
            try {
                // Preparing the launch before counting means an app without an entry throws here
                // and lands in the rollback below.
                Runnable launch = targetLaunch.prepare(targetPackage);
                if (launch == null) {
                    throw new IllegalStateException("应用没有可打开的入口");
                }
                String label;
                // Falls back to the package name when the package cannot be found.
                try {
                    label = context.getPackageManager()
                            .getApplicationLabel(context.getPackageManager()
                                    .getApplicationInfo(targetPackage, 0)).toString();
                } catch (PackageManager.NameNotFoundException ignored) {
                    label = targetPackage;
                }
                // The deadline uses the monotonic clock and expiresAt uses wall time for display.
                // For example, 5 minutes with mono 1000000 gives deadlineMono 1300000.
                long now = clock.mono();
                runtime.put("used", runtime.optInt("used") + 1);
                runtime.put("grant", new JSONObject()
                        .put("targetPackage", targetPackage)
                        .put("targetLabel", label)
                        .put("startedMono", now)
                        .put("deadlineMono", now + minutes * 60_000L)
                        .put("bootId", clock.boot())
                        .put("expiresAt", clock.epoch() + minutes * 60_000L));
                requests.put(new JSONObject().put("requestId", requestId)
                        .put("targetPackage", targetPackage)
                        .put("durationMinutes", minutes));
                session.put("temporaryAccessRuntime", runtime);
                // The grant is stored before the app is launched, so the target starts with its
                // grant already in place.
                store.write("active", session);
                launch.run();
                return grantResult("granted",
                        "临时放行已生效，到期后重新限制", false, session);
            } catch (Exception error) {
                store.write("active", previous);
                return grantResult("failed",
                        "无法打开此应用，没有扣次："
                                + error.getClass().getSimpleName(), false, previous);
            }
        }
    }

    /**
     * Delegates straight to the store without taking the store monitor here.
     */
    JSONObject loadData() throws JSONException {
        return store.loadData();
    }

    /**
     * Each window decision is made against a fresh observation taken under the store lock.
     */
    boolean navigationWindow(String packageName, String className) throws JSONException {
        synchronized (store) {
            return navigation.window(observeControl(), packageName, className);
        }
    }

    boolean antiCloseWindow(String packageName, String className) throws JSONException {
        synchronized (store) {
            return antiClose.window(observeControl(), packageName, className);
        }
    }

    JSONObject previewRecovery() throws JSONException {
        synchronized (store) {
            return recovery.preview();
        }
    }

    /**
     * Navigation is released after every confirmation, whatever the result says.
     */
    JSONObject confirmRecovery(String revision) throws JSONException {
        synchronized (store) {
            JSONObject result = recovery.confirm(revision);
            navigation.release();
            return result;
        }
    }

    JSONObject getDndStatus() throws JSONException {
        synchronized (store) {
            return dnd.observe(store.read("active"));
        }
    }

    JSONObject restoreDnd() throws JSONException {
        synchronized (store) {
            return dnd.restore(store.read("active"));
        }
    }

    JSONObject getNotificationStatus() throws JSONException {
        synchronized (store) {
            return notifications.observe(store.read("active"));
        }
    }

    /**
     * Wraps the stored preferences under a "protection" key so the static requested check sees the
     * same shape it reads from sessions.
     */
    JSONObject getRecentTasksStatus() throws JSONException {
        synchronized (store) {
            JSONObject status = recentTasks.observe(store.read("active"));
            return status.put("preferenceEnabled", RecentTasksProtection.requested(
                    new JSONObject().put("protection",
                            FocusProtection.preferences(store))));
        }
    }

    JSONObject getLauncherStatus() throws JSONException {
        synchronized (store) {
            JSONObject status = launcher.observe(store.read("active"));
            return status.put("preferenceEnabled", LauncherProtection.requested(
                    new JSONObject().put("protection",
                            FocusProtection.preferences(store))));
        }
    }

    /**
     * Java monitors are reentrant, so observeControl can call this while already holding the store
     * lock.
     */
    JSONObject getWallpaperStatus() throws JSONException {
        synchronized (store) {
            return wallpaper.observe(store.read("active")).put("preferenceEnabled",
                    WallpaperProtection.requested(new JSONObject().put("protection",
                            FocusProtection.preferences(store))))
                    .put("lastAssociation", WallpaperLifecycle.observation(context));
        }
    }

    /**
     * A new original wallpaper can be saved only while no focus or lock session is active.
     */
    JSONObject prepareWallpaper(boolean limitsAccepted, boolean originalMatches)
            throws JSONException {
        synchronized (store) {
            if (store.read("active") != null) {
                throw new IllegalStateException("请先结束当前专注或锁机，再保存新原壁纸");
            }
            wallpaper.prepare(limitsAccepted, originalMatches);
            return getWallpaperStatus();
        }
    }

    JSONObject wallpaperPickerReturned(String pickerToken) throws JSONException {
        synchronized (store) {
            wallpaper.pickerReturned(store.read("active"), pickerToken);
            return getWallpaperStatus();
        }
    }

    JSONObject requestWallpaperPicker(boolean original) throws JSONException {
        synchronized (store) {
            wallpaper.requestPicker(store.read("active"), original);
            return getWallpaperStatus();
        }
    }

    /**
     * Importing an original is refused during an active session for the same reason as
     * prepareWallpaper.
     */
    JSONObject importWallpaperOriginal(String uri, boolean lockSource)
            throws JSONException {
        synchronized (store) {
            if (store.read("active") != null) {
                throw new IllegalStateException("请先结束当前专注或锁机，再选择原图");
            }
            wallpaper.importOriginal(uri, lockSource);
            return getWallpaperStatus();
        }
    }

    JSONObject confirmWallpaperManualRecovery(boolean acknowledged) throws JSONException {
        synchronized (store) {
            wallpaper.confirmManualRecovery(acknowledged);
            return getWallpaperStatus();
        }
    }

    /**
     * A preview engine just returns an observation. A real engine reconciles first and records the
     * reconciled state as a lifecycle event.
     */
    JSONObject wallpaperEngineCreated(boolean preview) throws JSONException {
        synchronized (store) {
            wallpaper.engineCreated(preview);
            if (preview) {
                return observeControl();
            }
            JSONObject reconciled = reconcile();
            WallpaperLifecycle.record(context, "existing_session_reconciled",
                    false, reconciled);
            return reconciled;
        }
    }

    void wallpaperPreviewDestroyed() throws JSONException {
        synchronized (store) {
            wallpaper.previewDestroyed();
        }
    }

    void restoreLauncher() throws JSONException {
        synchronized (store) {
            launcher.restore(store.read("active"));
        }
    }

    void synchronizeNotifications() throws JSONException {
        synchronized (store) {
            notifications.synchronize(store.read("active"));
        }
    }

    void notificationPosted(NotificationSystem.Notice notice) throws JSONException {
        synchronized (store) {
            notifications.posted(store.read("active"), notice);
        }
    }

    /**
     * Defaults to a removal that was not caused by a click.
     */
    void notificationRemoved(String key, boolean snoozed) throws JSONException {
        notificationRemoved(key, snoozed, false);
    }

    void notificationRemoved(String key, boolean snoozed, boolean clicked)
            throws JSONException {
        synchronized (store) {
            // Removal does not consult the active session; only the key and flags are passed on.
            notifications.removed(key, snoozed, clicked);
        }
    }

    /**
     * Validation and the portable conversion run before prepareDataReplacement, which throws
     * during an active session or with pending recovery, so a refused replacement leaves the
     * stored data untouched. Focus and rest reminders are cancelled only after the save.
     */
    void replaceData(JSONObject data) throws JSONException {
        synchronized (store) {
            BusinessBackupData.validate(data);
            JSONObject business = BusinessBackupData.portable(data);
            prepareDataReplacement();
            store.saveData(business, true);
            Reminders.cancelFocus(context);
            Reminders.cancelRest(context);
        }
    }

    /**
     * Confirms the revision it just previewed; if recovery still reports pending items afterwards,
     * replacement is refused. The confirmation is applied even when this throws.
     */
    void prepareDataReplacement() throws JSONException {
        synchronized (store) {
            if (store.read("active") != null) {
                throw new IllegalStateException("请先结束当前专注或锁机，再恢复备份");
            }
            JSONObject recoveryPreview = recovery.preview();
            if (recovery.confirm(recoveryPreview.optString("revision"))
                    .optBoolean("pending")) {
                throw new IllegalStateException(
                        "保护仍有待恢复项目，请先进入故障恢复修复，再恢复备份；原数据已保留");
            }
        }
    }

    /**
     * Two-phase launch: prepare may throw or return null to refuse, and the returned Runnable runs
     * only after the grant has been persisted.
     */
    interface TargetLaunch {
        Runnable prepare(String packageName) throws Exception;
    }

}
