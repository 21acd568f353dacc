/*
 * Runs a chain of optional integrity checks for a Unity Android app and reports one outcome back
 * to Unity. Callers switch checks on through the Enable methods, which set static flags and
 * parameters, then call StartCheckLicense. VerifyStep walks the enabled checks in a fixed order
 * through SecurityChecker and stops at the first failure. The license check comes last and hands
 * control off instead of finishing. Every Notify method clears all flags before sending, so a new
 * run needs its checks enabled again.
 */
package com.aldavex.utils.security;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerResponseData;
import com.aldavex.utils.security.enums.InstallerId;
import com.aldavex.utils.security.enums.SecurityCheckError;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class SecurityManager
{
    /**
     * All state is static and shared by every caller; a true Verify flag means that check is still
     * pending in the current run.
     */
    private static String _PublicKey;
    private static String _Signature;
    private static ArrayList<InstallerId> _InstallerIds;
    private static boolean _VerifyUnauthorizedApps;
    private static boolean _VerifySigningCertificate;
    private static boolean _VerifyInstallerId;
    private static boolean _VerifyDebug;
    private static boolean _VerifyEmulator;
    private static boolean _DeepCheck;
    private static boolean _VerifyGooglePlayLicense;

    /**
     * With 3, the first two retries verify again (count 1, then 2) and the third (count 3) reports
     * a failure, so two re-attempts follow the first one.
     */
    private static final int _MaxGooglePlayLicenseRetryCount = 3;
    private static int _VerifyGooglePlayLicenseRetryCount;

    public static String GetSignature() {
        return SecurityChecker.GetCurrentSignature(UnityPlayer.currentActivity);
    }

    public static String GetInstallerId() {
        return SecurityChecker.GetInstallerId(UnityPlayer.currentActivity);
    }

    /**
     * Both missing-data cases are logged as errors and give an empty string rather than null.
     */
    public static String GetLicenseServerResponse() {
        LicenseChecker licenseChecker = SecurityChecker.GetLicenseChecker();
        if (licenseChecker == null) {
            LogError("GetLicenseServerResponse: SecurityChecker.GetLicenseChecker is null");
            return "";
        }
        LicenseCheckerResponseData responseData = licenseChecker.GetResponseData();
        if (responseData == null) {
            LogError("GetLicenseServerResponse: SecurityChecker.GetLicenseChecker().GetResponseData() is null");
            return "";
        }
        Log("GetLicenseServerResponse: '" + responseData.toString() + "'");

        return responseData.toString();
    }

    /**
     * Zeroing the counter here gives each enable a fresh budget of license attempts.
     */
    public static void EnableGooglePlayLicenseCheck(String publicKey) {
        _PublicKey = publicKey;
        _VerifyGooglePlayLicense = true;
        _VerifyGooglePlayLicenseRetryCount = 0;
    }

    public static void EnableSigningCertificateCheck(String signature) {
        _Signature = signature;
        _VerifySigningCertificate = true;
    }

    /**
     * The list is rebuilt on every call, so the accepted installers are always exactly these three
     * stores.
     */
    public static void EnableInstallIdCheck() {
        _InstallerIds = new ArrayList<InstallerId>();
        _InstallerIds.add(InstallerId.GOOGLE_PLAY);
        _InstallerIds.add(InstallerId.AMAZON_APP_STORE);
        _InstallerIds.add(InstallerId.GALAXY_APPS);
        _VerifyInstallerId = true;
    }

    public static void EnableDebugCheck() {
        _VerifyDebug = true;
    }

    public static void EnableEmulatorCheck(boolean deepCheck) {
        _VerifyEmulator = true;
        _DeepCheck = deepCheck;
    }

    public static void EnableUnauthorizedAppsCheck() {
        _VerifyUnauthorizedApps = true;
    }

    /**
     * With no check enabled this goes straight to NotifyOnSuccess.
     */
    public static void StartCheckLicense() {
        VerifyStep();
    }

    /**
     * Each flag is cleared before its check runs, so a later call skips checks already passed. A
     * failure notifies and returns, and the Reset in that notification drops the checks not yet
     * run. The license check is started and the method returns without notifying; only a later
     * call that finds every flag cleared reaches NotifyOnSuccess.
     */
    public static void VerifyStep() {

        if (_VerifySigningCertificate) {
            _VerifySigningCertificate = false;

            if (!SecurityChecker.VerifySigningCertificate(UnityPlayer.currentActivity, _Signature)) {
                NotifyOnFailed(SecurityCheckError.SIGNATURE_NOT_VALID);
                return;
            }
            Log("VerifySigningCertificate: SUCCESS");
        }

        if (_VerifyInstallerId) {
            _VerifyInstallerId = false;

            if (!SecurityChecker.VerifyInstallerId(UnityPlayer.currentActivity, _InstallerIds)) {
                NotifyOnFailed(SecurityCheckError.INVALID_INSTALLER_ID);
                return;
            }
            Log("VerifyInstallerId: SUCCESS");
        }

        if (_VerifyDebug) {
            _VerifyDebug = false;

            if (!SecurityChecker.VerifyDebug(UnityPlayer.currentActivity)) {
                NotifyOnFailed(SecurityCheckError.USING_DEBUG_APP);
                return;
            }
            Log("VerifyDebug: SUCCESS");
        }

        if (_VerifyEmulator) {
            _VerifyEmulator = false;

            if (!SecurityChecker.VerifyEmulator(_DeepCheck)) {
                NotifyOnFailed(SecurityCheckError.USING_APP_IN_EMULATOR);
                return;
            }
            Log("VerifyEmulator: SUCCESS");
        }

        if (_VerifyUnauthorizedApps) {
            _VerifyUnauthorizedApps = false;
            if (!SecurityChecker.VerifyUnauthorizedApps(UnityPlayer.currentActivity)) {
                NotifyOnFailed(SecurityCheckError.PIRATE_APP_INSTALLED);
                return;
            }
            Log("VerifyUnauthorizedApps: SUCCESS");
        }

        if (_VerifyGooglePlayLicense) {
            _VerifyGooglePlayLicense = false;
            Log("VerifyGooglePlayLicense: Retry=" + _VerifyGooglePlayLicenseRetryCount);

            SecurityChecker.VerifyGooglePlayLicense(UnityPlayer.currentActivity, _PublicKey);
            return;
        }

        NotifyOnSuccess();
    }

    /**
     * Only the pending flags are cleared; the key, signature, installer list and retry count keep
     * their values.
     */
    private static void Reset() {
        _VerifyGooglePlayLicense = false;
        _VerifySigningCertificate = false;
        _VerifyInstallerId = false;
        _VerifyDebug = false;
        _VerifyEmulator = false;
        _VerifyUnauthorizedApps = false;
    }

    /**
     * Re-arms the license flag and counts the attempt before comparing, so the count reaches the
     * maximum on the third retry. Only EnableGooglePlayLicenseCheck zeroes the count; Reset leaves
     * it.
     */
    public static void RetryGooglePlayLicenseCheck() {
        _VerifyGooglePlayLicense = true;
        _VerifyGooglePlayLicenseRetryCount++;

        if (_VerifyGooglePlayLicenseRetryCount < _MaxGooglePlayLicenseRetryCount) {
            VerifyStep();
        } else {
            NotifyOnFailed(SecurityCheckError.LICENSE_CHECK_CONNECTION_ERROR);
        }

    }

    public static void NotifyOnSuccess() {
        Reset();
        UnityPlayer.UnitySendMessage("[SUProxy]", "ORS", "");
    }

    /**
     * A failure sends the error's id as a decimal string, and NotifyOnError sends the raw response
     * code the same way.
     */
    public static void NotifyOnFailed(SecurityCheckError securityCheckError) {
        Reset();
        UnityPlayer.UnitySendMessage("[SUProxy]", "ORF", String.valueOf(securityCheckError.GetId()));
    }

    public static void NotifyOnError(int responseCode) {
        Reset();
        UnityPlayer.UnitySendMessage("[SUProxy]", "ORE", String.valueOf(responseCode));
    }

    public static void Log(String msg) {
        android.util.Log.d("SecurityManager", msg);
    }

    public static void LogError(String msg) {
        android.util.Log.e("SecurityManager", msg);
    }
}
