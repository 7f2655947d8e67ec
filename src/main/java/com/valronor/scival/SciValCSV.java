/*
 * Splits a SciVal export file into three line groups and records the file's modification time. The
 * groups are the text before the table, the table itself buffered as CSV text, and the text after
 * it. Subclasses pass the prefixes that mark the table's header row and its end row, then read the
 * table with createCSVParser. The static helpers read one cell as text, integer or real, and treat
 * a blank cell or "-" as absent.
 */
package com.valronor.scival;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;

import jp.ac.tokushima_u.db.common.IOUtility;
import jp.ac.tokushima_u.db.common.TextUtility;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * SciValCSV base class
 *
 */
public class SciValCSV {

    /**
     * Lines before the table start; subclasses search them for metadata.
     */
    ArrayList<String> head_part = new ArrayList<>();
    StringBuilder csv_part = new StringBuilder();
    /**
     * Counts the header row plus each data row.
     */
    int csv_part_lines = 0;
    ArrayList<String> tail_part = new ArrayList<>();
    long lastModified;

    SciValCSV(File file, String csv_start, String csv_end, boolean escape_dquote, PrintWriter err) {
        // Kept so subclasses can stamp database rows.
        lastModified = file.lastModified();
        try (var rdr = new BufferedReader(IOUtility.openReader(file))) {
            while (true) {
                String line = rdr.readLine();
                if (line == null) {
                    break;
                }
                // The table header is found by prefix match alone.
                if (!line.startsWith(csv_start)) {
                    head_part.add(line);
                    continue;
                }
                csv_part.append(line).append("\n");
                csv_part_lines++;
                while (true) {
                    line = rdr.readLine();
                    if (line == null) {
                        break;
                    }
                    // The ending line is consumed and kept in neither part; a null csv_end leaves
                    // only end of file or a line rejected by textIsValid to end the table.
                    if (csv_end != null && line.startsWith(csv_end)) {
                        break;
                    }
                    if (!TextUtility.textIsValid(line)) {
                        break;
                    }
                    // When escape_dquote is set, each backslash-quote pair is removed from data
                    // rows; the header row is never altered.
                    csv_part.append(escape_dquote ? line.replaceAll("\\\\\"", "") : line).append("\n");
                    csv_part_lines++;
                }
                while (true) {
                    line = rdr.readLine();
                    if (line == null) {
                        break;
                    }
                    if (!line.startsWith("\"© ")) {
                        if (err != null) {
                            err.println("\t" + line);
                        }
                    }
                    tail_part.add(line);
                }
            }
        } catch (IOException ex) {
            if (err != null) {
                err.println(ex);
            }
        }
    }

    public int getNumberOfCSVLines() {
        // Subtracting one leaves out the header row, so this gives -1 when no table was found.
        return csv_part_lines - 1;
    }

    CSVParser createCSVParser() throws IOException {
        return new CSVParser(
                new StringReader(csv_part.toString()),
                CSVFormat.DEFAULT.withFirstRecordAsHeader()
        );
    }

    public static String getRecText(CSVRecord rec, String cn, String dv) {
        String v = rec.get(cn);
        if (TextUtility.textIsValid(v)) {
            // A lone dash marks a missing value and falls back to dv, as a blank cell does.
            if (!"-".equals(v)) {
                return v;
            }
        }
        return dv;
    }

    public static int getRecInteger(CSVRecord rec, String cn, int dv) {
        String v = rec.get(cn);
        if (TextUtility.textIsValid(v)) {
            if (!"-".equals(v)) {
                // Example: "12" returns 12, while "-" or "n/a" returns dv.
                if (TextUtility.textIsInteger(v)) {
                    return TextUtility.textToInteger(v);
                }
            }
        }
        return dv;
    }

    public static double getRecReal(CSVRecord rec, String cn, double dv) {
        String v = rec.get(cn);
        if (TextUtility.textIsValid(v)) {
            if (!"-".equals(v)) {
                if (TextUtility.textIsReal(v)) {
                    return TextUtility.textToReal(v);
                }
            }
        }
        return dv;
    }

}
