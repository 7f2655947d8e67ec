/*
 * Reads a SciVal publications export through SciValCSV, stores each publication in the
 * scival_publication table and reads those rows back into a PublicationInfo. Each publication is
 * kept as name/value rows keyed by Scopus EID. Records flow from forEachRecord to
 * propagateToExtRDB, which drops the Reference and Abstract columns and replaces all rows for the
 * EID. extrdbRetrievePublicationInfo queries the table through the shared Logistics cluster and
 * feeds each name/value row into PublicationInfo.set, which turns the known SciVal columns into
 * typed fields. The table is set up by extrdbCreateTable.
 */
package com.valronor.scival;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.logistics.ExtRDB;
import jp.ac.tokushima_u.db.logistics.ExtRDBCluster;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.logistics.Scopus;
import jp.ac.tokushima_u.db.logistics.Scopus.ScopusArticleId;
import jp.ac.tokushima_u.db.utlf.content.UDate;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * SciValPublications: extrdb
 *
 */
public class SciValPublications extends SciValCSV {

    public static final String cn_Year = "Year";
    public static final String cn_Full_date = "Full date";
    public static final String cn_SNIP = "SNIP (publication year)";
    public static final String cn_CiteScore = "CiteScore (publication year)";
    public static final String cn_CiteScore_percentile = "CiteScore percentile (publication year) *";
    public static final String cn_Citations = "Citations";
    public static final String cn_FWCI = "Field-Weighted Citation Impact";
    public static final String cn_FWO_TCP = "Field-Weighted Outputs in Top Citation Percentiles, per percentile";

    static final String cn_Reference = "Reference";
    static final String cn_Abstract = "Abstract";
    public static final String cn_EID = "EID";

    public static final String cn_Topic_Cluster_name = "Topic Cluster name";
    public static final String cn_Topic_Cluster_number = "Topic Cluster number";
    public static final String cn_Topic_Cluster_Prominence_Percentile = "Topic Cluster Prominence Percentile";
    public static final String cn_Topic_name = "Topic name";
    public static final String cn_Topic_number = "Topic number";
    public static final String cn_Topic_Prominence_Percentile = "Topic Prominence Percentile";
    public static final String cn_Topic_strength = "Publication link to Topic strength";

    /**
     * Columns never written to the table.
     */
    static Set<String> s_omit_columns = new HashSet<>(Arrays.asList(cn_Reference, cn_Abstract));

    /**
     * constructor
     *
     * @param file
     * @param err
     */
    public SciValPublications(File file, PrintWriter err) {
        // The table starts at the Title/Authors header row and, having no end marker, runs until a
        // line rejected by textIsValid or end of file; escaped quotes are left as they are.
        super(file, "\"Title\",\"Authors\",", null, false, err);
    }

    /**
     * for each record
     *
     * @param callback
     * @param err
     * @return
     */
    public int forEachRecord(Consumer<CSVRecord> callback, PrintWriter err) {
        // With no buffered table text there is nothing to parse, so zero records are reported.
        if (!TextUtility.textIsValid(csv_part)) {
            return 0;
        }
        int num = 0;
        // An IOException is printed to err when given, and the count of records already delivered
        // is returned.
        try (CSVParser parser = createCSVParser()) {
            for (CSVRecord rec : parser) {
                callback.accept(rec);
                num++;
            }
        } catch (IOException ex) {
            if (err != null) {
                err.println(ex);
            }
        }
        return num;
    }

    /**
     * propagate CSV record to ExtRDB
     *
     * @param rec
     * @param err
     */
    public void propagateToExtRDB(CSVRecord rec,
            PrintWriter err) {
        // The file's modification time becomes the age stamp of the stored rows.
        extrdbUpdate(rec, s_omit_columns, lastModified);
    }

    // Extensive PostgreSQL RDB Table for Publications
    /**
     * table: scival_publication
     */
    public static ExtRDB.ExtRDBColumn extrdb_c_eid = new ExtRDB.ExtRDBColumn("eid", Scopus.eidHandler);
    public static PgRDB.Column extrdb_c_name = new PgRDB.Column("name");
    public static PgRDB.Column extrdb_c_value = new PgRDB.Column("value");
    public static ExtRDB.ExtRDBTable extrdb_t_publication = new ExtRDB.ExtRDBTable(
            "scival_publication",
            extrdb_c_eid.notNull(),
            extrdb_c_name.notNull(),
            extrdb_c_value
    );

    /**
     * create table
     *
     * @param cluster
     * @param renew
     */
    public static void extrdbCreateTable(ExtRDBCluster<ExtRDB> cluster, boolean renew) {
        // Indexes are added only when create returns true; the index built with the true flag over
        // eid and the age column becomes the replica identity.
        if (extrdb_t_publication.create(cluster, renew)) {
            extrdb_t_publication.setReplicaIdentity(
                    extrdb_t_publication.createIndex(true, extrdb_c_eid, ExtRDB.c_age)
            );
            extrdb_t_publication.createIndex(extrdb_c_eid, false);
            extrdb_t_publication.createIndex(extrdb_c_name, false);
        }
    }

    /**
     * update record to ExtRDB
     *
     * @param rec
     * @param s_omits
     * @param lastModified
     */
    public static void extrdbUpdate(CSVRecord rec, Set<String> s_omits, long lastModified) {
        // A blank EID, or one whose parsed ScopusArticleId is not valid, leaves the table
        // untouched.
        String v = rec.get(cn_EID);
        if (!TextUtility.textIsValid(v)) {
            return;
        }
        ScopusArticleId scopusId = new ScopusArticleId(v);
        if (!Logistics.isValid(scopusId)) {
            return;
        }
        // One row per kept header column holds eid, column name and cell value, and each row
        // copies cvs0 so rows do not share a list. Example: a header of Title, Authors, Year,
        // Reference, Abstract and EID yields four rows, for Title, Authors, Year and EID.
        ArrayList<ArrayList<PgRDB.Value>> cvss = new ArrayList<>();
        var cvs0 = new ArrayList<PgRDB.Value>();
        cvs0.add(extrdb_c_eid.createValue(scopusId));
        for (var cn : rec.getParser().getHeaderNames()) {
            if (!TextUtility.textIsValid(cn)) {
                continue;
            }
            if (s_omits != null && s_omits.contains(cn)) {
                continue;
            }
            var cvs = new ArrayList<PgRDB.Value>(cvs0);
            cvs.add(extrdb_c_name.createValue(cn));
            cvs.add(extrdb_c_value.createValue(rec.get(cn)));
            cvss.add(cvs);
        }
        // Rows for this EID are deleted and the new set is inserted, stamped with lastModified.
        extrdb_t_publication.deleteAndMultipleInsert(lastModified,
                new PgRDB.Where(extrdb_c_eid.eq(scopusId)),
                cvss
        );
    }

    /**
     * delete record from ExtRDB
     *
     * @param eid
     * @param lastModified
     */
    public static void extrdbDelete(ScopusArticleId eid, long lastModified) {
        // An invalid EID deletes nothing.
        if (!Logistics.isValid(eid)) {
            return;
        }
        extrdb_t_publication.delete(new PgRDB.Where(extrdb_c_eid.eq(eid)));
    }

    /**
     * flush
     */
    public static void extrdbFlush() {
        extrdb_t_publication.flush();
    }

    /**
     * publication information container
     */
    public static class PublicationInfo extends ExtRDB.CommonValues {

        /**
         * Set from the age column of the first row the query returns.
         */
        public long age = 0;
        public ScopusArticleId eid;

        public ScopusArticleId getScopusArticleId() {
            return eid;
        }
        /**
         * Each value field starts at -1 or null, which marks a column that set never filled.
         */
        public int v_year = -1;
        public UDate v_full_date = null;
        public double v_snip = -1;
        public double v_citescore = -1;
        public double v_citescore_percentile = -1;
        public int v_citations = -1;
        public double v_fwci = -1;
        public double v_fwo_tcp = -1;
        public String v_topic_cluster_name = null;
        public String v_topic_cluster_number = null;
        public double v_topic_cluster_prominence_percentile = -1;
        public String v_topic_name = null;
        public String v_topic_number = null;
        public double v_topic_prominence_percentile = -1;
        public String v_topic_strength = null;

        /**
         * constructor
         *
         * @param scopusArticleId
         * @param ageValue
         */
        PublicationInfo(ScopusArticleId scopusArticleId, long ageValue) {
            eid = scopusArticleId;
            age = ageValue;
        }

        /**
         * set data
         *
         * @param cn column name
         * @param v field value
         */
        void set(String cn, String v) {
            // Blank names, blank values and the dash placeholder leave every field unchanged.
            if (!TextUtility.textIsValid(cn)) {
                return;
            }
            if (!TextUtility.textIsValid(v)) {
                return;
            }
            if ("-".equals(v)) {
                return;
            }
            // Column names not listed here match no case and are ignored.
            switch (cn) {
                // The EID comes from the constructor, so the stored EID value is not read again.
                case SciValPublications.cn_EID:
                    break;
                case SciValPublications.cn_Year:
                    // The current field value is passed as the default to the conversion, the same
                    // pattern every numeric case below follows.
                    v_year = TextUtility.textToInteger(v, v_year);
                    break;
                case SciValPublications.cn_Full_date:
                    // The full date is built by UDate from the raw cell text.
                    v_full_date = new UDate(v);
                    break;
                case SciValPublications.cn_SNIP:
                    v_snip = TextUtility.textToReal(v, v_snip);
                    break;
                case SciValPublications.cn_CiteScore:
                    v_citescore = TextUtility.textToReal(v, v_citescore);
                    break;
                case SciValPublications.cn_CiteScore_percentile:
                    v_citescore_percentile = TextUtility.textToReal(v, v_citescore_percentile);
                    break;
                case SciValPublications.cn_Citations:
                    v_citations = TextUtility.textToInteger(v, v_citations);
                    break;
                case SciValPublications.cn_FWCI:
                    v_fwci = TextUtility.textToReal(v, v_fwci);
                    break;
                case SciValPublications.cn_FWO_TCP:
                    v_fwo_tcp = TextUtility.textToReal(v, v_fwo_tcp);
                    break;
                case SciValPublications.cn_Topic_Cluster_name:
                    // Topic cluster and topic names, numbers and strength are kept as raw strings.
                    v_topic_cluster_name = v;
                    break;
                case SciValPublications.cn_Topic_Cluster_number:
                    v_topic_cluster_number = v;
                    break;
                case SciValPublications.cn_Topic_Cluster_Prominence_Percentile:
                    v_topic_cluster_prominence_percentile = TextUtility.textToReal(v, v_topic_cluster_prominence_percentile);
                    break;
                case SciValPublications.cn_Topic_name:
                    v_topic_name = v;
                    break;
                case SciValPublications.cn_Topic_number:
                    v_topic_number = v;
                    break;
                case SciValPublications.cn_Topic_Prominence_Percentile:
                    v_topic_prominence_percentile = TextUtility.textToReal(v, v_topic_prominence_percentile);
                    break;
                case SciValPublications.cn_Topic_strength:
                    v_topic_strength = v;
                    break;
            }
        }
    }

    /**
     * look up publication information
     *
     * @param scopusid
     * @return PublicationInfo
     */
    public static PublicationInfo extrdbRetrievePublicationInfo(ScopusArticleId scopusid) {
        // Returns null for an invalid id, when no rows match, or after an SQL error.
        if (!Logistics.isValid(scopusid)) {
            return null;
        }
        PublicationInfo pi = null;
        try {
            // Each result row holds age, eid, name and value in the order given to Fields, which
            // the indexes 0, 2 and 3 below rely on; the where clause compares eid with
            // scopusid.getLocalId(1).
            List<List<String>> list = Logistics.extrdbCluster.select(
                    new PgRDB.Fields(ExtRDB.c_age, extrdb_c_eid, extrdb_c_name, extrdb_c_value),
                    new PgRDB.From(extrdb_t_publication.getTable()),
                    new PgRDB.Where(extrdb_c_eid.eq(scopusid.getLocalId(1))),
                    new PgRDB.OrderBy(ExtRDB.c_age)
            );
            if (list != null && !list.isEmpty()) {
                // The first row in age order supplies the age.
                pi = new PublicationInfo(scopusid, TextUtility.textToLong(list.get(0).get(0)));
                // Rows are applied in age order, so when a column has rows of several ages the
                // last one read wins.
                for (var rec : list) {
                    pi.set(rec.get(2), rec.get(3));
                }
            }
        } catch (SQLException ex) {
            // The error is logged to standard error; pi is still null because select threw before
            // it was assigned.
            ExtRDB.printSQLError(System.err, "extrdbRetrievePublicationInfo.select", ex);
        }
        return pi;
    }
}
