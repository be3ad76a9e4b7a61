/*
 * Plain holder for a script file's path, relative path and name.
 */
package com.velsarel.kioskbrowser.util;

public class JSFile {
    public String path;
    public String relativepath;
    public String name;
}
