package com.zallador.xtools.common.xmlutil.gui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import com.zallador.common.instrumentation.contract.Precondition;

import org.junit.Test;

public class TextSearchTest {

    @Test
    public void matcherFindsWithAndWithoutCase() {
        DefaultTextMatcher matcher = new DefaultTextMatcher();
        String text = "Needle in hay, NEEDLE";
        assertNull(matcher.indexOf(text, "needle"));

        matcher.setCaseSensitive(false);
        TextSegment first = matcher.indexOf(text, "needle");
        assertEquals(0, first.getStartIndex());
        assertEquals(5, first.getEndIndex());
        assertEquals(15, matcher.indexOf(text, "needle", 1).getStartIndex());
        assertEquals(15, matcher.lastIndexOf(text, "needle").getStartIndex());
        // a match must end at or before the start index of a backward search
        assertEquals(0, matcher.lastIndexOf(text, "needle", 20).getStartIndex());
    }

    @Test
    public void failedPreconditionThrowsWithItsMessage() {
        assumeTrue(Precondition.isEnabled(DefaultTextMatcher.class));
        try {
            new DefaultTextMatcher().indexOf(null, "x");
            fail("null text accepted");
        } catch (IllegalArgumentException expected) {
            assertEquals("Parameter 'text' must not be null", expected.getMessage());
        }
    }
}
