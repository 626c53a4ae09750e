/*
 * Removes a package from the device and blocks until PackageManager stops reporting it. It
 * escalates through several PackageInstaller uninstall calls. uninstallAndWait and
 * uninstallBestEffortAllUsers first try an all-users delete, then each id from targetUserIds, then
 * the caller's default user. purgeRecord follows the same order, but it first reassigns the
 * installer of record and uses the wider isKnownToPm presence check. Every attempt goes through
 * tryUninstallSession, which registers a one-off receiver, hands its PendingIntent to
 * invokeUninstall and waits for a status, the package's disappearance or a deadline. The
 * isInstalled* helpers answer every presence question along the way.
 */
package com.telvora.market;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.VersionedPackage;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

final class AppUninstaller {
    private static final String TAG = "CpMarket";
    /**
     * Base action only: tryUninstallSession appends ".WAIT." and a nanoTime value, so each wait
     * listens on its own action and a broadcast from another attempt is not delivered to it.
     */
    static final String ACTION_UNINSTALL_RESULT =
            "com.telvora.market.UNINSTALL_RESULT";

    /** Скрытые флаги PackageManager для uninstall. */
    private static final int DELETE_KEEP_DATA = 1;
    /**
     * The flags are OR-ed together, e.g. keepData with all users gives 1 | 2 = 3; the per-user and
     * default-user attempts pass only DELETE_KEEP_DATA or 0.
     */
    private static final int DELETE_ALL_USERS = 2;

    /**
     * Passed to getPackageInfo in isKnownToPm, so entries PackageManager still holds for a package
     * no longer installed for the user are found too.
     */
    private static final int MATCH_UNINSTALLED = PackageManager.MATCH_UNINSTALLED_PACKAGES;

    /**
     * Fixed user ids that targetUserIds always puts first, ahead of the caller's own user.
     */
    static final int[] HU_USER_IDS = { 0, 10 };

    private AppUninstaller() {}

    /**
     * The timeout is per attempt, and uninstallAndWait may run several attempts, so the total wait
     * can be a multiple of 180 s; the boolean is dropped because uninstallAndWait only returns
     * true or throws.
     */
    static void uninstall(Context ctx, String packageName, boolean keepData)
            throws Exception {
        uninstallAndWait(ctx, packageName, keepData, 180);
    }

    /**
     * Every path ends in true or an exception; false is never returned. Success is always judged
     * by isInstalledAnyUser after an attempt, not by the attempt's own result, because a per-user
     * attempt reports true once that one user's copy is gone.
     */
    static boolean uninstallAndWait(Context ctx, String packageName,
            boolean keepData, long timeoutSec) throws Exception {
        if (packageName == null || packageName.isEmpty()) {
            throw new IllegalArgumentException("empty package");
        }
        // Nothing installed means nothing to do, so a repeated call is a no-op returning true.
        if (!isInstalledAnyUser(ctx, packageName)) {
            Log.i(TAG, "uninstall skip (not installed any user): " + packageName);
            return true;
        }

        // This first all-users attempt is outside any try, so an exception from it (rejected
        // status, confirmation UI failure, timeout) propagates at once and the per-user fallbacks
        // below never run.
        if (tryUninstallSession(ctx, packageName,
                (keepData ? DELETE_KEEP_DATA : 0) | DELETE_ALL_USERS,
                timeoutSec, -1)) {
            if (!isInstalledAnyUser(ctx, packageName)) {
                return true;
            }
        }

        // Only the most recent failure is kept, and it is rethrown only if the package is still
        // present at the end.
        Exception lastErr = null;
        for (int userId : targetUserIds()) {
            // Per-user attempts drop DELETE_ALL_USERS and pass one user id each, which makes
            // invokeUninstall try the four-argument overload first.
            int flags = keepData ? DELETE_KEEP_DATA : 0;
            try {
                if (tryUninstallSession(ctx, packageName, flags, timeoutSec, userId)
                        && !isInstalledAnyUser(ctx, packageName)) {
                    return true;
                }
            } catch (Exception e) {
                lastErr = e;
                Log.w(TAG, "uninstall userId=" + userId + " failed: "
                        + e.getMessage());
            }
        }
        // userId -1 makes invokeUninstall skip the per-user overload: with keepData it uses the
        // flags overload, otherwise the plain two-argument uninstall.
        try {
            if (tryUninstallSession(ctx, packageName,
                    keepData ? DELETE_KEEP_DATA : 0,
                    timeoutSec, -1)
                    && !isInstalledAnyUser(ctx, packageName)) {
                return true;
            }
        } catch (Exception e) {
            lastErr = e;
            Log.w(TAG, "uninstall default user failed: " + e.getMessage());
        }

        // An attempt can throw or time out even though the removal went through, so presence
        // decides before any error is rethrown.
        if (!isInstalledAnyUser(ctx, packageName)) {
            return true;
        }
        if (lastErr != null) {
            throw lastErr;
        }
        // Reached when no attempt threw but the package is still visible, e.g. an attempt that
        // returned false after STATUS_SUCCESS.
        throw new IllegalStateException(
                ctx.getString(R.string.err_still_installed, packageName));
    }

    /**
     * Пытается удалить пакет для всех пользователей, затем для каждого user-id
     * и для текущего; ошибки только логируются.
     */
    static void uninstallBestEffortAllUsers(Context ctx, String packageName,
            long timeoutSec) {
        if (packageName == null || packageName.isEmpty()) {
            return;
        }
        // isInstalledAnyUser here only feeds the log line; the attempts below run regardless, each
        // returning early on its own if nothing is left.
        Log.i(TAG, "uninstallBestEffortAllUsers " + packageName
                + " installedAny=" + isInstalledAnyUser(ctx, packageName)
                + " users=" + Arrays.toString(targetUserIds()));
        try {
            // No DELETE_KEEP_DATA in any of these attempts, so data is removed together with the
            // package.
            tryUninstallSession(ctx, packageName, DELETE_ALL_USERS, timeoutSec, -1);
        } catch (Exception e) {
            Log.w(TAG, "DELETE_ALL_USERS: " + e.getMessage());
        }
        for (int userId : targetUserIds()) {
            try {
                tryUninstallSession(ctx, packageName, 0, timeoutSec, userId);
            } catch (Exception e) {
                Log.w(TAG, "uninstall userId=" + userId + ": " + e.getMessage());
            }
        }
        try {
            tryUninstallSession(ctx, packageName, 0, timeoutSec, -1);
        } catch (Exception e) {
            Log.w(TAG, "uninstall default: " + e.getMessage());
        }
    }

    /**
     * Merges HU_USER_IDS with the caller's user in first-seen order, dropping duplicates. The
     * caller's user is the uid divided by Android's per-user uid range of 100000: uid 10123 gives
     * user 0, already present, so the result is {0, 10}; uid 1110123 gives 11, so {0, 10, 11}.
     */
    static int[] targetUserIds() {
        Set<Integer> seen = new LinkedHashSet<>();
        for (int id : HU_USER_IDS) {
            seen.add(id);
        }
        int callerUser = android.os.Process.myUid() / 100000;
        seen.add(callerUser);
        int[] out = new int[seen.size()];
        int i = 0;
        for (int id : seen) {
            out[i++] = id;
        }
        return out;
    }

    /**
     * Non-purge attempts judge presence by the installed checks only, not by records visible
     * through MATCH_UNINSTALLED.
     */
    private static boolean tryUninstallSession(Context ctx, String packageName,
            int flags, long timeoutSec, int userId) throws Exception {
        return tryUninstallSession(ctx, packageName, flags, timeoutSec, userId,
                false);
    }

    /**
     * @param purge true — наличие пакета проверяется через isKnownToPm
     *              (в т.ч. записи, видимые только с MATCH_UNINSTALLED)
     */
    private static boolean tryUninstallSession(Context ctx, String packageName,
            int flags, long timeoutSec, int userId, boolean purge) throws Exception {
        // With a user id, the attempt is skipped only when the package is absent both for that
        // user and for every user, so a package present elsewhere still triggers an uninstall for
        // this user id.
        if (purge) {
            if (!isKnownToPm(ctx, packageName)) {
                return true;
            }
        } else if (userId >= 0) {
            if (!isInstalledForUser(ctx, packageName, userId)
                    && !isInstalledAnyUser(ctx, packageName)) {
                return true;
            }
        } else if (!isInstalledAnyUser(ctx, packageName)) {
            return true;
        }
        // State shared between the receiver and the waiting thread, always written under lock;
        // Integer.MIN_VALUE in statusRef means no status has arrived yet.
        final Object lock = new Object();
        final AtomicInteger statusRef = new AtomicInteger(Integer.MIN_VALUE);
        final AtomicReference<String> msgRef = new AtomicReference<>();
        final AtomicReference<Intent> confirmRef = new AtomicReference<>();
        final String action = ACTION_UNINSTALL_RESULT + ".WAIT."
                + System.nanoTime();

        BroadcastReceiver rx = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {
                int status = intent.getIntExtra(
                        PackageInstaller.EXTRA_STATUS,
                        Integer.MIN_VALUE);
                String msg = intent.getStringExtra(
                        PackageInstaller.EXTRA_STATUS_MESSAGE);
                Intent confirm = null;
                // EXTRA_INTENT is read only for STATUS_PENDING_USER_ACTION, where it carries the
                // confirmation activity the waiting loop starts.
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                }
                synchronized (lock) {
                    statusRef.set(status);
                    msgRef.set(msg);
                    confirmRef.set(confirm);
                    lock.notifyAll();
                }
            }
        };
        // Registered without a Handler, so onReceive runs on the app's main thread while the
        // calling thread waits on lock; a call made from the main thread could not see the status
        // before the deadline.
        ctx.registerReceiver(rx, new IntentFilter(action));
        try {
            PackageInstaller installer = ctx.getPackageManager()
                    .getPackageInstaller();
            Intent intent = new Intent(action);
            intent.setPackage(ctx.getPackageName());
            // The hash of package, user, flags and time is masked with 0x7fffffff to clear the
            // sign bit, giving each attempt its own non-negative request code, so
            // FLAG_UPDATE_CURRENT does not rewrite another attempt's PendingIntent.
            int req = (packageName + ":" + userId + ":" + flags + ":"
                    + System.nanoTime()).hashCode() & 0x7fffffff;
            PendingIntent pi = PendingIntent.getBroadcast(ctx, req, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // VERSION_CODE_HIGHEST makes the request match whichever version is installed.
            invokeUninstall(installer,
                    new VersionedPackage(packageName, PackageManager.VERSION_CODE_HIGHEST),
                    flags, pi.getIntentSender(), userId);
            Log.i(TAG, "PackageInstaller.uninstall " + packageName
                    + " keepData=" + ((flags & DELETE_KEEP_DATA) != 0)
                    + " allUsers=" + ((flags & DELETE_ALL_USERS) != 0)
                    + " userId=" + userId);

            // At least 5 s even for a zero or negative timeout: timeoutSec 0 gives 5000 ms, 180
            // gives 180000 ms.
            long deadline = System.currentTimeMillis() + Math.max(5, timeoutSec) * 1000L;
            while (System.currentTimeMillis() < deadline) {
                int status;
                String msg;
                Intent confirm;
                synchronized (lock) {
                    // At least 1 ms because Object.wait(0) would block with no limit, at most
                    // 500 ms so presence is polled between slices; the status check below skips
                    // the wait when a status already arrived between iterations.
                    long wait = Math.max(1, Math.min(500, deadline - System.currentTimeMillis()));
                    if (statusRef.get() == Integer.MIN_VALUE) {
                        lock.wait(wait);
                    }
                    status = statusRef.get();
                    // The confirmation intent is taken with getAndSet(null) so it is started once
                    // per broadcast, and a pending status is reset so the loop goes back to
                    // waiting for the final result after the user answers.
                    confirm = confirmRef.getAndSet(null);
                    msg = msgRef.get();
                    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                        statusRef.set(Integer.MIN_VALUE);
                    }
                }
                // A wait slice ended with no status, so PackageManager is polled directly; a
                // removal is still noticed if no broadcast arrives.
                if (status == Integer.MIN_VALUE) {
                    if (gone(ctx, packageName, userId, purge)) {
                        Log.i(TAG, "uninstall ok (gone while waiting): "
                                + packageName + " userId=" + userId);
                        return true;
                    }
                    continue;
                }
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    Log.w(TAG, "uninstall pending user action for " + packageName);
                    if (confirm != null) {
                        // Starting an activity from a non-activity Context needs
                        // FLAG_ACTIVITY_NEW_TASK.
                        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            ctx.startActivity(confirm);
                        } catch (Exception e) {
                            Log.w(TAG, "confirm uninstall UI failed", e);
                            // A failed confirmation UI ends the attempt with an exception; the
                            // finally block still unregisters the receiver.
                            throw new IllegalStateException(
                                    ctx.getString(R.string.err_uninstall_confirm));
                        }
                    }
                    continue;
                }
                // After STATUS_SUCCESS, PackageManager is polled up to 20 times 150 ms apart,
                // about 3 s; if the package is still visible the attempt returns false instead of
                // throwing, leaving the decision to the caller.
                if (status == PackageInstaller.STATUS_SUCCESS) {
                    // Ждём, пока пакет исчезнет из PackageManager
                    for (int i = 0; i < 20; i++) {
                        if (gone(ctx, packageName, userId, purge)) {
                            return true;
                        }
                        try {
                            Thread.sleep(150);
                        } catch (InterruptedException ie) {
                            // The interrupt flag is restored and polling stops early; the final
                            // gone check below still decides the result.
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                    if (gone(ctx, packageName, userId, purge)) {
                        return true;
                    }
                    Log.w(TAG, "STATUS_SUCCESS but still present: "
                            + packageName + " userId=" + userId);
                    return false;
                }
                // Any other status is an error only while the package is still present; the
                // message prefers EXTRA_STATUS_MESSAGE, otherwise it reads like "uninstall
                // status=1 userId=0".
                if (!gone(ctx, packageName, userId, purge)) {
                    String err = (msg != null && !msg.isEmpty())
                            ? msg : "uninstall status=" + status + " userId=" + userId;
                    throw new IllegalStateException(err);
                } else {
                    Log.i(TAG, "uninstall ok (gone after status=" + status
                            + ") userId=" + userId);
                }
                return true;
            }
            // Таймаут: успех, если пакет уже исчез
            if (gone(ctx, packageName, userId, purge)) {
                return true;
            }
            // Deadline passed with the package still present: the timeout exception is caught by
            // the fallback attempts in uninstallAndWait, except in its first attempt.
            throw new IllegalStateException(
                    ctx.getString(R.string.err_uninstall_timeout, packageName));
        } finally {
            try {
                // Runs on every exit, including exceptions, so each per-call receiver is removed;
                // an error from unregistering is dropped so it cannot replace the method's own
                // result or exception.
                ctx.unregisterReceiver(rx);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Picks an uninstall overload by reflection. With a user id it tries (VersionedPackage, flags,
     * IntentSender, userId). If that overload is missing or fails, non-zero flags go to
     * (VersionedPackage, flags, IntentSender). Otherwise the public two-argument uninstall runs,
     * which carries neither flags nor user, except with DELETE_KEEP_DATA, which throws instead.
     * For example, flags 0 and userId -1 go straight to the last call.
     */
    private static void invokeUninstall(PackageInstaller installer,
            VersionedPackage pkg, int flags, IntentSender sender, int userId)
            throws Exception {
        if (userId >= 0) {
            try {
                Method m = PackageInstaller.class.getMethod("uninstall",
                        new Class<?>[]{ VersionedPackage.class, int.class,
                                IntentSender.class, int.class });
                // Method.invoke wraps an exception from the target in InvocationTargetException,
                // caught by the generic catch below, so a rejected call falls through to the next
                // overload instead of throwing.
                m.invoke(installer, pkg, flags, sender, userId);
                return;
            } catch (NoSuchMethodException ignored) {
                Log.w(TAG, "uninstall(userId) unavailable");
            } catch (Exception e) {
                Log.w(TAG, "uninstall(userId) failed", e);
            }
        }
        if (flags != 0) {
            try {
                Method m = PackageInstaller.class.getMethod("uninstall",
                        new Class<?>[]{ VersionedPackage.class, int.class,
                                IntentSender.class });
                m.invoke(installer, pkg, flags, sender);
                return;
            } catch (NoSuchMethodException ignored) {
                Log.w(TAG, "uninstall(flags) unavailable");
            } catch (Exception e) {
                Log.w(TAG, "uninstall(flags) failed", e);
            }
        }
        // The plain call carries no flags and would delete the data that keepData asks to keep.
        if ((flags & DELETE_KEEP_DATA) != 0) {
            throw new IllegalStateException("uninstall keeping data unavailable");
        }
        installer.uninstall(pkg, sender);
    }

    /**
     * For a user id only that user's copy counts, so an attempt for one user can report success
     * while other users still have the package; callers re-check isInstalledAnyUser for that
     * reason.
     */
    private static boolean gone(Context ctx, String packageName, int userId,
            boolean purge) {
        if (purge) {
            return !isKnownToPm(ctx, packageName);
        }
        if (userId >= 0) {
            return !isInstalledForUser(ctx, packageName, userId);
        }
        return !isInstalledAnyUser(ctx, packageName);
    }

    /**
     * Снимает запись о пакете из PackageManager: сначала для всех
     * пользователей, затем по каждому user-id.
     */
    static boolean purgeRecord(Context ctx, String packageName, long timeoutSec) {
        if (packageName == null || packageName.isEmpty()) {
            return true;
        }
        // Also true when PackageManager holds no record at all, even one visible only through
        // MATCH_UNINSTALLED.
        if (!isKnownToPm(ctx, packageName)) {
            return true;
        }
        Log.i(TAG, "purgeRecord " + packageName
                + ": запись в PackageManager есть, снимаем");
        // The installer of record is changed before any delete attempt; a failure there is only
        // logged and the purge continues.
        claimInstallerOfRecord(ctx, packageName);
        try {
            // purge=true makes the attempt continue while any record remains and count success
            // only once isKnownToPm is false; exceptions are only logged, and presence is
            // re-checked after each attempt.
            tryUninstallSession(ctx, packageName,
                    DELETE_ALL_USERS, timeoutSec, -1, true);
        } catch (Exception e) {
            Log.w(TAG, "purgeRecord DELETE_ALL_USERS: " + e.getMessage());
        }
        if (!isKnownToPm(ctx, packageName)) {
            return true;
        }
        for (int userId : targetUserIds()) {
            try {
                tryUninstallSession(ctx, packageName, 0, timeoutSec, userId, true);
            } catch (Exception e) {
                Log.w(TAG, "purgeRecord u" + userId + ": " + e.getMessage());
            }
            if (!isKnownToPm(ctx, packageName)) {
                return true;
            }
        }
        Log.w(TAG, "purgeRecord: запись осталась: " + packageName);
        // False means a record is still visible after the all-users attempt and every per-user
        // attempt.
        return false;
    }

    /**
     * Переписывает installer of record пакета на себя через
     * setInstallerPackageName.
     */
    private static void claimInstallerOfRecord(Context ctx, String packageName) {
        // Returns early when this app is already recorded; any failure of the lookup or the change
        // is only logged.
        PackageManager pm = ctx.getPackageManager();
        try {
            String recorded = pm.getInstallerPackageName(packageName);
            if (ctx.getPackageName().equals(recorded)) {
                return;
            }
            pm.setInstallerPackageName(packageName, ctx.getPackageName());
            Log.i(TAG, "installer of record " + packageName + ": "
                    + recorded + " -> " + ctx.getPackageName());
        } catch (Exception e) {
            Log.w(TAG, "setInstallerPackageName " + packageName + ": "
                    + e.getMessage());
        }
    }

    /** Пакет виден в PackageManager (в т.ч. после частичного uninstall). */
    static boolean isKnownToPm(Context ctx, String packageName) {
        // Falls back to getPackageInfo with MATCH_UNINSTALLED for the caller's user only after the
        // ordinary installed checks find nothing.
        if (packageName == null || packageName.isEmpty()) {
            return false;
        }
        if (isInstalledAnyUser(ctx, packageName)) {
            return true;
        }
        try {
            ctx.getPackageManager().getPackageInfo(packageName,
                    MATCH_UNINSTALLED);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (Exception e) {
            Log.w(TAG, "isKnownToPm " + packageName + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Same answer as isInstalledAnyUser.
     */
    static boolean isInstalled(Context ctx, String packageName) {
        return isInstalledAnyUser(ctx, packageName);
    }

    /**
     * -1 first queries the caller's user through the public lookup, then each id from
     * targetUserIds through the per-user lookup; the first hit returns true.
     */
    static boolean isInstalledAnyUser(Context ctx, String packageName) {
        if (isInstalledForUser(ctx, packageName, -1)) {
            return true;
        }
        for (int userId : targetUserIds()) {
            if (isInstalledForUser(ctx, packageName, userId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A user id of 0 or more uses getPackageInfoAsUser with flags 0 through reflection; -1 uses
     * the public getPackageInfo. Every failure ends in false rather than an exception.
     */
    static boolean isInstalledForUser(Context ctx, String packageName, int userId) {
        if (packageName == null || packageName.isEmpty()) {
            return false;
        }
        PackageManager pm = ctx.getPackageManager();
        try {
            if (userId >= 0) {
                Method m = PackageManager.class.getMethod(
                        "getPackageInfoAsUser",
                        new Class<?>[]{ String.class, int.class, int.class });
                m.invoke(pm, packageName, 0, userId);
                return true;
            }
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (NoSuchMethodException e) {
            // getPackageInfoAsUser недоступен — проверяем только текущего пользователя или user 0
            if (userId == android.os.Process.myUid() / 100000 || userId == 0) {
                try {
                    pm.getPackageInfo(packageName, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e2) {
                    return false;
                }
            }
            return false;
        } catch (Exception e) {
            // A reflective call wraps NameNotFoundException in InvocationTargetException, so the
            // cause is checked; any other failure is logged and counted as not installed.
            if (e.getCause() instanceof PackageManager.NameNotFoundException) {
                return false;
            }
            Log.w(TAG, "isInstalledForUser " + packageName + " u" + userId
                    + ": " + e.getMessage());
            return false;
        }
    }
}
