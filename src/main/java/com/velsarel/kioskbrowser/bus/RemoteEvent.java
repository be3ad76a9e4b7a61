/*
 * Event carrying a single integer type code.
 */
package com.velsarel.kioskbrowser.bus;

public class RemoteEvent {
    public int Type;

    public RemoteEvent(int type) {
        Type = type;
    }
}
