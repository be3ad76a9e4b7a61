/*
 * Carries an app download URL paired with a package name and lets Android pass that pair between
 * components in a Parcel.
 */
package com.velsarel.kioskbrowser.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AppInstall implements Parcelable {
    public static final Creator<AppInstall> CREATOR = new Creator<AppInstall>() {
        @Override
        public AppInstall createFromParcel(Parcel in) {
            return new AppInstall(in);
        }

        @Override
        public AppInstall[] newArray(int size) {
            return new AppInstall[size];
        }
    };
    private String url;
    private String packageName;

    public AppInstall(String url, String packageName) {
        this.url = url;
        this.packageName = packageName;
    }

    /**
     * Reads url before packageName, the same order writeToParcel writes them; changing the order
     * in only one place would swap the two values on the receiving side.
     */
    protected AppInstall(Parcel in) {
        url = in.readString();
        packageName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(packageName);
    }

    public String getUrl() {
        return url;
    }

    public String getPackageName() {
        return packageName;
    }
}
