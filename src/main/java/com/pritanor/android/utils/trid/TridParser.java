/*
 * Splits the AR or IR prefix off a trid; extractTrid is parseTrid without the flag.
 */
package com.pritanor.android.utils.trid;

import android.util.Pair;

public final class TridParser {

    public static final TridParser instance = new TridParser();

    private TridParser() {
    }

    /** The trid without its two-letter AR or IR prefix; any other trid as it is. */
    public String extractTrid(String trid) {
        return parseTrid(trid).second;
    }

    /** Whether the trid has the AR or IR prefix, and the trid without it. */
    public Pair<Boolean, String> parseTrid(String trid) {
        // A null trid throws here. The check is case-sensitive, so "AR123" gives (true, "123")
        // while "ar123" gives (false, "ar123").
        boolean prefixed = trid.startsWith("AR") || trid.startsWith("IR");
        return new Pair<>(prefixed, prefixed ? trid.substring(2) : trid);
    }
}
