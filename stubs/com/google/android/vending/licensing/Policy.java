// Stand-in for Google Play's licensing client: the reasons given to LicenseCheckerCallback.
package com.google.android.vending.licensing;

/**
 * Only constants; Google's Policy also has LICENSED and its methods.
 */
public interface Policy
{
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;
}
