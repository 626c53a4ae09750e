/*
 * Streams an APK into a PackageInstaller full-install session and commits it, in one of two ways.
 * The two install overloads funnel into installStream, return the session id at once, and let
 * InstallReceiver get the result. installAndWait instead commits to a one-off broadcast action and
 * blocks on a latch until the status arrives. Every session first passes through allowDowngrade,
 * which tries three reflective routes to permit installing a lower version. A failure after the
 * session opens abandons it, and the session is always closed before the method returns.
 */
package com.telvora.market;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Стандартная установка APK через PackageInstaller.
 */
final class ApkInstaller {
  /**
   * Action of the result broadcast sent to InstallReceiver; installAndWait appends a suffix to it
   * so each wait listens on its own action.
   */
  static final String ACTION_INSTALL_RESULT = "com.telvora.market.INSTALL_RESULT";
  private static final String TAG = "CpMarket";
  /**
   * Bit ORed into the session's install flags when setAllowDowngrade cannot be called.
   */
  private static final int INSTALL_ALLOW_DOWNGRADE = 128;

  private ApkInstaller() {}

  static int install(Context ctx, Uri apkUri) throws Exception {
    InputStream in = null;
    try {
      in = ctx.getContentResolver().openInputStream(apkUri);
      if (in == null && "file".equalsIgnoreCase(apkUri.getScheme()) && apkUri.getPath() != null) {
        in = new FileInputStream(apkUri.getPath());
      }
      if (in == null) throw new IllegalStateException("no stream");
      // Length -1 tells installStream the size is unknown, so openWrite gets -1 instead of a byte
      // count.
      return installStream(ctx, in, -1);
    } finally {
      if (in != null) try { in.close(); } catch (Exception ignored) {}
    }
  }

  static int install(Context ctx, File apk) throws Exception {
    if (apk == null || !apk.isFile()) throw new IllegalArgumentException("APK не найден");
    InputStream in = new FileInputStream(apk);
    try {
      return installStream(ctx, in, apk.length());
    } finally {
      in.close();
    }
  }

  /** Устанавливает APK и ждёт системный статус установки. */
  static boolean installAndWait(Context ctx, File apk, long timeoutSec) throws Exception {
    final CountDownLatch latch = new CountDownLatch(1);
    final AtomicReference<Integer> status = new AtomicReference<>();
    final AtomicReference<String> msg = new AtomicReference<>();
    // The nanoTime suffix makes the action unique per call, so a status broadcast meant for an
    // earlier or concurrent wait cannot release this latch.
    final String action = ACTION_INSTALL_RESULT + ".WAIT." + System.nanoTime();
    BroadcastReceiver rx = new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        // Integer.MIN_VALUE marks a broadcast without a status extra; it matches neither success
        // nor pending, so it is reported as a failure reading "status=" plus that number.
        int st = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, Integer.MIN_VALUE);
        // Pending user action starts the system's confirmation screen and keeps waiting: the final
        // status arrives on the same action once the user has answered.
        Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (st == PackageInstaller.STATUS_PENDING_USER_ACTION && confirm != null) {
          try {
            ctx.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
          } catch (Exception e) {
            Log.w(TAG, "confirm UI failed", e);
          }
        }
        status.set(st);
        msg.set(intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        latch.countDown();
      }
    };
    IntentFilter filter = new IntentFilter(action);
    // The receiver is registered before the session exists, so the status cannot arrive before
    // anyone listens; the outer finally unregisters it even on timeout or error.
    ctx.registerReceiver(rx, filter);
    try {
      // Holding InstallGate.LOCK through commit and the wait means only one thread at a time runs
      // this section among code synchronizing on that lock.
      synchronized (InstallGate.LOCK) {
        PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
            new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        allowDowngrade(params);
        int sessionId = installer.createSession(params);
        PackageInstaller.Session session = installer.openSession(sessionId);
        try {
          try (InputStream in = new FileInputStream(apk)) {
            try (OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
              byte[] buf = new byte[65536];
              int n;
              while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
              session.fsync(out);
            }
          }
          Intent cb = new Intent(action);
          // setPackage limits the callback to this app, which is where the dynamically registered
          // receiver lives.
          cb.setPackage(ctx.getPackageName());
          // Using sessionId as the request code keeps PendingIntents of different sessions
          // distinct.
          PendingIntent pi = PendingIntent.getBroadcast(ctx, sessionId, cb,
              PendingIntent.FLAG_UPDATE_CURRENT);
          session.commit(pi.getIntentSender());
          Log.i(TAG, "session " + sessionId + " committed (wait) for " + apk.getName());
        } catch (Exception e) {
          try { session.abandon(); } catch (Exception ignored) {}
          throw e;
        } finally {
          try { session.close(); } catch (Exception ignored) {}
        }
        // A timeout throws even though the commit already went through; the receiver is then
        // unregistered, so a late status is never seen.
        if (!latch.await(timeoutSec, TimeUnit.SECONDS)) {
          throw new IllegalStateException(ctx.getString(R.string.err_install_timeout));
        }
        Integer st = status.get();
        if (st != null && st == PackageInstaller.STATUS_SUCCESS) return true;
        // Any status other than success or pending user action is a failure. A message that reads
        // as a signature conflict becomes SignatureConflictException, with the package taken from
        // the APK, else from the message, else empty.
        if (st == null || st != PackageInstaller.STATUS_PENDING_USER_ACTION) {
          String m = msg.get();
          if (m == null || m.isEmpty()) m = "status=" + st;
          if (InstallConflictHelper.isSignatureConflict(m)) {
            String pkg = InstallConflictHelper.packageFromApk(ctx, apk);
            if (pkg == null) pkg = InstallConflictHelper.packageFromMessage(m);
            throw new SignatureConflictException(pkg != null ? pkg : "", m);
          }
          throw new IllegalStateException(m);
        }
        // Pending user action is left only when the confirmation screen could not be shown.
        Log.w(TAG, "install pending user action");
        return false;
      }
    } finally {
      try { ctx.unregisterReceiver(rx); } catch (Exception ignored) {}
    }
  }

  private static int installStream(Context ctx, InputStream in, long length) throws Exception {
    PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();
    PackageInstaller.SessionParams params =
        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    allowDowngrade(params);
    int sessionId = installer.createSession(params);
    PackageInstaller.Session session = installer.openSession(sessionId);
    try {
      // A non-positive length is passed as -1 so the session accepts a stream of unknown size.
      try (OutputStream out = session.openWrite("base.apk", 0, length > 0 ? length : -1)) {
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        // fsync pushes the written bytes to storage before the stream closes and commit seals the
        // session.
        session.fsync(out);
      }
      // An explicit component intent routes this session's result to InstallReceiver rather than
      // to a dynamic receiver.
      Intent cb = new Intent(ctx, InstallReceiver.class);
      cb.setAction(ACTION_INSTALL_RESULT);
      PendingIntent pi = PendingIntent.getBroadcast(ctx, sessionId, cb,
          PendingIntent.FLAG_UPDATE_CURRENT);
      session.commit(pi.getIntentSender());
      Log.i(TAG, "session " + sessionId + " committed");
    } catch (Exception e) {
      try { session.abandon(); } catch (Exception ignored) {}
      throw e;
    } finally {
      try { session.close(); } catch (Exception ignored) {}
    }
    // The id comes back after close; the outcome only arrives later through InstallReceiver.
    return sessionId;
  }

  /**
   * Tries the public setter, then the flags getter/setter pair, then the private installFlags
   * field, and stops at the first that succeeds. If all three fail, it only logs a warning, and
   * the session goes ahead without downgrade permission.
   */
  private static void allowDowngrade(PackageInstaller.SessionParams params) {
    try {
      Method m = params.getClass().getMethod("setAllowDowngrade", boolean.class);
      m.invoke(params, true);
      Log.i(TAG, "setAllowDowngrade(true)");
      return;
    } catch (Throwable ignored) {}
    try {
      Method getF = params.getClass().getMethod("getInstallFlags");
      Method setF = params.getClass().getMethod("setInstallFlags", int.class);
      int flags = (Integer) getF.invoke(params);
      setF.invoke(params, flags | INSTALL_ALLOW_DOWNGRADE);
      Log.i(TAG, "installFlags |= INSTALL_ALLOW_DOWNGRADE");
      return;
    } catch (Throwable ignored) {}
    try {
      Field f = params.getClass().getDeclaredField("installFlags");
      f.setAccessible(true);
      int flags = f.getInt(params);
      f.setInt(params, flags | INSTALL_ALLOW_DOWNGRADE);
      Log.i(TAG, "installFlags field |= DOWNGRADE");
    } catch (Throwable e) {
      Log.w(TAG, "allowDowngrade unavailable", e);
    }
  }
}
