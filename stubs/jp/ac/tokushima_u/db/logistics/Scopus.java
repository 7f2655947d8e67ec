/*
 * Stand-in for the maker's jp.ac.tokushima_u.db.logistics.Scopus:
 * only the Scopus ids and column handlers that the scival classes call.
 */
package jp.ac.tokushima_u.db.logistics;

import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Scopus
 *
 */
public class Scopus {

    static final Pattern p_eid = Pattern.compile("(?:2-s2\\.0-)?(\\d+)");
    static final Pattern p_digits = Pattern.compile("\\d+");

    /**
     * Scopus EID: 2-s2.0-NUMBER
     */
    public static class ScopusArticleId {

        final String number;

        /**
         * @param eid the EID, or its bare number
         */
        public ScopusArticleId(String eid) {
            var m = p_eid.matcher(eid.trim());
            number = m.matches() ? m.group(1) : null;
        }

        /**
         * @param n 0: the prefix 2-s2.0, 1: the number
         * @return that part of the EID
         */
        public String getLocalId(int n) {
            return new String[]{"2-s2.0", number}[n];
        }

        @Override
        public String toString() {
            return "2-s2.0-" + number;
        }
    }

    /**
     * Scopus author id
     */
    public static class ScopusAuId {

        final String number;

        /**
         * @param auid text holding the author id's digits
         */
        public ScopusAuId(String auid) {
            var m = p_digits.matcher(auid);
            number = m.find() ? m.group() : null;
        }

        @Override
        public String toString() {
            return number;
        }
    }

    /**
     * the whole EID kept for an id or its text
     */
    public static final Function<Object, String> eidHandler = v -> new ScopusArticleId(v.toString()).toString();

    /**
     * the author id's digits kept for an id or its text
     */
    public static final Function<Object, String> auidHandler = v -> new ScopusAuId(v.toString()).toString();
}
