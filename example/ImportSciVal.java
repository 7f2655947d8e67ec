/*
 * Example: stores a SciVal authors export and a publications export in the PostgreSQL database
 * at SCIVAL_DB_URL, then looks each publication up again.
 */
import java.io.File;
import java.io.PrintWriter;

import com.valronor.scival.SciValAffiliationAuthors;
import com.valronor.scival.SciValPublications;

import jp.ac.tokushima_u.db.logistics.ExtRDB;
import jp.ac.tokushima_u.db.logistics.ExtRDBCluster;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.logistics.Scopus;

public class ImportSciVal {

    /**
     * Nothing is written until extrdbFlush, so the two reading passes must finish and flush before
     * the look-up pass, or the look-ups find no rows.
     */
    public static void main(String[] args) {
        // Autoflush pushes each reported line to stderr at once; the same writer collects errors
        // from reading the exports and from storing their records.
        var err = new PrintWriter(System.err, true);
        // The look-ups read this static cluster, so it must be set before any look-up runs; with
        // one member, changes and look-ups both go to the database at SCIVAL_DB_URL.
        Logistics.extrdbCluster = new ExtRDBCluster<ExtRDB>(new ExtRDB(System.getenv("SCIVAL_DB_URL")));
        // false keeps an existing table and its rows; the database test shows 22 publication rows
        // still there after a second create with false.
        SciValAffiliationAuthors.extrdbCreateTable(Logistics.extrdbCluster, false);
        SciValPublications.extrdbCreateTable(Logistics.extrdbCluster, false);

        var authors = new SciValAffiliationAuthors(new File(args[0]), err);
        var publications = new SciValPublications(new File(args[1]), err);
        System.out.println("affiliation: " + authors.getAffiliationName());
        System.out.println("authors: " + authors.getNumberOfCSVLines() + " records");
        System.out.println("publications: " + publications.getNumberOfCSVLines() + " records");

        // Each record's rows are only queued here; the database test counts zero author rows until
        // extrdbFlush runs.
        authors.forEachRecord(rec -> authors.propagateToExtRDB(rec, err), err);
        publications.forEachRecord(rec -> publications.propagateToExtRDB(rec, err), err);
        SciValAffiliationAuthors.extrdbFlush();
        SciValPublications.extrdbFlush();

        // Reads the publications export a second time, after the flush, so each EID can be checked
        // against what was stored.
        publications.forEachRecord(rec -> {
            String eid = rec.get(SciValPublications.cn_EID);
            // ScopusArticleId takes the full 2-s2.0- form or the bare number; the look-up gives
            // null for an EID with no stored rows.
            var pi = SciValPublications.extrdbRetrievePublicationInfo(new Scopus.ScopusArticleId(eid));
            // A field left empty in the export comes back as -1 for numbers and null for text, as
            // the database test shows.
            System.out.println(eid + ": " + (pi == null ? "not stored"
                    : "year " + pi.v_year + ", date " + pi.v_full_date + ", citations " + pi.v_citations
                    + ", FWCI " + pi.v_fwci + ", topic " + pi.v_topic_name));
        }, err);
    }
}
