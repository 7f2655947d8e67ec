/*
 * Stand-in for the maker's jp.ac.tokushima_u.db.common.IOUtility:
 * only the reader that SciValCSV opens.
 */
package jp.ac.tokushima_u.db.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * file input
 *
 */
public class IOUtility {

    /**
     * open a UTF-8 text file, past a leading byte-order mark
     *
     * @param file
     * @return reader
     * @throws IOException where the file cannot be opened
     */
    public static Reader openReader(File file) throws IOException {
        var rdr = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
        rdr.mark(1);
        if (rdr.read() != '\uFEFF') {
            rdr.reset();
        }
        return rdr;
    }
}
