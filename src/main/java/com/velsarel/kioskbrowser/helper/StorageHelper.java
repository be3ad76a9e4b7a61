/*
 * Works out where the app keeps its files and offers small file utilities. Directory paths start
 * from the app's external files directory named "kioskbrowser", and getKioskStorageDirectory adds
 * a subfolder chosen by one of the integer constants. The remaining helpers compute an MD5 hex
 * digest of a stream, report external storage state, and collect the files under a directory.
 */
package com.velsarel.kioskbrowser.helper;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class StorageHelper {
    /**
     * Selector values for getKioskStorageDirectory; they are compared with equals, so boxed values
     * taken from anywhere match.
     */
    public static final Integer ROOTDIR = 1;
    public static final Integer SCREENSAVER = 2;
    public static final Integer CUSTOM_ERROR_PAGE = 3;
    public static final Integer CUSTOM_DENIED_PAGE = 4;
    public static final Integer LOCAL_CONTENT = 5;
    public static final Integer SCREENSHOTS = 6;

    /**
     * Returns the path without a trailing slash, or "" when the directory is not available; the
     * resulting null dereference is caught and logged.
     */
    public static String getDefaultStorageDirectory(Context context) {
        try {
            File storageDir = context.getExternalFilesDir("kioskbrowser");
            return storageDir.toString();
        } catch (Exception e) {
            Timber.d(e);
        }
        return "";
    }

    /**
     * Builds the same external files path as getDefaultStorageDirectory.
     */
    public static String getDataStorageDirectory(Context context) {
        try {
            File storageDir = context.getExternalFilesDir("kioskbrowser");
            return storageDir.toString();
        } catch (Exception e) {
            Timber.d(e);
        }
        return "";
    }

    public static String getKioskStorageDirectory(Context context, Integer directoryType) {
        String kioskDirectory = null;

        String rootPath = StorageHelper.getDefaultStorageDirectory(context);

        // The path normally already ends in "kioskbrowser". When it does not, for example the ""
        // returned on failure, the folder name is added, giving "/kioskbrowser/".
        if (!rootPath.contains("kioskbrowser")) {
            kioskDirectory = rootPath + "/kioskbrowser/";
        } else {
            kioskDirectory = rootPath + "/";
        }

        // A root of "/x/files/kioskbrowser" gives "/x/files/kioskbrowser/" for ROOTDIR and
        // "/x/files/kioskbrowser/localcontent/" for LOCAL_CONTENT. An unknown selector falls
        // through and gets the root directory. Every result ends with a slash.
        if (directoryType.equals(ROOTDIR)) {
            return kioskDirectory;
        }

        if (directoryType.equals(SCREENSAVER)) {
            return kioskDirectory + "screensaver/";
        }

        if (directoryType.equals(CUSTOM_ERROR_PAGE)) {
            return kioskDirectory + "errorpage/";
        }

        if (directoryType.equals(CUSTOM_DENIED_PAGE)) {
            return kioskDirectory + "accessdenied/";
        }

        if (directoryType.equals(LOCAL_CONTENT)) {
            kioskDirectory += "localcontent/";
        }

        if (directoryType.equals(SCREENSHOTS)) {
            kioskDirectory += "screenshots/";
        }

        return kioskDirectory;
    }

    private static final char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7'
            , '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    /**
     * Reads the stream to its end in 4096-byte chunks and returns the 32-character lowercase hex
     * digest, or "" on any error. The stream is left open for the caller to close.
     */
    public static String md5(InputStream inputStream) {
        try {
            byte[] buffer = new byte[4096];
            MessageDigest m = MessageDigest.getInstance("MD5");
            while (true) {
                int len = inputStream.read(buffer);
                if (len == -1)
                    break;

                m.update(buffer, 0, len);
            }

            byte[] md5Bytes = m.digest();
            StringBuilder stringbuilder = new StringBuilder(32);
            for (byte md5Byte : md5Bytes) {
                // Masking with 15 corrects for Java's signed bytes: for 0xAB (-85), -85 >> 4 is -6
                // and -6 & 15 is 10, giving 'a'; -85 & 15 is 11, giving 'b'.
                stringbuilder.append(hexDigits[(md5Byte >> 4) & 15]).append(hexDigits[md5Byte & 15]);
            }
            return stringbuilder.toString();
        } catch (Exception e) {
            Timber.d(e);
        }
        return "";
    }

    /**
     * Checks if external storage is available for read and write
     */
    public boolean isExternalStorageWritable() {
        // MEDIA_MOUNTED is the only state that allows both reading and writing.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks if external storage is available to at least read
     */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * A directory is descended into only when includeHiddenFolders is true and its name does not
     * start with a dot. Every other entry, including a directory that is not descended, is added
     * to the list as it is. A directory that does not exist or cannot be read gives an empty list.
     */
    public static List<File> getFilesRecursively(File parentDir, boolean includeHiddenFolders) {
        List<File> files = new ArrayList<>();
        File[] fList = parentDir.listFiles();
        if (fList == null) {
            return files;
        }

        for (File file : fList)
        {
            if (file.isDirectory() && !file.getName().startsWith(".") && includeHiddenFolders) {
                files.addAll(getFilesRecursively(file, includeHiddenFolders));
            } else {
                files.add(file);
            }
        }
        return files;
    }
}
