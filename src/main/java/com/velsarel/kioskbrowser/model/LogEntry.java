/*
 * Holds one stored log line: its numeric id, the time it was logged and the message text.
 */
package com.velsarel.kioskbrowser.model;

import java.util.Date;

public class LogEntry {
    public long id;

    public Date logged;
    public String message;

    public LogEntry(long id, Date logged, String message) {
        this.id = id;
        this.logged = logged;
        this.message = message;
    }
}
