/*
 * Integration tests that write SciVal exports through the SciVal classes into the PostgreSQL
 * database at SCIVAL_DB_URL, then check the tables with plain SQL over a separate JDBC connection.
 * Each stored field becomes one row keyed by the affiliation and author id, or by the EID, with
 * its name, its value and an age. Before each test both tables are dropped and created again, so
 * no test sees another's rows; the static connection and the static Logistics.extrdbCluster are
 * shared by all of them. Inserts and deletes are queued and reach the table only on extrdbFlush.
 */
package com.valronor.scival;

import static com.valronor.scival.SciValCSVTest.resource;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import jp.ac.tokushima_u.db.logistics.ExtRDB;
import jp.ac.tokushima_u.db.logistics.ExtRDBCluster;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.logistics.Scopus;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * needs the PostgreSQL database at SCIVAL_DB_URL
 */
class SciValExtRDBTest {

    /**
     * Auto-commit connection used only to check results; it sees committed rows only, so counts
     * taken before a flush are zero.
     */
    static Connection db;

    @BeforeAll
    static void connect() throws Exception {
        String url = System.getenv("SCIVAL_DB_URL");
        db = DriverManager.getConnection(url);
        Logistics.extrdbCluster = new ExtRDBCluster<ExtRDB>(new ExtRDB(url));
    }

    @BeforeEach
    void renew() {
        // true drops each table first, which also removes any indexes made on it before they are
        // made again.
        SciValAffiliationAuthors.extrdbCreateTable(Logistics.extrdbCluster, true);
        SciValPublications.extrdbCreateTable(Logistics.extrdbCluster, true);
    }

    /**
     * Each row becomes its fields joined by "|", with a SQL NULL written as "null"; for example
     * "Valronor University|57200000001|0|5|ONeil, Mary".
     */
    static List<String> rows(String sql) throws Exception {
        var rows = new ArrayList<String>();
        try (var rs = db.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                var fields = new ArrayList<String>();
                for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                    fields.add(rs.getString(c));
                }
                rows.add(String.join("|", fields));
            }
        }
        return rows;
    }

    static void importAuthors(File file) {
        var authors = new SciValAffiliationAuthors(file, null);
        // No flush here, so storesAuthors can check that nothing is stored before extrdbFlush.
        authors.forEachRecord(rec -> authors.propagateToExtRDB(rec, null), null);
    }

    static void importPublications() {
        var publications = new SciValPublications(resource("publications.csv"), null);
        publications.forEachRecord(rec -> publications.propagateToExtRDB(rec, null), null);
        SciValPublications.extrdbFlush();
    }

    @Test
    void createsTablesWithIndexes() throws Exception {
        for (var table : List.of("scival_affiliation_author", "scival_publication")) {
            // In pg_class, relreplident 'i' means that the replica identity uses an index.
            assertEquals(List.of("i"), rows("SELECT relreplident FROM pg_class WHERE relname = '" + table + "'"));
        }
        assertEquals(List.of("5"), rows("SELECT count(*) FROM pg_indexes WHERE tablename = 'scival_affiliation_author'"));
        assertEquals(List.of("3"), rows("SELECT count(*) FROM pg_indexes WHERE tablename = 'scival_publication'"));
        var identity = rows("SELECT pg_get_indexdef(indexrelid) FROM pg_index WHERE indisreplident"
                + " AND indrelid = 'scival_publication'::regclass").get(0);
        // The replica identity index is unique on (eid, age); every field row of one record gets
        // its own age, so the rows of one EID never collide.
        assertTrue(identity.contains("UNIQUE") && identity.endsWith("(eid, age)"), identity);
        importPublications();
        // 22 rows are 2 stored EIDs times 11 fields, still present after a create with false.
        SciValPublications.extrdbCreateTable(Logistics.extrdbCluster, false);
        assertEquals(List.of("22"), rows("SELECT count(*) FROM scival_publication"));
    }

    @Test
    void storesAuthors(@TempDir File dir) throws Exception {
        var file = resource("authors.csv");
        var no_entity = new File(dir, "no_entity.csv");
        // Writes a copy of the export without its Entity line; importing that copy stores nothing,
        // so the 12 rows counted after the flush come from the full file alone.
        Files.write(no_entity.toPath(), Files.readAllLines(file.toPath()).stream()
                .filter(line -> !line.startsWith("\"Entity\"")).toList());
        importAuthors(no_entity);
        importAuthors(file);
        String count = "SELECT count(*) FROM scival_affiliation_author";
        assertEquals(List.of("0"), rows(count));
        SciValAffiliationAuthors.extrdbFlush();
        // 12 rows are 2 authors times 6 fields; "Unlinked, Person" is not stored.
        assertEquals(List.of("12"), rows(count));
        importAuthors(file);
        SciValAffiliationAuthors.extrdbFlush();
        // Importing again replaces each author's rows, so the count stays at 12.
        assertEquals(List.of("12"), rows(count));
        assertEquals(List.of("Valronor University|57200000001|0|5|ONeil, Mary",
                "Valronor University|7004567890|0|5|Aoki, Ken"),
                rows("SELECT affname, auid, min(age) - " + file.lastModified() + ", max(age) - min(age),"
                        + " string_agg(value, '') FILTER (WHERE name = 'Name')"
                        + " FROM scival_affiliation_author GROUP BY affname, auid ORDER BY auid"));
        assertEquals(List.of(), rows("SELECT 1 FROM scival_affiliation_author WHERE name = 'Scopus author profile'"));
    }

    @Test
    void storesPublications() throws Exception {
        importPublications();
        assertEquals(List.of("2-s2.0-85100000001|11", "2-s2.0-85200000002|11"),
                rows("SELECT eid, count(*) FROM scival_publication GROUP BY eid ORDER BY eid"));
        // The Reference and Abstract columns are not stored.
        assertEquals(List.of(), rows("SELECT 1 FROM scival_publication WHERE name IN ('Reference', 'Abstract')"));
        assertEquals(List.of("Databases"), rows("SELECT value FROM scival_publication"
                + " WHERE eid = '2-s2.0-85200000002' AND name = 'Topic name'"));
    }

    @Test
    void deletesRecords() throws Exception {
        importAuthors(resource("authors.csv"));
        SciValAffiliationAuthors.extrdbFlush();
        importPublications();
        // Deletes are queued like inserts and run on the flushes below; the publications were
        // already flushed by importPublications, so the delete removes stored rows.
        SciValAffiliationAuthors.extrdbDelete("Valronor University", new Scopus.ScopusAuId("7004567890"), 0);
        SciValPublications.extrdbDelete(new Scopus.ScopusArticleId("2-s2.0-85100000001"), 0);
        SciValAffiliationAuthors.extrdbFlush();
        SciValPublications.extrdbFlush();
        assertEquals(List.of("57200000001"), rows("SELECT DISTINCT auid FROM scival_affiliation_author"));
        assertEquals(List.of("2-s2.0-85200000002"), rows("SELECT DISTINCT eid FROM scival_publication"));
    }

    @Test
    void retrievesPublicationInfo() {
        importPublications();
        var pi = SciValPublications.extrdbRetrievePublicationInfo(new Scopus.ScopusArticleId("2-s2.0-85100000001"));
        assertEquals("2-s2.0-85100000001", pi.getScopusArticleId().toString());
        // The info's age is the export's last-modified time, the age of its first stored row.
        assertEquals(resource("publications.csv").lastModified(), pi.age);
        assertEquals(List.of("2021", "2021-03-15", "1.1", "4.5", "12", "1.25", "Data Science", "CSV files"),
                List.of("" + pi.v_year, "" + pi.v_full_date, "" + pi.v_snip, "" + pi.v_citescore,
                        "" + pi.v_citations, "" + pi.v_fwci, pi.v_topic_cluster_name, pi.v_topic_name));
        // A bare EID number finds the same record; empty fields come back as -1 or null, and a
        // year-month date stays as it is.
        pi = SciValPublications.extrdbRetrievePublicationInfo(new Scopus.ScopusArticleId("85200000002"));
        assertEquals(List.of("2024", "2024-07", "-1.0", "-1.0", "-1", "-1.0", "null", "Databases"),
                List.of("" + pi.v_year, "" + pi.v_full_date, "" + pi.v_snip, "" + pi.v_citescore,
                        "" + pi.v_citations, "" + pi.v_fwci, "" + pi.v_topic_cluster_name, pi.v_topic_name));
        // An EID with no stored rows gives null.
        assertNull(SciValPublications.extrdbRetrievePublicationInfo(new Scopus.ScopusArticleId("2-s2.0-1")));
        var cluster = Logistics.extrdbCluster;
        // The cluster is restored in finally, so the tests that follow still reach the database
        // even if the assertion fails.
        Logistics.extrdbCluster = null;
        try {
            assertNull(SciValPublications.extrdbRetrievePublicationInfo(new Scopus.ScopusArticleId("n/a")));
        } finally {
            Logistics.extrdbCluster = cluster;
        }
    }
}
