/*
 * Settings profile export and import of the old settings screen: writes the settings store to a
 * file in SharedPreferences' own XML form (<map> with one element per setting, named by its type)
 * and reads such a file back into XMLPreference entries, which put stores. The default file lies
 * in the app's storage directory (StorageHelper.getDefaultStorageDirectory); a custom one in the
 * directory set by the xml_path setting.
 */
package com.velsarel.kioskbrowser.helper;

import android.content.SharedPreferences;
import android.util.Xml;

import com.velsarel.kioskbrowser.KioskBrowser;
import com.velsarel.kioskbrowser.helper.remoteold.JSONPreference;
import com.velsarel.kioskbrowser.helper.remoteold.JSONSharedPreferences;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class XMLSharedPreferences {

    /**
     * Reads xmlFile from the app's storage directory.
     */
    public static List<XMLPreference> getXMLPreferences(String xmlFile) throws XmlPullParserException, IOException {
        return getCustomXMLPreferences(StorageHelper.getDefaultStorageDirectory(KioskBrowser.getInstance()) + "/", xmlFile);
    }

    /**
     * Reads xmlPath + xmlFile, joined as they are. Only the elements directly inside the root
     * become entries: a string's value is its text, any other type's its value attribute.
     */
    public static List<XMLPreference> getCustomXMLPreferences(String xmlPath, String xmlFile) throws XmlPullParserException, IOException {
        List<XMLPreference> list = new ArrayList<>();
        try (InputStream in = new FileInputStream(xmlPath + xmlFile)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event != XmlPullParser.START_TAG || parser.getDepth() != 2) {
                    continue;
                }
                String type = parser.getName();
                String key = parser.getAttributeValue(null, "name");
                String value = type.equals("string") ? parser.nextText() : parser.getAttributeValue(null, "value");
                list.add(new XMLPreference(key, value, type));
            }
        }
        return list;
    }

    public static void put(List<XMLPreference> list, SharedPreferences prefs) {
        JSONSharedPreferences.put(new ArrayList<JSONPreference>(list), prefs);
    }

    /**
     * Writes every setting of prefs, by key, to directory/xmlFile. String sets are left out, as
     * put has no type to store them under.
     */
    public static void writeSharedPreferences(SharedPreferences prefs, String directory, String xmlFile) throws IOException {
        File dir = new File(directory);
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, xmlFile))) {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "UTF-8");
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "map");
            for (Map.Entry<String, ?> entry : new TreeMap<>(prefs.getAll()).entrySet()) {
                Object value = entry.getValue();
                String type = value instanceof String ? "string"
                        : value instanceof Boolean ? "boolean"
                        : value instanceof Integer ? "int"
                        : value instanceof Long ? "long"
                        : value instanceof Float ? "float" : null;
                if (type == null) {
                    continue;
                }
                serializer.startTag(null, type);
                serializer.attribute(null, "name", entry.getKey());
                if (value instanceof String) {
                    serializer.text((String) value);
                } else {
                    serializer.attribute(null, "value", String.valueOf(value));
                }
                serializer.endTag(null, type);
            }
            serializer.endTag(null, "map");
            serializer.endDocument();
        }
    }
}
