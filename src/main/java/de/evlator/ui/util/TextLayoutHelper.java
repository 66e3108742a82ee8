/*
 * Builds text layouts that fit a width and height, turning soft hyphens into visible hyphen breaks
 * where that lets more of a word stay on a line, then cutting the overflow with an ellipsis.
 * layout strips the soft hyphens, lays out the text, and walks line by line trying to pull text
 * from the next line back up to a soft hyphen. It lays out again after each insertion and passes
 * the final result to the private ellipsize. The public ellipsize instead limits text to a line
 * count.
 */
package de.evlator.ui.util;

import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;

import de.evlator.util.Helper;

public class TextLayoutHelper {

    public final static String EMPTY_SEQ        = "";
    public final static char   HYPHEN           = '-';

    public final static char   SOFT_HYPHEN      = '\u00AD';
    public final static String SOFT_HYPHEN_ENTITY = "&shy;";

    public final static String HYPHEN_SEQ       = String.valueOf(HYPHEN);
    public final static String SOFT_HYPHEN_SEQ  = String.valueOf(SOFT_HYPHEN);

    public final static char   ELLIPSIS         = '\u2026';
    public final static String ELLIPSIS_SEQ     = String.valueOf(ELLIPSIS);

    /**
     * Two characters, a hyphen and a space; the space gives StaticLayout a break point right after
     * the hyphen.
     */
    private final static String HYPHEN_NEWLINE_SEQ = new StringBuilder(HYPHEN_SEQ).append(' ').toString();

    /*
     * methods
     */
    public static Layout layout(CharSequence aSequence, TextPaint aTextPaint, int aWidth, int aHeight, Layout.Alignment aAlign,
                                float aSpacingmult, float aSpacingadd, boolean aIncludepad) {
	// Stays null when either dimension is zero or negative, or when not even the first line fits
	// the height.
	Layout pLayout = null;

	// potentially slow text sizing
	if ((aWidth > 0) && (aHeight > 0)) {
	    Layout pTmpLayout;
	    int[] hyphenIdx = Helper.indiciesOf(aSequence, SOFT_HYPHEN);
	    if (hyphenIdx.length > 0) {

		SpannableStringBuilder pText;
		if (aSequence instanceof SpannableStringBuilder) {
		    // A SpannableStringBuilder passed in is edited in place, so the caller's text loses
		    // its soft hyphens.
		    pText = (SpannableStringBuilder) aSequence;
		} else {
		    pText = new SpannableStringBuilder(aSequence);
		}
		// remove soft hyphens
		for (int i = 0; i < hyphenIdx.length; i++) {
		    // Subtracting i accounts for the hyphens already deleted, assuming ascending indices,
		    // so each entry becomes the position in the stripped text where a hyphen stood; for
		    // example, 3 and 7 become 3 and 6.
		    hyphenIdx[i] -= i;
		    pText.delete(hyphenIdx[i], hyphenIdx[i] + 1);
		}

		// if last hyphen is at an eos, remove it from index
		if (hyphenIdx[hyphenIdx.length - 1] == pText.length()) {
		    hyphenIdx = Helper.resize(hyphenIdx, hyphenIdx.length - 1);
		}

		// build layout
		pTmpLayout = new StaticLayout(pText, aTextPaint, aWidth, aAlign, aSpacingmult, aSpacingadd, aIncludepad);

		// now compute hyphenation
		int n, e, c, i = 0, off = 0;
		DynamicLayout pInnerLayout = null;
		SpannableStringBuilder pInnerText = null;
		for (int line = 0; (i < hyphenIdx.length)
			&& (line + 1 < pTmpLayout.getLineCount()); line++) {
		    // skip soft hyphens before the start of the next line
		    n = pTmpLayout.getLineStart(line + 1);
		    while ((i < hyphenIdx.length)
			    && (hyphenIdx[i] + off < n)) {
			++i;
		    }

		    // The candidates are the soft hyphens on the following line, up to its end e. Each one
		    // is tried by laying out the current line's start through that hyphen, plus a hyphen
		    // and a space.
		    n = pTmpLayout.getLineStart(line);
		    e = pTmpLayout.getLineEnd(line + 1);

		    for (c = -1; (i < hyphenIdx.length)
			    && (hyphenIdx[i] + off < e); ++i) {

			// generate substring starting from the line start
			if (pInnerText != null) {
			    pInnerText.replace(0, pInnerText.length(), pText, n, hyphenIdx[i] + off);
			} else {
			    pInnerText = new SpannableStringBuilder(pText, n, hyphenIdx[i] + off);
			}
			pInnerText.append(HYPHEN_NEWLINE_SEQ);

			// Built only once; as a DynamicLayout it follows later replacements of pInnerText, so
			// no new layout is needed for each candidate.
			if (pInnerLayout == null) {
			    pInnerLayout = new DynamicLayout(
				    pInnerText, aTextPaint, aWidth, aAlign, aSpacingmult, aSpacingadd, aIncludepad
			    );
			}

			// c keeps the furthest candidate that still fits on one line, and the first candidate
			// that wraps ends the search.
			if (pInnerLayout.getLineCount() == 1) {
			    c = i;
			} else {
			    break;
			}
		    }

		    // check if was able to move
		    if (c != -1) {
			// insert hyphen + newline
			pText.insert(hyphenIdx[c] + off, HYPHEN_NEWLINE_SEQ);
			// Each insertion shifts the later text by two characters, so off adds that to every
			// stored index. i then resumes after the chosen hyphen, and the text is laid out
			// again.
			off += HYPHEN_NEWLINE_SEQ.length();

			i = c + 1;

			pTmpLayout = new StaticLayout(pText, aTextPaint, aWidth, aAlign, aSpacingmult, aSpacingadd, aIncludepad);
		    }
		}
	    } else {
		pTmpLayout = new StaticLayout(aSequence, aTextPaint, aWidth, aAlign, aSpacingmult, aSpacingadd, aIncludepad);
	    }

	    // ellipsize text to fit view bound
	    pLayout = ellipsize(pTmpLayout, aTextPaint, aWidth, aHeight, aAlign, aSpacingmult, aSpacingadd, aIncludepad);
	}

	return pLayout;
    }

    private static Layout ellipsize(Layout aLayout, TextPaint aTextPaint, int aWidth, int aHeight, Layout.Alignment aAlign,
                                    float aSpacingmult, float aSpacingadd, boolean aIncludepad) {
	Layout pLayout = aLayout;

	// check is vertical overflow exists
	if (pLayout.getHeight() > aHeight) {

	    SpannableStringBuilder pText;

	    // find line that vertical overflowed
	    int line, count = pLayout.getLineCount();
	    for (line = 0; line < count; ++line) {
		if (pLayout.getLineBottom(line) > aHeight) {
		    break;
		}
	    }
	    if (line == 0) {
		return null;// can't fit into the view
	    }

	    // When the layout's text is already a SpannableStringBuilder, it is shortened in place.
	    if (pLayout.getText() instanceof SpannableStringBuilder) {
		pText = (SpannableStringBuilder) pLayout.getText();
	    } else {
		pText = new SpannableStringBuilder(pLayout.getText());
	    }

	    // Cutting after the overflowing line leaves line + 1 lines. The last character becomes an
	    // ellipsis, and the loop below removes one more character before the ellipsis until at
	    // most line lines remain. If the height fits 3 of 5 lines, line is 3.
	    pText.delete(pLayout.getLineEnd(line), pText.length());
	    pText.replace(pText.length() - 1, pText.length(), ELLIPSIS_SEQ);

	    // check if it smaller than view and if not remove one more
	    pLayout = new StaticLayout(pText, aTextPaint, aWidth, aAlign, aSpacingmult, aSpacingadd, aIncludepad);
	    while (pLayout.getLineCount() > line) {
		pText.replace(pText.length() - 2, pText.length(), ELLIPSIS_SEQ);
		pLayout = new StaticLayout(pText, aTextPaint, aWidth, aAlign, aSpacingmult, aSpacingadd, aIncludepad);
	    }
	}

	return pLayout;
    }

    public static CharSequence ellipsize( CharSequence aSequence, TextPaint aTextPaint,
                                          int aWidth, int aLines,
                                          float aSpacingmult, float aSpacingadd, boolean aIncludepad ) {
        // Null when aLines is zero or negative, an empty sequence when not even the ellipsis fits,
        // and otherwise text that lays out in at most aLines lines.
        CharSequence pResult = null;

        if( aLines > 0 ) {
            Layout pLayout;

            int iLine = aLines - 1;

            pLayout = new StaticLayout(
                aSequence,
                aTextPaint, aWidth,
                Layout.Alignment.ALIGN_NORMAL,
                aSpacingmult, aSpacingadd,
                aIncludepad
            );

            SpannableStringBuilder pText;
            if( pLayout.getText() instanceof SpannableStringBuilder ) {
                pText = (SpannableStringBuilder)pLayout.getText();
            } else {
                pText = new SpannableStringBuilder( pLayout.getText() );
            }

            if( aLines < pLayout.getLineCount() ) {
                pText.delete( pLayout.getLineEnd( iLine ), pText.length() );
                pText.replace( pText.length() - 1, pText.length(), ELLIPSIS_SEQ );
            }

            pLayout = new StaticLayout(
                pText,
                aTextPaint, aWidth,
                Layout.Alignment.ALIGN_NORMAL,
                aSpacingmult, aSpacingadd,
                aIncludepad
            );

            // Each pass replaces the last two characters with one ellipsis, dropping one visible
            // character, until the text fits.
            while( pLayout.getLineCount() > aLines ) {
                if( pText.length() > 1 ) {
                    pText.replace( pText.length() - 2, pText.length(), ELLIPSIS_SEQ );
                } else {
                    return EMPTY_SEQ;
                }

                pLayout = new StaticLayout(
                    pText,
                    aTextPaint, aWidth,
                    Layout.Alignment.ALIGN_NORMAL,
                    aSpacingmult, aSpacingadd,
                    aIncludepad
                );
            }

            pResult = pLayout.getText();
        }

        return pResult;
    }

}
