/*
 * Reads the file name from a Content-Disposition header, as WebViewFragment's download listener
 * uses it. The extended form filename*=charset'language'percent-encoded-value (RFC 5987) wins
 * over filename=, which may be quoted (with backslash escapes) or a plain token. Parameters are
 * split on semicolons outside quotes and their names compared without case. A header without a
 * usable file name throws IllegalArgumentException; the caller catches it and keeps the name it
 * guessed from the URL.
 */
package com.velsarel.kioskbrowser.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContentDispositionFileNameParser {

    public static String parse(String contentDisposition) {
        String fileName = null;
        String extendedFileName = null;
        if (contentDisposition != null) {
            for (String parameter : splitParameters(contentDisposition)) {
                int equals = parameter.indexOf('=');
                if (equals < 0) continue;
                String name = parameter.substring(0, equals).trim().toLowerCase(Locale.ROOT);
                String value = parameter.substring(equals + 1).trim();
                if (name.equals("filename*")) {
                    try {
                        extendedFileName = decodeExtendedValue(unquote(value));
                    } catch (RuntimeException ignore) {
                        // An unknown charset or bad escape leaves the plain filename= to use
                    }
                } else if (name.equals("filename")) {
                    fileName = unquote(value);
                }
            }
        }
        if (extendedFileName != null && !extendedFileName.isEmpty()) return extendedFileName;
        if (fileName != null && !fileName.isEmpty()) return fileName;
        throw new IllegalArgumentException("No file name in Content-Disposition: " + contentDisposition);
    }

    // Split on ';' outside double quotes
    private static List<String> splitParameters(String header) {
        List<String> parameters = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inQuotes = false;
        for (int i = 0; i < header.length(); i++) {
            char c = header.charAt(i);
            if (inQuotes && c == '\\' && i + 1 < header.length()) {
                current.append(c).append(header.charAt(++i));
                continue;
            }
            if (c == '"') inQuotes = !inQuotes;
            if (c == ';' && !inQuotes) {
                parameters.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        parameters.add(current.toString());
        return parameters;
    }

    // Remove surrounding quotes and backslash escapes of a quoted string
    private static String unquote(String value) {
        if (value.length() < 2 || !value.startsWith("\"") || !value.endsWith("\"")) return value;
        StringBuilder result = new StringBuilder();
        for (int i = 1; i < value.length() - 1; i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length() - 1) c = value.charAt(++i);
            result.append(c);
        }
        return result.toString();
    }

    // charset'language'value with %XX escapes ('+' stays a plus sign)
    private static String decodeExtendedValue(String value) {
        int first = value.indexOf('\'');
        int second = value.indexOf('\'', first + 1);
        if (first < 0 || second < 0) throw new IllegalArgumentException("Not an extended value: " + value);
        Charset charset = Charset.forName(value.substring(0, first).trim());
        String encoded = value.substring(second + 1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < encoded.length(); i++) {
            char c = encoded.charAt(i);
            if (c == '%' && i + 2 < encoded.length()) {
                bytes.write(Integer.parseInt(encoded.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '%') {
                throw new IllegalArgumentException("Bad escape in " + value);
            } else {
                byte[] raw = String.valueOf(c).getBytes(charset);
                bytes.write(raw, 0, raw.length);
            }
        }
        return new String(bytes.toByteArray(), charset);
    }
}
