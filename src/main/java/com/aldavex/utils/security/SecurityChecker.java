/*
 * Runs separate anti-tamper checks on the running Android app. They compare the signing
 * certificate digest, compare the installer package against a list of stores, look for a
 * debuggable build or attached debugger, look for emulator clues in Build fields and files, probe
 * for listed patcher packages, and run a Google Play licence check. Each Verify method reads the
 * device through the Activity it is given and returns true on a pass. The licence check is the
 * only one that keeps state and the only one that does not return a result. It stores its
 * LicenseChecker in a static field and reports through SecurityManager's notify methods from a
 * callback.
 */
package com.aldavex.utils.security;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.util.Base64;

import com.aldavex.utils.security.enums.InstallerId;
import com.aldavex.utils.security.enums.PirateApp;
import com.aldavex.utils.security.enums.SecurityCheckError;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;

/**
 * The checks behind SecurityManager. Each Verify* method returns true when the check passes.
 */
public class SecurityChecker
{
    /**
     * Probed only by the deep emulator check; any one path that exists marks the device as an
     * emulator.
     */
    private static final String[] _EmulatorFiles = {
            "/dev/socket/qemud",
            "/dev/qemu_pipe",
            "/system/lib/libc_malloc_debug_qemu.so",
            "/sys/qemu_trace",
            "/system/bin/qemu-props"
    };

    /**
     * Replaced by each VerifyGooglePlayLicense call and null before the first one, so
     * GetLicenseChecker can return null; it stays set afterwards so the server's response can
     * still be read.
     */
    private static LicenseChecker _LicenseChecker;

    /**
     * Base64 of the SHA-256 digest of the app's first signing certificate, or null.
     */
    public static String GetCurrentSignature(Activity activity) {
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            // Only the first signer is digested, so an app signed by several certificates is
            // compared on that one alone; no signatures at all give null.
            if (packageInfo.signatures == null || packageInfo.signatures.length == 0) {
                return null;
            }
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(packageInfo.signatures[0].toByteArray());

            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure, such as a missing package or digest algorithm, is logged and yields
            // null, which VerifySigningCertificate counts as a failed check.
            SecurityManager.LogError("GetCurrentSignature: " + e);
        }

        return null;
    }

    public static String GetInstallerId(Activity activity) {
        // Null when no installer was recorded, as on the tests' default device; VerifyInstallerId
        // then matches no store and fails.
        return activity.getPackageManager().getInstallerPackageName(activity.getPackageName());
    }

    public static LicenseChecker GetLicenseChecker() {
        return _LicenseChecker;
    }

    public static boolean VerifySigningCertificate(Activity activity, String signature) {
        String currentSignature = GetCurrentSignature(activity);
        // A null digest always fails, even when the expected signature is null too.
        return currentSignature != null && currentSignature.equals(signature);
    }

    public static boolean VerifyInstallerId(Activity activity, ArrayList<InstallerId> installerIds) {
        String installerId = GetInstallerId(activity);
        // A null installer id or an empty list always fails; a match on any one entry passes.
        for (InstallerId id : installerIds) {
            if (id.GetId().equals(installerId)) {
                return true;
            }
        }

        return false;
    }

    public static boolean VerifyDebug(Activity activity) {
        // Either a debuggable build flag or a debugger attached right now fails the check.
        boolean debuggable = (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        return !debuggable && !Debug.isDebuggerConnected();
    }

    /**
     * The deep check adds the emulators' hardware names and the files that only emulators have.
     */
    public static boolean VerifyEmulator(boolean deepCheck) {
        // Any one clue marks an emulator; for example a fingerprint beginning
        // "generic/sdk_gphone_x86" fails the tests' shallow check.
        boolean emulator = Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT)
                || "sdk".equals(Build.PRODUCT);

        if (deepCheck) {
            emulator = emulator
                    || "goldfish".equals(Build.HARDWARE)
                    || "ranchu".equals(Build.HARDWARE)
                    || "vbox86".equals(Build.HARDWARE);
            // Because of ||, no further file is probed once an earlier clue has matched.
            for (String path : _EmulatorFiles) {
                emulator = emulator || new File(path).exists();
            }
        }

        return !emulator;
    }

    /**
     * False when a package of an unauthorized app is installed.
     */
    public static boolean VerifyUnauthorizedApps(Activity activity) {
        ArrayList<PirateApp> pirateApps = new ArrayList<PirateApp>();
        pirateApps.add(new PirateApp("Lucky Patcher", new String[] {"com.chelpus.lackypatch", "com.dimonvideo.luckypatcher", "com.forpda.lp", "com.android.vending.billing.InAppBillingService.LUCK"}));
        pirateApps.add(new PirateApp("Freedom", new String[] {"cc.madkite.freedom", "madkite.freedom"}));
        pirateApps.add(new PirateApp("Uret Patcher", new String[] {"uret.jasi2169.patcher", "zone.jasi2169.uretpatcher"}));
        pirateApps.add(new PirateApp("CreeHack", new String[] {"org.creeplays.hack"}));

        PackageManager packageManager = activity.getPackageManager();
        for (PirateApp pirateApp : pirateApps) {
            if (!pirateApp.IsUnauthorized()) {
                continue;
            }
            for (String pack : pirateApp.GetPack()) {
                try {
                    // getPackageInfo returns only for an installed package and throws
                    // NameNotFoundException otherwise, so reaching the log line means the package
                    // is present; the first package found ends the scan.
                    packageManager.getPackageInfo(pack, 0);
                    SecurityManager.LogError("VerifyUnauthorizedApps: " + pirateApp.GetName() + " (" + pack + ") is installed");
                    return false;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not installed.
                }
            }
        }

        return true;
    }

    /**
     * The outcome reaches SecurityManager through the callback.
     */
    public static void VerifyGooglePlayLicense(Activity activity, String publicKey) {
        _LicenseChecker = new LicenseChecker(activity, publicKey);
        _LicenseChecker.checkAccess(new LicenseCheckerCallback() {
            public void allow(int reason) {
                SecurityManager.NotifyOnSuccess();
            }

            public void dontAllow(int reason) {
                // RETRY is handed back to SecurityManager instead of being reported as a failure;
                // the tests show three attempts before error 7 reaches Unity.
                if (reason == Policy.RETRY) {
                    SecurityManager.RetryGooglePlayLicenseCheck();
                } else {
                    SecurityManager.NotifyOnFailed(SecurityCheckError.LICENSE_NOT_VALID);
                }
            }

            public void applicationError(int errorCode) {
                // The error code is passed through unchanged, so an invalid key (5) reaches Unity
                // as ORE(5) in the tests.
                SecurityManager.NotifyOnError(errorCode);
            }
        });
    }
}
