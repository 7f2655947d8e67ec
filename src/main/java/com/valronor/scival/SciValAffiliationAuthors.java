/*
 * Reads a SciVal affiliation-authors export through SciValCSV, takes the affiliation name from the
 * header line that starts with "Entity", and writes each author row into the
 * scival_affiliation_author table. Callers iterate records with forEachRecord and hand each one to
 * propagateToExtRDB. That stores every kept column as its own name/value row keyed by affiliation
 * name and Scopus author ID, replacing earlier rows for that pair. extrdbCreateTable sets up the
 * table and its indexes, and extrdbFlush calls the table's flush.
 */
package com.valronor.scival;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.logistics.ExtRDB;
import jp.ac.tokushima_u.db.logistics.ExtRDBCluster;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.logistics.Scopus;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * SciVal Affiliation Authors Profiles
 *
 */
public class SciValAffiliationAuthors extends SciValCSV {

    public static final String cn_Name = "Name";

    public static final String cn_Scholarly_Output = "Scholarly Output";

    public static final String cn_Most_recent_publication = "Most recent publication";

    public static final String cn_Scopus_author_ID = "Scopus author ID";

    static final String cn_Scopus_author_profile = "Scopus author profile";

    /**
     * Columns skipped when a record is stored, so the author profile column is never written to
     * the table.
     */
    static Set<String> s_omit_columns
            = new HashSet<>(Arrays.asList(cn_Scopus_author_profile));

    /**
     * Stays empty when no "Entity" header line exists; extrdbUpdate then rejects the name and
     * propagateToExtRDB stores nothing.
     */
    String affiliation_name = "";

    /**
     * get Affiliation Name
     *
     * @return
     */
    public String getAffiliationName() {
        return affiliation_name;
    }

    /**
     * constructor
     *
     * @param file
     * @param err
     */
    public SciValAffiliationAuthors(File file, PrintWriter err) {
        // The table starts at the header row beginning with the Name and Scholarly Output columns
        // and ends at a row that starts with four empty quoted cells; backslash-escaped quotes are
        // removed from data rows.
        super(file, "\"" + cn_Name + "\",\"" + cn_Scholarly_Output + "\",", "\"\",\"\",\"\",\"\",", true, err);
        // If several Entity lines appear, the last one wins.
        for (String line : head_part) {
            if (TextUtility.textIsValid(line) && line.startsWith("\"Entity\",")) {
                // Example: the line "Entity","Example Institute" leaves "Example Institute" after
                // the prefix, the leading quote is then dropped, and the cut at the next quote
                // yields Example Institute.
                affiliation_name = line.substring("\"Entity\",".length());
                if (affiliation_name.startsWith("\"")) {
                    affiliation_name = affiliation_name.substring(1);
                }
                int idx = affiliation_name.indexOf("\"");
                // With no closing quote indexOf gives -1, so the value is kept whole.
                if (idx > 0) {
                    affiliation_name = affiliation_name.substring(0, idx);
                }
            }
        }
    }

    /**
     * for each record
     *
     * @param callback
     * @param err
     * @return
     */
    public int forEachRecord(Consumer<CSVRecord> callback, PrintWriter err) {
        int num = 0;
        // Parses the buffered table text with its first row as header; an IOException is printed
        // to err when given, and the count of records already delivered is returned.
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
        extrdbUpdate(affiliation_name, rec, s_omit_columns, lastModified);
    }

    // Extensive PostgreSQL RDB Table for Affiliation-Authors
    /**
     * table: scival_affiliation_author
     */
    public static PgRDB.Column extrdb_c_affname = new PgRDB.Column("affname");
    public static ExtRDB.ExtRDBColumn extrdb_c_auid = new ExtRDB.ExtRDBColumn("auid", Scopus.auidHandler);
    public static PgRDB.Column extrdb_c_name = new PgRDB.Column("name");
    public static PgRDB.Column extrdb_c_value = new PgRDB.Column("value");
    /**
     * affname, auid and name must be non-null, while value may be null.
     */
    public static ExtRDB.ExtRDBTable extrdb_t_affiliation_author = new ExtRDB.ExtRDBTable(
            "scival_affiliation_author",
            extrdb_c_affname.notNull(),
            extrdb_c_auid.notNull(),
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
        // Indexes are built only when create returns true.
        if (extrdb_t_affiliation_author.create(cluster, renew)) {
            // The index made with the true flag over affname, auid and the age column is
            // registered as the replica identity; the other indexes cover lookups by the pair or
            // by a single column.
            extrdb_t_affiliation_author.setReplicaIdentity(
                    extrdb_t_affiliation_author.createIndex(true, extrdb_c_affname, extrdb_c_auid, ExtRDB.c_age)
            );
            extrdb_t_affiliation_author.createIndex(false, extrdb_c_affname, extrdb_c_auid);
            extrdb_t_affiliation_author.createIndex(extrdb_c_affname, false);
            extrdb_t_affiliation_author.createIndex(extrdb_c_auid, false);
            extrdb_t_affiliation_author.createIndex(extrdb_c_name, false);
        }
    }

    /**
     * update record to ExtRDB
     *
     * @param affiliation_name
     * @param rec
     * @param s_omits
     * @param lastModified
     */
    public static void extrdbUpdate(String affiliation_name, CSVRecord rec, Set<String> s_omits, long lastModified) {
        // Rows without an affiliation name or an author ID are skipped silently.
        if (!TextUtility.textIsValid(affiliation_name)) {
            return;
        }
        String auid = rec.get(cn_Scopus_author_ID);
        if (!TextUtility.textIsValid(auid)) {
            return;
        }
        // Each kept header column becomes one row of affname, auid, column name and cell value;
        // copying cvs0 for each row keeps rows from sharing a list. Example: a header of Name,
        // Scholarly Output, Most recent publication, Scopus author ID and Scopus author profile
        // yields four rows, the profile column being omitted.
        ArrayList<ArrayList<PgRDB.Value>> cvss = new ArrayList<>();
        var cvs0 = new ArrayList<PgRDB.Value>();
        cvs0.add(extrdb_c_affname.createValue(affiliation_name));
        cvs0.add(extrdb_c_auid.createValue(auid));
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
        // Rows matching this affiliation and author are deleted and the new set is inserted,
        // stamped with lastModified.
        extrdb_t_affiliation_author.deleteAndMultipleInsert(lastModified,
                new PgRDB.Where(
                        extrdb_c_affname.eq(affiliation_name),
                        extrdb_c_auid.eq(auid)),
                cvss
        );
    }

    /**
     * delete record from ExtRDB
     *
     * @param affiliation_name
     * @param auid
     * @param lastModified
     */
    public static void extrdbDelete(String affiliation_name, Scopus.ScopusAuId auid, long lastModified) {
        // Both the name and the author ID must be valid, or nothing is deleted.
        if (!TextUtility.textIsValid(affiliation_name)) {
            return;
        }
        if (!Logistics.isValid(auid)) {
            return;
        }
        extrdb_t_affiliation_author.delete(new PgRDB.Where(extrdb_c_affname.eq(affiliation_name), extrdb_c_auid.eq(auid)));
    }

    /**
     * flush
     */
    public static void extrdbFlush() {
        extrdb_t_affiliation_author.flush();
    }
}
