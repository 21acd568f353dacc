/*
 * Holds a name with a list of package names and classifies the entry by its name.
 */
package com.aldavex.utils.security.enums;

public class PirateApp
{
    private String _Name;
    private String[] _Pack;

    public PirateApp(String name, String[] pack) {
        this._Name = name;
        this._Pack = pack;
    }

    public String GetName() {
        return this._Name;
    }

    public void SetPack(String[] pack) {
        this._Pack = pack;
    }

    public String[] GetPack() {
        return this._Pack;
    }

    /**
     * True when the name equals one of four fixed names, ignoring case; a null name throws.
     */
    public boolean IsUnauthorized() {
        return this._Name.equalsIgnoreCase("Lucky Patcher") || this._Name.equalsIgnoreCase("Freedom") || this._Name.equalsIgnoreCase("Uret Patcher") || this._Name.equalsIgnoreCase("CreeHack");
    }
}
