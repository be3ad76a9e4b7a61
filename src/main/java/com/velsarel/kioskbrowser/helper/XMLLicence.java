/*
 * One licence entry of a licence XML file: the key to activate and whether the file is to be
 * deleted once the key has been activated.
 */
package com.velsarel.kioskbrowser.helper;

public class XMLLicence {
    private final String key;
    private final boolean delete;

    public XMLLicence(String key, boolean delete) {
        this.key = key;
        this.delete = delete;
    }

    public String getKey() {
        return key;
    }

    public boolean getDelete() {
        return delete;
    }
}
