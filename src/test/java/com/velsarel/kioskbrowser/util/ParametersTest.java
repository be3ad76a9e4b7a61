/*
 * Checks Parameters.getQuery on a list of pairs: names and values are form-encoded as UTF-8,
 * spaces become +, an empty or null value leaves nothing after =, and pairs are joined with & in
 * list order.
 */
package com.velsarel.kioskbrowser.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ParametersTest {

    @Test
    public void queryEncodesNamesAndValuesAndKeepsOrder() throws Exception {
        String query = Parameters.getQuery(Arrays.asList(
                new Pair<>("licenceKey", "AB12&x=1"),
                new Pair<>("email", ""),
                new Pair<>("last url", "https://a.example/?q=\u00e4 b"),
                new Pair<>("lasturlloaded", null)));
        assertEquals("licenceKey=AB12%26x%3D1&email=&last+url=https%3A%2F%2Fa.example%2F%3Fq%3D%C3%A4+b&lasturlloaded=", query);
    }
}
