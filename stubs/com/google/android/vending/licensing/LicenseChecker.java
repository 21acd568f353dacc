// Stand-in for Google Play's licensing client and its licence server, which can't be had here.
// The client checks the public key and whether the Play Store is there to be asked; the server
// always refuses: no key, setting or date makes it allow.
package com.google.android.vending.licensing;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

public class LicenseChecker
{
    /**
     * The server's response code for an app that the user has not bought.
     */
    private static final int NOT_LICENSED = 1;

    private final Context _Context;
    private final String _PublicKey;
    private LicenseCheckerResponseData _ResponseData;

    public LicenseChecker(Context context, String encodedPublicKey) {
        _Context = context;
        _PublicKey = encodedPublicKey;
    }

    /**
     * Answers synchronously on the calling thread, unlike Google's client, which binds to the Play
     * licensing service and calls back later.
     */
    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        try {
            KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(_PublicKey, Base64.DEFAULT)));
        } catch (Exception e) {
            callback.applicationError(LicenseCheckerCallback.ERROR_INVALID_PUBLIC_KEY);
            return;
        }

        PackageManager packageManager = _Context.getPackageManager();
        try {
            packageManager.getPackageInfo("com.android.vending", 0);
        } catch (PackageManager.NameNotFoundException e) {
            // No Play Store, so no licensing service to bind: the client retries later.
            callback.dontAllow(Policy.RETRY);
            return;
        }

        LicenseCheckerResponseData responseData = new LicenseCheckerResponseData();
        responseData.responseCode = NOT_LICENSED;
        responseData.nonce = new SecureRandom().nextInt();
        responseData.packageName = _Context.getPackageName();
        try {
            responseData.versionCode = String.valueOf(packageManager.getPackageInfo(responseData.packageName, 0).getLongVersionCode());
        } catch (PackageManager.NameNotFoundException e) {
            responseData.versionCode = "";
        }
        responseData.userId = String.valueOf(_Context.getApplicationInfo().uid);
        responseData.timestamp = System.currentTimeMillis();
        _ResponseData = responseData;

        // Always refuses, whereas Google's server allows a licensed user.
        callback.dontAllow(Policy.NOT_LICENSED);
    }

    public synchronized LicenseCheckerResponseData GetResponseData() {
        return _ResponseData;
    }
}
