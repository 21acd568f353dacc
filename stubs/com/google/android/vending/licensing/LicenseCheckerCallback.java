// Stand-in for Google Play's licensing client: what a licence check answers its caller.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback
{
    /**
     * Only this code; Google's interface defines further error codes.
     */
    int ERROR_INVALID_PUBLIC_KEY = 5;

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
