/*
 * Tests for reading SciVal CSV exports from src/test/resources: the authors export's affiliation
 * name and record count, the order in which records are visited, the typed field getters with
 * their defaults, and what is reported for a missing file. Errors go to a PrintWriter over a
 * StringWriter, so each test can assert exactly what was reported. JUnit makes a new instance for
 * each test method, so err_text starts empty every time.
 */
package com.valronor.scival;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVRecord;
import org.junit.jupiter.api.Test;

class SciValCSVTest {

    /**
     * The path is relative to the working directory, so the tests must run from the project root;
     * SciValExtRDBTest reuses this helper.
     */
    static File resource(String name) {
        return new File("src/test/resources/" + name);
    }

    final StringWriter err_text = new StringWriter();
    final PrintWriter err = new PrintWriter(err_text, true);

    @Test
    void readsAuthorsExport() {
        var authors = new SciValAffiliationAuthors(resource("authors.csv"), err);
        assertEquals("Valronor University", authors.getAffiliationName());
        // The header and the affiliation line are not counted, only the three author records.
        assertEquals(3, authors.getNumberOfCSVLines());
        var names = new ArrayList<String>();
        assertEquals(3, authors.forEachRecord(rec -> names.add(rec.get("Name")), err));
        assertEquals(List.of("Aoki, Ken", "ONeil, Mary", "Unlinked, Person"), names);
        // The export's note line is the only thing reported: it is written tab-indented, with its
        // quotes kept, and it is not a record.
        assertEquals(List.of("\t\"Note: author counts are approximate\""), err_text.toString().lines().toList());
    }

    @Test
    void readsPublicationsExport() {
        var publications = new SciValPublications(resource("publications.csv"), err);
        assertEquals(4, publications.getNumberOfCSVLines());
        var titles = new ArrayList<String>();
        assertEquals(4, publications.forEachRecord(rec -> titles.add(rec.get("Title")), err));
        // Records with no id or a malformed id are still read and counted; the database test shows
        // only two EIDs from this file reach the table.
        assertEquals(List.of("Reading exports", "Second paper", "No id", "Bad id"), titles);
        assertEquals("", err_text.toString());
    }

    @Test
    void typedFieldsFallBackToDefault() {
        var recs = new ArrayList<CSVRecord>();
        new SciValPublications(resource("publications.csv"), err).forEachRecord(recs::add, err);
        var first = recs.get(0);
        var second = recs.get(1);
        // The first record has every field; the second leaves Citations, SNIP and Topic Cluster
        // name empty, so each getter returns the default it was given.
        assertEquals("CSV files", SciValCSV.getRecText(first, "Topic name", "none"));
        assertEquals(12, SciValCSV.getRecInteger(first, "Citations", -1));
        assertEquals(1.25, SciValCSV.getRecReal(first, "Field-Weighted Citation Impact", -1));
        assertEquals("none", SciValCSV.getRecText(second, "Topic Cluster name", "none"));
        assertEquals(-1, SciValCSV.getRecInteger(second, "Citations", -1));
        assertEquals(-1, SciValCSV.getRecReal(second, "SNIP (publication year)", -1));
        assertEquals("none", SciValCSV.getRecText(recs.get(2), "Reference", "none"));
        // Text that is not a number gives the default instead of throwing: Title is not an
        // integer, and a date such as 2021-03-15 is not a real.
        assertEquals(-1, SciValCSV.getRecInteger(first, "Title", -1));
        assertEquals(-1, SciValCSV.getRecReal(first, "Full date", -1));
    }

    @Test
    void missingFileIsReported() {
        var file = resource("missing.csv");
        // The constructor does not throw on a missing file; forEachRecord visits nothing, returns
        // 0 and reports one line.
        assertEquals(0, new SciValAffiliationAuthors(file, err).forEachRecord(rec -> { }, err));
        assertEquals(0, new SciValPublications(file, err).forEachRecord(rec -> { }, err));
        var lines = err_text.toString().lines().toList();
        // One line per reader, so each reader reports the missing file once, and the first line
        // names the file.
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).contains("missing.csv"), lines.get(0));
    }
}
