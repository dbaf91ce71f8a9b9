/*
 * Lays out styled, fragmented text in pixels: it measures the text line by line and inserts wrap
 * fragments so that no line is wider than a given width. adjustWidth walks the fragment list from
 * left to right, keeping the running width of the current line. It hands any fragment that would
 * overflow to splitFragmentedText, which finds a break point with getClosestIndex and a set of
 * markup-aware break characters, then edits the list in place. getSize splits the list into lines
 * at LineBreak fragments through getLineEndIndex and combines their sizes from getLineSize with
 * addWidth and addHeight. All methods are static and share only the precondition flag read at
 * class load.
 */
package com.zallador.xtools.common.xmlutil.gui.xmltree;

import com.zallador.common.instrumentation.contract.Postcondition;
import com.zallador.common.instrumentation.contract.Precondition;

import java.awt.Dimension;
import java.awt.FontMetrics;

public class Utilities
{

    public Utilities()
    {
    }

    /**
     * Clips the absolute character range mark to the fragment at fragmentIndex, in that fragment's
     * local offsets. Example: fragment lengths 3,4 and range 2..5 give 0..2 for index 1. Returns
     * null if the range misses the fragment or mark is null.
     */
    public static Interval getIntervalForFragment(FragmentedText fragmentedText, int fragmentIndex, Interval mark)
    {
        Interval interval = null;
        if(mark != null && fragmentIndex < fragmentedText.length())
        {
            int fragmentLength = fragmentedText.get(fragmentIndex).getText().length();
            // fragmentOffset is the absolute position of this fragment's first character, which is
            // the sum of the lengths of all earlier fragments.
            int fragmentOffset = 0;
            for(int i = 0; i < fragmentIndex; i++)
                fragmentOffset += fragmentedText.get(i).getText().length();

            int begin = mark.getBegin() - fragmentOffset;
            // A begin at or past the fragment's length means the range starts after this fragment.
            // A negative begin means it started in an earlier fragment, so it is clamped to 0.
            if(begin < fragmentLength)
            {
                if(begin < 0)
                    begin = 0;
                int end = mark.getEnd() - fragmentOffset;
                // An end below 0 means the range finished before this fragment. The end is
                // inclusive, so it is clamped to the last character, fragmentLength - 1.
                if(end >= 0)
                {
                    if(end >= fragmentLength)
                        end = fragmentLength - 1;
                    interval = new Interval(begin, end);
                }
            }
        }
        return interval;
    }

    public static int getLineEndIndex(FragmentedText fragmentedText)
    {
        return getLineEndIndex(0, fragmentedText);
    }

    /**
     * Returns the index of the first LineBreak at or after startIndex, so a break belongs to the
     * line it ends. If none follows, the last index is returned, and -1 for empty text. Example:
     * A, B, LineBreak, C gives 2 from start 0 and 3 from start 3.
     */
    public static int getLineEndIndex(int startIndex, FragmentedText fragmentedText)
    {
        if(PRE_CHECK)
            Precondition.check("Parameter 'fragmentedText' must not be null", fragmentedText != null);
        int retVal = -1;
        for(; retVal < 0 && startIndex < fragmentedText.length(); startIndex++)
            if(fragmentedText.get(startIndex) instanceof LineBreak)
                retVal = startIndex;

        if(retVal < 0)
            retVal = fragmentedText.length() - 1;

        return retVal;
    }

    public static Dimension getSize(FragmentedText fragmentedText, FontMetricsProvider fontMetricsProvider)
    {
        if(PRE_CHECK)
            Precondition.check("Parameter 'fragmentedText' must not be null", fragmentedText != null);
        if(PRE_CHECK)
            Precondition.check("Parameter 'fontMetricsProvider' must not be null", fontMetricsProvider != null);
        // Width is the widest line and height is the sum of line heights. Empty text gives 0x0
        // because getLineEndIndex returns -1 and the loop never runs.
        Dimension retVal = new Dimension();
        Dimension lineSize = null;
        int startIndex = 0;
        int endIndex = getLineEndIndex(startIndex, fragmentedText);
        while(endIndex >= 0 && endIndex < fragmentedText.length())
        {
            lineSize = getLineSize(fragmentedText, startIndex, endIndex, fontMetricsProvider);
            addHeight(retVal, lineSize);
            startIndex = endIndex + 1;
            if(startIndex >= fragmentedText.length())
                endIndex = -1;
            else
                endIndex = getLineEndIndex(startIndex, fragmentedText);
        }

        return retVal;
    }

    public static void adjustWidth(FragmentedText fragmentedText, FontMetricsProvider fontMetricsProvider, int width)
    {
        if(PRE_CHECK)
            Precondition.check("Parameter 'fragmentedText' must not be null", fragmentedText != null);
        if(PRE_CHECK)
            Precondition.check("Parameter 'fontMetricsProvider' must not be null", fontMetricsProvider != null);
        Dimension fragmentSize = null;
        int x = 0;
        int startIndex = 0;
        int nextIndex = 0;
        do
        {
            // Splits insert fragments, so the length is read again on every pass and the loop ends
            // only when the scan reaches the current end.
            if(nextIndex >= fragmentedText.length())
                break;

            Fragment fragment = fragmentedText.get(nextIndex);
            if(fragment instanceof LineBreak)
            {
                x = 0;
                nextIndex = startIndex = nextIndex + 1;
            } else
            {
                fragmentSize = fragment.getSize(fontMetricsProvider);
                // The fragment would overflow, so splitFragmentedText gets only the room left,
                // width - x. It returns the first fragment of the new line, where scanning resumes
                // with x reset.
                if(x + fragmentSize.width > width)
                {
                    nextIndex = splitFragmentedText(fragmentedText, startIndex, nextIndex, fontMetricsProvider, width - x);
                    nextIndex = startIndex = nextIndex;
                    x = 0;
                } else
                {
                    x += fragmentSize.width;
                    nextIndex++;
                }
            }
        } while(true) ;
    }

    public static int splitFragmentedText(FragmentedText fragmentedText, int startFragment, int currentFragment, FontMetricsProvider fontMetricsProvider, int width)
    {
        if(PRE_CHECK)
            Precondition.check("Parameter 'fragmentedText' must not be null", fragmentedText != null);
        if(PRE_CHECK)
            Precondition.check("Parameter 'fontMetricsProvider' must not be null", fontMetricsProvider != null);
        // currentFragment + 1 is also the result for a fragment that is not styled, and the list
        // is then left unchanged.
        int retVal = currentFragment + 1;
        FontMetrics fontMetrics = null;
        boolean firstFragmentOfLine = startFragment == currentFragment;
        Fragment fragment = fragmentedText.get(currentFragment);
        if(fragment instanceof StyledFragment)
        {
            StyledFragment styledFragment = (StyledFragment)fragment;
            fontMetrics = fontMetricsProvider.getFontMetrics(styledFragment.getAttributeSet());
            // charIndex is the first character at which the fragment reaches width. If no break
            // character is found, the initial newCharIndex and newFragmentIndex split the fragment
            // right there.
            int charIndex = getClosestIndex(fragment, fontMetrics, width);
            int fragmentIndex = currentFragment;
            int newCharIndex = charIndex;
            int newFragmentIndex = currentFragment;
            boolean done = false;
            // Walk backwards through the line's fragments looking for a suitable break position
            for(; !done && fragmentIndex >= startFragment; charIndex = fragment.getText().length() - 1)
            {
                // After the scan moves to an earlier fragment, the loop's update sets charIndex to
                // that fragment's last character.
                char chars[] = fragment.getText().toCharArray();
                int beforeWS = 0;
                // In the line's first fragment, index 0 is never a break position.
                if(fragmentIndex == startFragment)
                    beforeWS = 1;
                for(int i = charIndex; i >= beforeWS; i--)
                {
                    char ch = chars[i];
                    // Breaks after whitespace, or after a '>' before the starting character.
                    // Example: with chars 10 wide and width 35, "ab cd" gives charIndex 3, and the
                    // space at 2 yields the halves "ab " and "cd".
                    if(ch == '>' && i < charIndex || Character.isWhitespace(ch))
                    {
                        newCharIndex = i + 1;
                        newFragmentIndex = fragmentIndex;
                        done = true;
                        break;
                    }
                    // Breaks between '=' and a following quote, so the quoted value begins the
                    // next line. The check i < charIndex keeps i + 1 inside the array.
                    if(ch == '=' && i < charIndex && chars[i + 1] == '"')
                    {
                        newCharIndex = i + 1;
                        newFragmentIndex = fragmentIndex;
                        done = true;
                        break;
                    }
                    // Breaks before '<', so the tag opening moves to the next line.
                    if(ch == '<')
                    {
                        newCharIndex = i;
                        newFragmentIndex = fragmentIndex;
                        done = true;
                        break;
                    }
                    // A '/' breaks after itself unless it directly follows '<', which keeps "</"
                    // together. The check i > beforeWS keeps i - 1 in range.
                    if(ch == '/' && i > beforeWS && chars[i - 1] != '<')
                    {
                        newCharIndex = i + 1;
                        newFragmentIndex = fragmentIndex;
                        done = true;
                        break;
                    }
                    if(ch == '-')
                    {
                        newCharIndex = i + 1;
                        newFragmentIndex = fragmentIndex;
                        done = true;
                        break;
                    }
                }

                // A first fragment wider than the whole width has no earlier fragment to fall back
                // on, so the search stops here even without a break char; newCharIndex then keeps
                // its last value, but at least 1, so the line keeps its first character.
                if(firstFragmentOfLine && fragment.getSize(fontMetricsProvider).width > width)
                {
                    newFragmentIndex = fragmentIndex;
                    done = true;
                    if(newCharIndex < 1)
                        newCharIndex = 1;
                }
                // With no break found, the search steps to the previous fragment. Passing
                // startFragment ends it with the fallback split.
                if(!done && --fragmentIndex >= startFragment)
                    fragment = fragmentedText.get(fragmentIndex);
            }

            charIndex = newCharIndex;
            currentFragment = newFragmentIndex;
            fragment = fragmentedText.get(currentFragment);
            if(fragment instanceof StyledFragment)
            {
                styledFragment = (StyledFragment)fragment;
                // A break at 0 puts the wrap before the whole fragment, which then starts the next
                // line at currentFragment + 1.
                if(charIndex <= 0)
                {
                    LineWrap newLine = new LineWrap(styledFragment.getAttributeSet());
                    fragmentedText.add(currentFragment, newLine);
                    retVal = currentFragment + 1;
                } else
                if(charIndex >= styledFragment.getText().length())
                {
                    // A break after the last character, for example after trailing whitespace,
                    // puts the wrap after the fragment. The next line then starts at
                    // currentFragment + 2.
                    LineWrap newLine = new LineWrap(styledFragment.getAttributeSet());
                    fragmentedText.add(currentFragment + 1, newLine);
                    retVal = currentFragment + 2;
                } else
                {
                    // The fragment is replaced by its two halves, both keeping its attributes,
                    // with a wrap between them. The returned index points at the second half.
                    StyledFragment frag1 = new StyledFragment(styledFragment.getText().substring(0, charIndex), styledFragment.getAttributeSet());
                    StyledFragment frag2 = new StyledFragment(styledFragment.getText().substring(charIndex), styledFragment.getAttributeSet());
                    LineWrap newLine = new LineWrap(styledFragment.getAttributeSet());
                    fragmentedText.remove(currentFragment);
                    fragmentedText.add(currentFragment, frag1);
                    fragmentedText.add(currentFragment + 1, newLine);
                    fragmentedText.add(currentFragment + 2, frag2);
                    retVal = currentFragment + 2;
                }
            }
        }
        return retVal;
    }

    public static int getClosestIndex(Fragment fragment, FontMetrics fontMetrics, int width)
    {
        if(PRE_CHECK)
            Precondition.check("Parameter 'fragment' must not be null", fragment != null);
        if(PRE_CHECK)
            Precondition.check("Parameter 'fontMetrics' must not be null", fontMetrics != null);
        int x = 0;
        char chars[] = fragment.getText().toCharArray();
        // Returns the index of the first character at which the summed widths reach width, the
        // last index if the text is narrower, and -1 for empty text. Example: widths 10 and width
        // 35 give 3, since 40 is the first sum at or above 35. A width of 0 or less returns the
        // last index.
        int retVal = chars.length - 1;
        for(int i = 0; i < chars.length && x < width; i++)
        {
            x += fontMetrics.charWidth(chars[i]);
            if(x >= width)
                retVal = i;
        }

        return retVal;
    }

    public static Dimension getLineSize(FragmentedText fragmentedText, int startFragment, int endFragment, FontMetricsProvider fontMetricsProvider)
    {
        // Fragments startFragment..endFragment inclusive sit side by side: their widths add and
        // the tallest one sets the height.
        Dimension retVal = new Dimension();
        for(int i = startFragment; i <= endFragment; i++)
        {
            Fragment fragment = fragmentedText.get(i);
            addWidth(retVal, fragment.getSize(fontMetricsProvider));
        }

        return retVal;
    }

    protected static void addHeight(Dimension totalSize, Dimension addSize)
    {
        // Stacks addSize below totalSize: heights add and the wider width is kept.
        totalSize.height += addSize.height;
        if(addSize.width > totalSize.width)
            totalSize.width = addSize.width;
    }

    protected static void addWidth(Dimension totalSize, Dimension addSize)
    {
        // Places addSize beside totalSize: widths add and the taller height is kept.
        totalSize.width += addSize.width;
        if(addSize.height > totalSize.height)
            totalSize.height = addSize.height;
    }

    /**
     * Read once when the class loads; when false, every argument check in the class is skipped.
     */
    private static final boolean PRE_CHECK = Precondition.isEnabled(com.zallador.xtools.common.xmlutil.gui.xmltree.Utilities.class);
    private static final boolean POST_CHECK = Postcondition.isEnabled(com.zallador.xtools.common.xmlutil.gui.xmltree.Utilities.class);

}
