/*
 * Enables every check once on a Robolectric activity shaped by the system properties, then runs
 * them. It prints the signature and installer, every message logged under the "Unity" tag and the
 * licence server's response. Properties left empty keep Robolectric's defaults.
 */
package com.aldavex.utils;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.aldavex.utils.security.SecurityManager;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Does what the game's C# side does, on a Robolectric device set from properties:
 * -Dcert=HEX (the app's signing certificate), -Dinstaller=PACKAGE, -Dapps=A,B (installed packages),
 * -Dsignature=BASE64 (the signature to expect, by default the app's own) and -Dkey=BASE64 (the
 * licence public key).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    @Test
    public void Run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // SecurityManager calls take no activity, so this must be set before the first one.
        UnityPlayer.currentActivity = activity;
        PackageManager packageManager = activity.getPackageManager();

        String cert = System.getProperty("cert", "");
        if (!cert.isEmpty()) {
            // Replaces the signatures on the app's own package entry; Signature parses the hex,
            // and GetSignature then digests these bytes.
            shadowOf(packageManager).getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[] {new Signature(cert)};
        }
        String installer = System.getProperty("installer", "");
        if (!installer.isEmpty()) {
            packageManager.setInstallerPackageName(activity.getPackageName(), installer);
        }
        // Splitting an empty property gives one empty string, which the isEmpty test skips.
        for (String app : System.getProperty("apps", "").split(",")) {
            if (!app.isEmpty()) {
                PackageInfo packageInfo = new PackageInfo();
                packageInfo.packageName = app;
                shadowOf(packageManager).installPackage(packageInfo);
            }
        }

        System.out.println("GetSignature: " + SecurityManager.GetSignature());
        System.out.println("GetInstallerId: " + SecurityManager.GetInstallerId());

        // By default the expected value is the app's own digest, so the signature check passes
        // unless -Dsignature is given.
        SecurityManager.EnableSigningCertificateCheck(System.getProperty("signature", SecurityManager.GetSignature()));
        SecurityManager.EnableInstallIdCheck();
        SecurityManager.EnableDebugCheck();
        SecurityManager.EnableEmulatorCheck(true);
        SecurityManager.EnableUnauthorizedAppsCheck();
        // Without -Dkey the key is empty and fails to decode in the licensing stub, which gives an
        // application error.
        SecurityManager.EnableGooglePlayLicenseCheck(System.getProperty("key", ""));
        SecurityManager.StartCheckLicense();

        // Reads the messages in the order they were sent, after StartCheckLicense has returned.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("Unity got: " + item.msg);
        }
        System.out.println("GetLicenseServerResponse: " + SecurityManager.GetLicenseServerResponse());
    }
}
