/*
 * Drives SecurityManager through its Unity-facing calls on a Robolectric activity and compares the
 * ordered ORS()/ORF(id)/ORE(code) messages logged under "Unity". Each test enables checks and
 * calls StartCheckLicense. The tests show that an Enable call arms a check for one run only, so
 * checks are enabled again before each run. The licence tests rely on the stub LicenseChecker,
 * which always refuses. It asks for a retry when the Play Store package is absent.
 */
package com.aldavex.utils.security;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

/**
 * Calls SecurityManager as Unity does and reads what reached the Unity stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityManagerTest
{
    /** Base64 of the SHA-256 digest of the certificate bytes CA FE. */
    private static final String CafeSignature = "AzRvDnmQ3iQjo7ylM1v5LNwL0UvvIga4fGPxih6ZbFI=";

    private Activity _Activity;
    private PackageManager _PackageManager;

    @Before
    public void SetUp() {
        _Activity = Robolectric.buildActivity(Activity.class).setup().get();
        _PackageManager = _Activity.getPackageManager();
        // Must be set before any SecurityManager call, which reads no activity argument.
        UnityPlayer.currentActivity = _Activity;
        // Cleared so that SentToUnity sees only this test's messages.
        ShadowLog.clear();
    }

    private static List<String> SentToUnity() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * A bare PackageInfo is enough for getPackageInfo to find the package, which is all the
     * installed-package probes need.
     */
    private void Install(String packageName) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        shadowOf(_PackageManager).installPackage(packageInfo);
    }

    /**
     * A fresh, well-formed RSA key passes the stub's key parsing, so the outcome depends only on
     * whether the Play Store package is installed.
     */
    private static String NewPublicKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
    }

    @Test
    public void SignatureCheckComparesTheAppsCertificateDigest() {
        // "cafe" parses to the two bytes CA FE, whose digest is CafeSignature.
        shadowOf(_PackageManager).getInternalMutablePackageInfo(_Activity.getPackageName()).signatures = new Signature[] {new Signature("cafe")};
        assertEquals(CafeSignature, SecurityManager.GetSignature());

        SecurityManager.EnableSigningCertificateCheck(CafeSignature);
        SecurityManager.StartCheckLicense();
        // Any other expected value fails with error 1.
        SecurityManager.EnableSigningCertificateCheck("AAAA");
        SecurityManager.StartCheckLicense();

        assertEquals(List.of("[SUProxy].ORS()", "[SUProxy].ORF(1)"), SentToUnity());
    }

    @Test
    public void InstallerCheckPassesOnlyForAStore() {
        // No installer is recorded yet, so this first run fails with error 2; after the Play Store
        // name is set, the next run passes.
        SecurityManager.EnableInstallIdCheck();
        SecurityManager.StartCheckLicense();
        _PackageManager.setInstallerPackageName(_Activity.getPackageName(), "com.android.vending");
        assertEquals("com.android.vending", SecurityManager.GetInstallerId());
        SecurityManager.EnableInstallIdCheck();
        SecurityManager.StartCheckLicense();

        assertEquals(List.of("[SUProxy].ORF(2)", "[SUProxy].ORS()"), SentToUnity());
    }

    @Test
    public void DebugCheckFailsForADebuggableApp() {
        SecurityManager.EnableDebugCheck();
        SecurityManager.StartCheckLicense();
        // VerifyDebug reads this same ApplicationInfo, so setting the flag here makes the second
        // run fail with error 3.
        _Activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        SecurityManager.EnableDebugCheck();
        SecurityManager.StartCheckLicense();

        assertEquals(List.of("[SUProxy].ORS()", "[SUProxy].ORF(3)"), SentToUnity());
    }

    @Test
    public void EmulatorCheckKnowsEmulatorHardwareOnlyWhenDeep() {
        // "ranchu" is known only to the deep check: shallow passes, deep fails; a "generic"
        // fingerprint then fails even the shallow check.
        ShadowBuild.setHardware("ranchu");
        SecurityManager.EnableEmulatorCheck(false);
        SecurityManager.StartCheckLicense();
        SecurityManager.EnableEmulatorCheck(true);
        SecurityManager.StartCheckLicense();
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1.201013.001/6903271:user/release-keys");
        SecurityManager.EnableEmulatorCheck(false);
        SecurityManager.StartCheckLicense();

        assertEquals(List.of("[SUProxy].ORS()", "[SUProxy].ORF(4)", "[SUProxy].ORF(4)"), SentToUnity());
    }

    @Test
    public void UnauthorizedAppsCheckFailsWhenAPatcherIsInstalled() {
        SecurityManager.EnableUnauthorizedAppsCheck();
        SecurityManager.StartCheckLicense();
        // One of Freedom's packages, which is enough to fail with error 5.
        Install("madkite.freedom");
        SecurityManager.EnableUnauthorizedAppsCheck();
        SecurityManager.StartCheckLicense();

        assertEquals(List.of("[SUProxy].ORS()", "[SUProxy].ORF(5)"), SentToUnity());
    }

    @Test
    public void FirstFailureStopsTheChainAndDisarmsTheRest() {
        // Both armed checks would fail, yet only ORF(1) is sent; the second run, with nothing
        // armed, reports success.
        Install("madkite.freedom");
        SecurityManager.EnableSigningCertificateCheck("AAAA");
        SecurityManager.EnableUnauthorizedAppsCheck();
        SecurityManager.StartCheckLicense();
        SecurityManager.StartCheckLicense();

        assertEquals(List.of("[SUProxy].ORF(1)", "[SUProxy].ORS()"), SentToUnity());
    }

    @Test
    public void LicenseServerRefusesTheApp() throws Exception {
        // With the Play Store package present, the stub gets past the retry to its refusal. The
        // pipe-split response then has code 1 first and the package name third.
        Install("com.android.vending");
        SecurityManager.EnableGooglePlayLicenseCheck(NewPublicKey());
        SecurityManager.StartCheckLicense();

        assertEquals(List.of("[SUProxy].ORF(6)"), SentToUnity());
        String[] response = SecurityManager.GetLicenseServerResponse().split("\\|");
        assertEquals("1", response[0]);
        assertEquals(_Activity.getPackageName(), response[2]);
    }

    @Test
    public void LicenseCheckWithoutPlayStoreGivesUpAfterThreeAttempts() throws Exception {
        // No Play Store package, so every attempt gets RETRY; three attempts are logged before
        // error 7, and no response data exists, which gives "".
        SecurityManager.EnableGooglePlayLicenseCheck(NewPublicKey());
        SecurityManager.StartCheckLicense();

        assertEquals(List.of("[SUProxy].ORF(7)"), SentToUnity());
        long attempts = ShadowLog.getLogsForTag("SecurityManager").stream().filter(item -> item.msg.startsWith("VerifyGooglePlayLicense")).count();
        assertEquals(3, attempts);
        assertEquals("", SecurityManager.GetLicenseServerResponse());
    }

    @Test
    public void LicenseCheckWithABadKeyIsAnApplicationError() {
        Install("com.android.vending");
        // The key does not decode, so the stub calls applicationError(5) and Unity gets ORE(5).
        SecurityManager.EnableGooglePlayLicenseCheck("not a key");
        SecurityManager.StartCheckLicense();

        assertEquals(List.of("[SUProxy].ORE(5)"), SentToUnity());
    }

    @Test
    public void NoLicenseServerResponseBeforeAnyLicenseCheck() throws Exception {
        // The checker is static and earlier tests may have left one set; clearing it shows that no
        // checker gives "".
        java.lang.reflect.Field licenseChecker = SecurityChecker.class.getDeclaredField("_LicenseChecker");
        licenseChecker.setAccessible(true);
        licenseChecker.set(null, null);

        assertEquals("", SecurityManager.GetLicenseServerResponse());
    }
}
