// Stand-in for Google Play's licensing client: the data of a licence server's response.
package com.google.android.vending.licensing;

public class LicenseCheckerResponseData
{
    public int responseCode;
    public int nonce;
    public String packageName;
    public String versionCode;
    public String userId;
    public long timestamp;

    /**
     * The line that the server signs.
     */
    @Override
    public String toString() {
        return responseCode + "|" + nonce + "|" + packageName + "|" + versionCode + "|" + userId + "|" + timestamp;
    }
}
