/*
 * Numbers each failed check; the id is the argument in ORF messages, so LICENSE_NOT_VALID appears
 * as "[SUProxy].ORF(6)" in the tests.
 */
package com.aldavex.utils.security.enums;

/**
 * The id is what SecurityManager sends to Unity with ORF.
 */
public enum SecurityCheckError
{
    SIGNATURE_NOT_VALID(1),
    INVALID_INSTALLER_ID(2),
    USING_DEBUG_APP(3),
    USING_APP_IN_EMULATOR(4),
    PIRATE_APP_INSTALLED(5),
    LICENSE_NOT_VALID(6),
    LICENSE_CHECK_CONNECTION_ERROR(7);

    private int _Id;

    SecurityCheckError(int id) {
        this._Id = id;
    }

    public int GetId() {
        return this._Id;
    }
}
