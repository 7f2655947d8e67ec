/*
 * Stand-in for the maker's jp.ac.tokushima_u.db.logistics.Logistics:
 * only the cluster for look-ups and the id checks that the scival classes call.
 */
package jp.ac.tokushima_u.db.logistics;

/**
 * Logistics
 *
 */
public class Logistics {

    /**
     * the cluster that look-ups use, set by the caller at start
     */
    public static ExtRDBCluster<ExtRDB> extrdbCluster;

    /**
     * @param id
     * @return true for a non-null, well-formed id
     */
    public static boolean isValid(Scopus.ScopusArticleId id) {
        return id != null && id.number != null;
    }

    /**
     * @param id
     * @return true for a non-null, well-formed id
     */
    public static boolean isValid(Scopus.ScopusAuId id) {
        return id != null && id.number != null;
    }
}
