/*
 * Unit tests for ContentDispositionFileNameParser.parse: filename* is percent-decoded in its
 * charset and wins over filename, a quoted name keeps semicolons and escaped quotes, the name is
 * matched case-insensitively, a bad charset falls back to the plain name, and a missing name
 * throws.
 */
package com.velsarel.kioskbrowser.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ContentDispositionFileNameParserTest {

    @Test
    public void extendedNameIsPercentDecodedAndWinsOverPlainName() {
        // %20 gives a space while + stays a plus, unlike form decoding.
        assertEquals("Größe 1+1.pdf", ContentDispositionFileNameParser.parse(
            "attachment; filename=\"fallback.pdf\"; filename*=UTF-8''Gr%C3%B6%C3%9Fe%201+1.pdf"));
    }

    @Test
    public void quotedNameKeepsSemicolonsAndEscapedQuotes() {
        assertEquals("a;b \"c\".txt", ContentDispositionFileNameParser.parse(
            "attachment; FileName=\"a;b \\\"c\\\".txt\"; size=10"));
    }

    @Test
    public void unquotedNameIsReadAndBadExtendedValueFallsBackToIt() {
        assertEquals("report.csv", ContentDispositionFileNameParser.parse(
            "attachment;filename*=NO-SUCH-CHARSET''x.csv; filename = report.csv"));
    }

    @Test
    public void headerWithoutNameThrowsSoCallerKeepsItsGuess() {
        assertThrows(IllegalArgumentException.class, () -> ContentDispositionFileNameParser.parse("attachment"));
    }
}
