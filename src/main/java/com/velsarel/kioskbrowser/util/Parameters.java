/*
 * Builds an application/x-www-form-urlencoded body or URL query string from name/value pairs:
 * "name=value" pairs joined with "&", each name and value URL-encoded as UTF-8, in list order. A
 * null value is sent as an empty one.
 */
package com.velsarel.kioskbrowser.util;

import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class Parameters {
    public static String getQuery(List<Pair<String, String>> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        for (Pair<String, String> pair : params) {
            if (result.length() > 0) {
                result.append('&');
            }
            result.append(URLEncoder.encode(pair.first, "UTF-8"));
            result.append('=');
            result.append(URLEncoder.encode(pair.second == null ? "" : pair.second, "UTF-8"));
        }
        return result.toString();
    }
}
