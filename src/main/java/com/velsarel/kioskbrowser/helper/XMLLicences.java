/*
 * Reads the licence entries of a licence XML file in a storage directory, for LicenceActivation
 * (which deletes the same file, directory and name joined, after a successful activation). Each
 * <licence> element gives one entry, in file order:
 *
 *   <licences>
 *       <licence key="AB12-CD34" delete="true"/>
 *   </licences>
 *
 * The delete attribute is optional and false unless it reads "true". An element without a key is
 * skipped. A missing or unreadable file throws IOException, a malformed one XmlPullParserException.
 */
package com.velsarel.kioskbrowser.helper;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class XMLLicences {

    public static List<XMLLicence> getCustomXMLLicence(String directory, String fileName)
            throws IOException, XmlPullParserException {
        List<XMLLicence> licences = new ArrayList<>();
        try (InputStream in = new FileInputStream(new File(directory, fileName))) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "licence".equals(parser.getName())) {
                    String key = parser.getAttributeValue(null, "key");
                    if (key != null) {
                        licences.add(new XMLLicence(key, "true".equalsIgnoreCase(parser.getAttributeValue(null, "delete"))));
                    }
                }
            }
        }
        return licences;
    }
}
