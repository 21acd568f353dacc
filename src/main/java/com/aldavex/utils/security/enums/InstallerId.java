/*
 * Lists the stores whose package names VerifyInstallerId accepts; GetId gives the name that is
 * compared with the recorded installer.
 */
package com.aldavex.utils.security.enums;

/**
 * The id is the package name of the store that installed the app.
 */
public enum InstallerId
{
    GOOGLE_PLAY("com.android.vending"),
    AMAZON_APP_STORE("com.amazon.venezia"),
    GALAXY_APPS("com.sec.android.app.samsungapps");

    private String _Id;

    InstallerId(String id) {
        this._Id = id;
    }

    public String GetId() {
        return this._Id;
    }
}
