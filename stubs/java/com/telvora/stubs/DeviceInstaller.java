/*
 * STAND-IN for the device's package installer under Robolectric, whose own PackageInstaller
 * shadow drops what a session writes and never completes a commit or an uninstall. Here a commit
 * completes as a device would: the written APK's package (name and version read with aapt) becomes
 * installed and STATUS_SUCCESS goes to the session's receiver, or, when the APK's signer differs
 * from the installed package's, the commit fails with the device's UPDATE_INCOMPATIBLE message.
 * With askToConfirm set, a commit first reports that the user must confirm, with the confirmation
 * screen's intent, and installs once confirm() is called, as the user's tap on Install. An
 * uninstall request removes the package and reports success; with deleteFlagsRefused set, the
 * uninstall call that takes delete flags is refused, as on a device that withholds it. Registered
 * in robolectric.properties.
 */
package com.telvora.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.VersionedPackage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

@Implements(PackageInstaller.class)
public class DeviceInstaller extends ShadowPackageInstaller {
    /** Signer of each package installed through the stand-in: "" for an unsigned APK. */
    private static final Map<String, String> SIGNERS = new HashMap<>();
    private static final int DELETE_KEEP_DATA = 1;
    public static boolean askToConfirm;
    public static boolean deleteFlagsRefused;
    private static Session waiting;
    private static IntentSender waitingSender;

    /** Records the signer a package is installed with, as a device keeps it. */
    public static void setSigner(String packageName, String signer) {
        SIGNERS.put(packageName, signer);
    }

    /** The user's tap on Install in the confirmation screen of the session waiting for it. */
    public static void confirm() {
        waiting.install(waitingSender);
    }

    @Implementation
    protected void uninstall(VersionedPackage pkg, int flags, IntentSender sender) {
        if (deleteFlagsRefused) throw new SecurityException("uninstall with flags refused");
        remove(pkg.getPackageName(), (flags & DELETE_KEEP_DATA) != 0, sender);
    }

    @Implementation
    protected void uninstall(VersionedPackage pkg, IntentSender sender) {
        remove(pkg.getPackageName(), false, sender);
    }

    @Implementation
    protected void uninstall(String packageName, IntentSender sender) {
        remove(packageName, false, sender);
    }

    /** With its data kept, the package stays known to the package manager as uninstalled. */
    private static void remove(String packageName, boolean keepData, IntentSender sender) {
        Context ctx = RuntimeEnvironment.getApplication();
        if (keepData) {
            shadowOf(ctx.getPackageManager()).deletePackage(packageName);
        } else {
            shadowOf(ctx.getPackageManager()).removePackage(packageName);
        }
        SIGNERS.remove(packageName);
        report(sender, PackageInstaller.STATUS_SUCCESS, "DELETE_SUCCEEDED");
    }

    static void report(IntentSender sender, int status, String message) {
        send(sender, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message));
    }

    private static void send(IntentSender sender, Intent result) {
        try {
            sender.sendIntent(RuntimeEnvironment.getApplication(), 0, result, null, null);
        } catch (IntentSender.SendIntentException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The device side of an install session: the APK is written to a file and installed on commit. */
    @Implements(PackageInstaller.Session.class)
    public static class Session extends ShadowPackageInstaller.ShadowSession {
        private File apk;

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) throws java.io.IOException {
            apk = File.createTempFile("session", ".apk");
            return new FileOutputStream(apk);
        }

        @Implementation
        @Override
        protected void fsync(OutputStream out) {
        }

        @Implementation
        @Override
        protected void commit(IntentSender sender) {
            if (askToConfirm) {
                waiting = this;
                waitingSender = sender;
                send(sender, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                        .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL")));
                return;
            }
            install(sender);
        }

        private void install(IntentSender sender) {
            try {
                String[] badging = MarketServer.badging(apk);
                String pkg = badging[0];
                String signer = signer(apk);
                PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
                boolean installed = isInstalled(pm, pkg);
                String old = SIGNERS.containsKey(pkg) ? SIGNERS.get(pkg) : "";
                if (installed && !old.equals(signer)) {
                    report(sender, PackageInstaller.STATUS_FAILURE_CONFLICT, "INSTALL_FAILED_UPDATE_INCOMPATIBLE: Package "
                            + pkg + " signatures do not match previously installed version; ignoring!");
                    return;
                }
                PackageInfo info = new PackageInfo();
                info.packageName = pkg;
                info.versionCode = Integer.parseInt(badging[1]);
                info.versionName = badging[2];
                info.applicationInfo = new ApplicationInfo();
                info.applicationInfo.packageName = pkg;
                info.applicationInfo.sourceDir = "/data/app/" + pkg + "/base.apk";
                info.applicationInfo.name = pkg;
                shadowOf(pm).installPackage(info);
                SIGNERS.put(pkg, signer);
                report(sender, PackageInstaller.STATUS_SUCCESS, "INSTALL_SUCCEEDED");
            } catch (Exception e) {
                report(sender, PackageInstaller.STATUS_FAILURE_INVALID, "INSTALL_PARSE_FAILED_NOT_APK: " + e.getMessage());
            }
        }

        private static boolean isInstalled(PackageManager pm, String pkg) {
            try {
                pm.getPackageInfo(pkg, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        /** SHA-256 of the APK's signature block (META-INF/*.RSA, .DSA, .EC), "" when unsigned. */
        static String signer(File apk) throws Exception {
            try (ZipFile zip = new ZipFile(apk)) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry e = entries.nextElement();
                    if (e.getName().matches("META-INF/[^/]+\\.(RSA|DSA|EC)")) {
                        byte[] digest = MessageDigest.getInstance("SHA-256").digest(zip.getInputStream(e).readAllBytes());
                        StringBuilder hex = new StringBuilder();
                        for (byte b : digest) hex.append(String.format("%02x", b));
                        return hex.toString();
                    }
                }
            }
            return "";
        }
    }
}
