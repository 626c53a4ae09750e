/*
 * Decides whether this device holds a PRO license by reading a small JSON file, matching its
 * device id against the hardware serial and checking its token against a SHA-256 digest recomputed
 * from that id (v2) or from a VIN plus the id (v1). It can also write a fresh v2 PRO license or
 * overwrite it with a deliberately failing one when the server's PRO state changes. Every write is
 * confirmed by reading the file back and then calling isLicensed again. Android system properties
 * carry the license path and a copy of the expected token; they are reached through reflection,
 * with a shell setprop call alongside.
 */
package com.telvora.license;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Local PRO device license check.
 *
 * <ul>
 *   <li>v1: token = Base64Std(SHA256("VIN|device_id|GCP-DEVICE-LICENSE-v1"))</li>
 *   <li>v2: token = Base64Std(SHA256("device_id|GCP-DEVICE-LICENSE-v2"))</li>
 * </ul>
 */
public final class GcpDeviceLicense {

    private static final String TAG = "GcpLicense";
    /**
     * Only read through resolvePath, which ignores any value other than DEFAULT_PATH, so this
     * property cannot move the license file.
     */
    public static final String PROP_PATH = "persist.sys.telvora.gcp.license_path";
    /**
     * When non-empty, this property must equal the recomputed token or isLicensed fails even if
     * the file itself is correct.
     */
    public static final String PROP_TOKEN = "persist.sys.telvora.gcp.license_token";
    public static final String DEFAULT_PATH = "/data/misc/telvora/.gcp-device.lic";

    private static final String KEY_SUFFIX_V1 = "GCP-DEVICE-LICENSE-v1";
    private static final String KEY_SUFFIX_V2 = "GCP-DEVICE-LICENSE-v2";
    public static final int FORMAT_VERSION = 2;
    /**
     * Seventeen characters of digits and capital letters, excluding I, O and Q; callers upper-case
     * and trim before matching.
     */
    private static final Pattern VIN = Pattern.compile("^[A-HJ-NPR-Z0-9]{17}$");

    /**
     * Both handles stay null when reflection fails, and getProp and setPropForced then fall back
     * to their default or to the shell.
     */
    private static Method spGet;
    private static Method spSet;

    static {
        // A missing set method is caught on its own, so property reads keep working even when
        // writes cannot be reflected.
        try {
            Class<?> sp = Class.forName("android.os.SystemProperties");
            spGet = sp.getMethod("get", String.class, String.class);
            try {
                spSet = sp.getMethod("set", String.class, String.class);
            } catch (Throwable ignored) {
            }
        } catch (Throwable ignored) {
        }
    }

    private GcpDeviceLicense() {
    }

    /**
     * Returns true only if every check passes; any parse error, I/O failure or other throwable
     * yields false rather than an exception.
     */
    public static boolean isLicensed(Context ctx) {
        try {
            String path = resolvePath();
            // The token property is read before the file, so a stale value left from an earlier
            // write can veto an otherwise valid license.
            String propToken = getProp(PROP_TOKEN, "");
            String json = readUtf8File(path);
            if (json == null || json.isEmpty()) {
                return false;
            }
            JSONObject o = new JSONObject(json);
            // A missing or non-numeric "v" becomes 0 and is rejected; any value of 2 or more is
            // treated as the v2 scheme.
            int version = o.optInt("v", 0);
            if (version < 1) {
                return false;
            }
            String device = o.optString("device", "").trim();
            String tier = o.optString("tier", "").trim();
            String token = o.optString("token", "").trim();
            if (device.isEmpty() || token.isEmpty()) {
                return false;
            }
            if (!"pro".equalsIgnoreCase(tier)) {
                return false;
            }
            String deviceId = resolveDeviceId(ctx);
            // An unresolvable serial (empty id) fails here, so licenses cannot validate on devices
            // without a readable serial.
            if (deviceId.isEmpty() || !device.equals(deviceId)) {
                return false;
            }
            String expect;
            // The v1 branch needs the VIN from the file; for example, a 16-character VIN fails
            // isValidVin and returns false before any hashing.
            if (version >= 2) {
                expect = computeTokenV2(deviceId);
            } else {
                String vin = o.optString("vin", "").trim();
                vin = vin.toUpperCase();
                if (!isValidVin(vin)) {
                    return false;
                }
                expect = computeTokenV1(vin, deviceId);
            }
            if (!token.equals(expect)) {
                return false;
            }
            // An empty property is tolerated, which is why invalidateLocalPro clears it and
            // writeProLicenseTo retries with it cleared.
            if (propToken != null && !propToken.isEmpty() && !propToken.equals(expect)) {
                return false;
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Result of server-driven PRO license ensure/invalidate. */
    public enum SyncResult {
        /**
         * Returned when no change was needed, for example already licensed, or server not PRO and
         * no file present.
         */
        NONE,
        /** PRO license written. */
        ENSURED,
        /** Local PRO license invalidated (server cleared). */
        INVALIDATED,
        /**
         * Covers write or verification failures and any throwable inside syncWithServerPro.
         */
        FAILED
    }

    /**
     * Sync the local license with the server's PRO state.
     * <ul>
     *   <li>{@code serverPro=true} → write PRO license if not licensed</li>
     *   <li>{@code serverPro=false} → overwrite local license to invalid (not PRO) if it is currently PRO</li>
     * </ul>
     */
    public static SyncResult syncWithServerPro(Context ctx, boolean serverPro) {
        try {
            if (serverPro) {
                if (isLicensed(ctx)) {
                    return SyncResult.NONE;
                }
                // The "market" value lands in the JSON "pack" field, which isLicensed never reads.
                if (writeProLicense(ctx, "market")) {
                    return SyncResult.ENSURED;
                }
                return SyncResult.FAILED;
            }
            // Server cleared PRO: never write a license when none is installed.
            if (!licenseFilePresent()) {
                return SyncResult.NONE;
            }
            if (!isLicensed(ctx)) {
                // Already not PRO: do not rewrite.
                return SyncResult.NONE;
            }
            if (invalidateLocalPro(ctx)) {
                return SyncResult.INVALIDATED;
            }
            return SyncResult.FAILED;
        } catch (Throwable t) {
            Log.w(TAG, "syncWithServerPro failed", t);
            return SyncResult.FAILED;
        }
    }

    /** Build a v2 PRO license JSON for {@code device_id}. Returns null if device id unknown. */
    public static String buildProLicenseJson(Context ctx, String pack) {
        try {
            String deviceId = resolveDeviceId(ctx);
            if (deviceId.isEmpty()) {
                return null;
            }
            // An empty token means SHA-256 was unavailable; returning null stops callers from
            // writing an unverifiable file.
            String token = computeTokenV2(deviceId);
            if (token.isEmpty()) {
                return null;
            }
            JSONObject o = new JSONObject();
            o.put("v", FORMAT_VERSION);
            o.put("device", deviceId);
            o.put("tier", "pro");
            o.put("token", token);
            // Issued-at time in whole seconds since the epoch, for example 1700000000123 ms
            // becomes 1700000000.
            o.put("iat", System.currentTimeMillis() / 1000L);
            if (pack != null && !pack.isEmpty()) {
                o.put("pack", pack);
            }
            return o.toString();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Build an explicitly-invalid license (non-PRO tier and broken token). */
    public static String buildInvalidLicenseJson(Context ctx) {
        try {
            String deviceId = resolveDeviceId(ctx);
            if (deviceId.isEmpty()) {
                deviceId = "unknown";
            }
            // Build a token that does not match device, and keep tier non-pro.
            String bad = computeTokenV2(deviceId);
            // A v2 token is 44 Base64 characters ending in "=" for the 32-byte digest, so swapping
            // the last character for "x" always differs from the real token; if hashing failed and
            // returned "", the literal "invalid" is used instead.
            String mangled = bad.length() > 4
                    ? bad.substring(0, bad.length() - 1) + "x"
                    : "invalid";
            JSONObject o = new JSONObject();
            o.put("v", FORMAT_VERSION);
            o.put("device", deviceId);
            // The "free" tier alone already fails isLicensed, so the file is rejected even before
            // the token comparison.
            o.put("tier", "free");
            o.put("token", mangled);
            o.put("iat", System.currentTimeMillis() / 1000L);
            o.put("revoked", true);
            return o.toString();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Convenience: write PRO license directly to canonical path + props. */
    public static boolean writeProLicense(Context ctx, String pack) {
        return writeProLicenseTo(ctx, DEFAULT_PATH, pack);
    }

    public static boolean writeProLicenseTo(Context ctx, String path, String pack) {
        try {
            if (path == null || path.isEmpty()) {
                return false;
            }
            String json = buildProLicenseJson(ctx, pack);
            if (json == null) {
                Log.w(TAG, "writeProLicenseTo: empty deviceId/token");
                return false;
            }
            // The token is read back from the built JSON so the property gets exactly the value
            // that was written to the file.
            String token = new JSONObject(json).optString("token", "");
            if (!writeLicensePayload(ctx, path, json)) {
                Log.w(TAG, "writeProLicense: write failed path=" + path);
                return false;
            }
            // Sets the path property and the token property only after the file content has been
            // verified.
            applyLicenseProps(path, token);
            // If a token property from another write still disagrees, clearing it and setting it
            // again gives the check a second chance before giving up.
            if (!isLicensed(ctx)) {
                // Retry once after clearing the token prop.
                Log.w(TAG, "writeProLicense: isLicensed=false after write, clearing props and retry path="
                        + path);
                setPropForced(PROP_TOKEN, "");
                applyLicenseProps(path, token);
            }
            boolean ok = isLicensed(ctx);
            if (ok) {
                Log.i(TAG, "PRO license written to " + path + " propPath=" + getProp(PROP_PATH, ""));
            } else {
                Log.w(TAG, "writeProLicense: still not licensed after write path=" + path
                        + " propPath=" + getProp(PROP_PATH, "")
                        + " (perms/setprop?)");
            }
            return ok;
        } catch (Throwable t) {
            Log.w(TAG, "writeProLicenseTo failed path=" + path, t);
            return false;
        }
    }

    /** Paths a license may be written to (only the default path). */
    public static String[] writeCandidatePaths() {
        return new String[]{DEFAULT_PATH};
    }

    /** Mark local PRO license invalid. */
    public static boolean invalidateLocalPro(Context ctx) {
        try {
            String json = buildInvalidLicenseJson(ctx);
            if (json == null) {
                return false;
            }
            // Always DEFAULT_PATH in practice, so the invalid payload overwrites the same file
            // that isLicensed reads.
            String path = resolvePath();
            if (!writeLicensePayload(ctx, path, json)) {
                Log.w(TAG, "invalidateLocalPro: write failed path=" + path);
                return false;
            }
            // Clearing the token property removes the property-side veto, leaving the file's
            // "free" tier and bad token as the reason for failure.
            applyLicenseProps(path, "");
            boolean invalid = !isLicensed(ctx);
            if (invalid) {
                Log.i(TAG, "local PRO license invalidated at " + path);
            } else {
                Log.w(TAG, "invalidateLocalPro: still licensed after write");
            }
            return invalid;
        } catch (Throwable t) {
            Log.w(TAG, "invalidateLocalPro failed", t);
            return false;
        }
    }

    public static boolean licenseFilePresent() {
        try {
            File f = new File(resolvePath());
            // An empty file counts as absent, matching isLicensed, which also rejects empty
            // content.
            return f.isFile() && f.length() > 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns DEFAULT_PATH for every input: null, empty, equal to the default, or any other value.
     */
    public static String resolvePath() {
        String p = getProp(PROP_PATH, DEFAULT_PATH);
        if (p == null || p.isEmpty()) {
            return DEFAULT_PATH;
        }
        if (DEFAULT_PATH.equals(p)) {
            return p;
        }
        // Only the default path is accepted.
        return DEFAULT_PATH;
    }

    /** Token generation (v2). */
    public static String computeToken(String deviceId) {
        return computeTokenV2(deviceId);
    }

    public static String computeTokenV2(String deviceId) {
        try {
            // The id is trimmed before hashing; for example " ABC " and "ABC" both hash
            // "ABC|GCP-DEVICE-LICENSE-v2".
            String material = deviceId.trim() + "|" + KEY_SUFFIX_V2;
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(material.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps the 44-character result on one line with no trailing newline, so exact
            // string comparison with the file's token works.
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Throwable ignored) {
            return "";
        }
    }

    public static String computeTokenV1(String vin, String deviceId) {
        try {
            // The VIN is trimmed and upper-cased here too, so a lowercase VIN in a v1 file still
            // produces the same material.
            String material = vin.trim().toUpperCase() + "|" + deviceId.trim() + "|" + KEY_SUFFIX_V1;
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(material.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Throwable ignored) {
            return "";
        }
    }

    public static boolean isValidVin(String vin) {
        // Validation is case-insensitive after upper-casing, but the original string is not
        // changed for the caller.
        return vin != null && VIN.matcher(vin.trim().toUpperCase()).matches();
    }

    public static String resolveVin() {
        String[] vinProps = {
                "sys.ecarx.vin",
                "persist.sys.vin",
                "ro.vendor.vin",
                "persist.vendor.vehicle.vin"
        };
        // The first property holding a valid VIN wins, in listed order; invalid values are
        // skipped, not returned.
        for (String key : vinProps) {
            String v = getProp(key, "");
            if (v != null && isValidVin(v)) {
                return v.trim().toUpperCase();
            }
        }
        // Falls back to the "vin" field of the license file itself, which only v1 licenses are
        // expected to carry.
        try {
            String json = readUtf8File(resolvePath());
            if (json != null && !json.isEmpty()) {
                String v = new JSONObject(json).optString("vin", "").trim().toUpperCase();
                if (isValidVin(v)) {
                    return v;
                }
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    /**
     * Takes the first non-empty source in order: the two serial properties, Build.getSerial(),
     * then Build.SERIAL, the last two skipping "unknown"; the result feeds both the device match
     * and the token.
     */
    public static String resolveDeviceId(Context ctx) {
        String ro = getProp("ro.serialno", "");
        if (ro != null && !ro.isEmpty()) {
            return ro.trim();
        }
        ro = getProp("ro.boot.serialno", "");
        if (ro != null && !ro.isEmpty()) {
            return ro.trim();
        }
        // Build.getSerial() may throw when the caller lacks permission; the throwable is swallowed
        // and the next source is tried.
        try {
            String s = Build.getSerial();
            if (s != null && !s.isEmpty() && !"unknown".equalsIgnoreCase(s)) {
                return s.trim();
            }
        } catch (Throwable ignored) {
        }
        try {
            String s = Build.SERIAL;
            if (s != null && !s.isEmpty() && !"unknown".equalsIgnoreCase(s)) {
                return s.trim();
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    public static String getProp(String key, String def) {
        try {
            if (spGet != null) {
                // The property lookup itself supplies def when the key is unset, and def is also
                // returned when reflection is unavailable or fails.
                return (String) spGet.invoke(null, key, def);
            }
        } catch (Throwable ignored) {
        }
        return def;
    }

    public static void setProp(String key, String value) {
        setPropForced(key, value);
    }

    /**
     * Writes the path first, then the token; a null token is stored as empty, which isLicensed
     * treats as "no constraint".
     */
    private static void applyLicenseProps(String path, String token) {
        setPropForced(PROP_PATH, path);
        setPropForced(PROP_TOKEN, token == null ? "" : token);
    }

    /** Always invoke setprop (clear to empty when requested). */
    private static void setPropForced(String key, String value) {
        if (value == null) {
            value = "";
        }
        try {
            if (spSet != null) {
                spSet.invoke(null, key, value);
            }
        } catch (Throwable t) {
            Log.w(TAG, "SystemProperties.set " + key + " failed", t);
        }
        // The shell setprop runs every time, even after a successful reflective set, so either
        // route alone can apply the value.
        shellExec("setprop " + key + " " + shellSingleQuote(value));
    }

    /**
     * Write license payload to {@code path}: direct write, then delete and retry,
     * then copy from an app-private stage file via shell. Never uses su.
     */
    private static boolean writeLicensePayload(Context ctx, String path, String payload) {
        // Each attempt counts only if a read-back matches the payload exactly, not merely because
        // the write call returned true.
        if (writeUtf8FileDirect(path, payload) && contentEqualsFile(path, payload)) {
            return true;
        }

        File dest = new File(path);
        // If File.delete fails, a shell rm -f is tried, whose outcome is judged only by the next
        // write attempt.
        if (dest.exists() && !dest.delete()) {
            shellExec("rm -f " + shellSingleQuote(path));
        }
        if (writeUtf8FileDirect(path, payload) && contentEqualsFile(path, payload)) {
            return true;
        }

        if (ctx == null) {
            Log.w(TAG, "writeLicensePayload: no Context for app-stage");
            return false;
        }
        // Staging inside the app's own files directory lets the shell copy a file the process can
        // surely write.
        File stageDir = new File(ctx.getFilesDir(), "gcp_lic_stage");
        if (!stageDir.exists() && !stageDir.mkdirs()) {
            Log.w(TAG, "stage mkdirs failed: " + stageDir);
            return false;
        }
        File stage = new File(stageDir, ".gcp-device.lic");
        if (!writeUtf8FileDirect(stage.getAbsolutePath(), payload)) {
            Log.w(TAG, "app-stage write failed: " + stage);
            return false;
        }
        File parentFile = dest.getParentFile();
        String parent = parentFile != null ? parentFile.getAbsolutePath() : "/data/misc/telvora";
        // The commands are joined with &&, so the chain stops at the first failing step and the
        // file is left unchanged from that step on.
        int shellRc = shellExec(
                "mkdir -p " + shellSingleQuote(parent)
                        + " && rm -f " + shellSingleQuote(path)
                        + " && cat " + shellSingleQuote(stage.getAbsolutePath())
                        + " > " + shellSingleQuote(path)
                        + " && chmod 0644 " + shellSingleQuote(path));
        // Only logs; the method still falls through so the stage file is removed and the content
        // check decides the result.
        if (shellRc != 0 || !contentEqualsFile(path, payload)) {
            Log.w(TAG, "shell cat failed (exit=" + shellRc + "), giving up (no su fallback)");
        }
        stage.delete();
        // The final verdict comes from the file content alone, so a nonzero shell exit with
        // correct content still counts as success.
        return contentEqualsFile(path, payload);
    }

    private static boolean contentEqualsFile(String path, String payload) {
        String read = readUtf8File(path);
        // A missing, unreadable or oversized file reads as null and never equals the payload.
        return read != null && read.equals(payload);
    }

    /** @return process exit code, -1 on failure. */
    private static int shellExec(String command) {
        Process p = null;
        try {
            // Running through sh -c lets one string carry the &&-chained commands and the
            // redirection used by writeLicensePayload.
            String[] argv = new String[]{"sh", "-c", command};
            p = Runtime.getRuntime().exec(argv);
            // Blocks until the command ends; output streams are not drained, and the process is
            // destroyed in finally whatever happens.
            int rc = p.waitFor();
            if (rc != 0) {
                Log.w(TAG, "shell exit=" + rc + " cmd=" + command);
            }
            return rc;
        } catch (Throwable t) {
            Log.w(TAG, "shellExec failed: " + command, t);
            return -1;
        } finally {
            if (p != null) {
                try {
                    p.destroy();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    private static String shellSingleQuote(String s) {
        if (s == null) {
            s = "";
        }
        // Each embedded quote ends the quoted run, adds an escaped quote and reopens it; for
        // example it's becomes 'it'\''s'.
        return "'" + s.replace("'", "'\\''") + "'";
    }

    static String readUtf8File(String path) {
        File f = new File(path);
        if (!f.isFile() || !f.canRead()) {
            return null;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(512);
            byte[] buf = new byte[512];
            int n;
            // Reads 512-byte chunks until end of stream; a zero-length read is skipped rather than
            // treated as the end.
            while ((n = fis.read(buf)) >= 0) {
                if (n == 0) {
                    continue;
                }
                bos.write(buf, 0, n);
                // Files over 8192 bytes yield null; because the check runs after each chunk,
                // exactly 8192 bytes are still accepted.
                if (bos.size() > 8192) {
                    return null;
                }
            }
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } catch (Throwable ignored) {
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    static boolean writeUtf8File(String path, String content) {
        return writeUtf8FileDirect(path, content);
    }

    private static boolean writeUtf8FileDirect(String path, String content) {
        FileOutputStream fos = null;
        try {
            File f = new File(path);
            File parent = f.getParentFile();
            // A failed mkdirs is only logged; opening the stream then throws, and the method
            // returns false.
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                Log.w(TAG, "mkdirs failed: " + parent);
            }
            fos = new FileOutputStream(f);
            fos.write(content.getBytes(StandardCharsets.UTF_8));
            fos.flush();
            try {
                fos.getFD().sync();
            } catch (Throwable ignored) {
            }
            try {
                // The file is made readable by all users but writable only by its owner; failures
                // here do not change the return value.
                f.setReadable(true, false);
                f.setWritable(true, true);
            } catch (Throwable ignored) {
            }
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "writeUtf8FileDirect " + path, t);
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
