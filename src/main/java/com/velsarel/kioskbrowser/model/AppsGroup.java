/*
 * Holds two lists of installed application records, one for launchable apps and one for all apps;
 * both start empty and each setter replaces its list wholesale.
 */
package com.velsarel.kioskbrowser.model;

import android.content.pm.ApplicationInfo;

import java.util.ArrayList;
import java.util.List;

public class AppsGroup {
    List<ApplicationInfo> launchableApplications = new ArrayList<>();
    List<ApplicationInfo> allApplications = new ArrayList<>();

    /**
     * Returns the list itself, so a caller that adds to it changes this group's contents.
     */
    public List<ApplicationInfo> getLaunchableApplications() {
        return launchableApplications;
    }

    public void setLaunchableApplications(List<ApplicationInfo> launchableApplications) {
        this.launchableApplications = launchableApplications;
    }

    public List<ApplicationInfo> getAllApplications() {
        return allApplications;
    }

    public void setAllApplications(List<ApplicationInfo> allApplications) {
        this.allApplications = allApplications;
    }
}
