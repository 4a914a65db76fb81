/*
 * Wraps a semicolon-delimited CSV file so callers can loop over its records with for-each and
 * release the file with try-with-resources. The factory opens the reader and the parser together,
 * and iteration hands off to the parser, so records are read from disk one at a time as the loop
 * asks for them.
 */
package su.obvaza.integration.utils;

import java.io.FileReader;
import java.util.Iterator;

import lombok.AllArgsConstructor;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

@AllArgsConstructor
public class CsvAdapter implements AutoCloseable, Iterable<CSVRecord> {
    private final FileReader reader;
    private final CSVParser parser;

    public static CsvAdapter readCsvAsStream(String filePath) throws Exception {
        FileReader reader = new FileReader(filePath);
        // No header is set, so the first line comes back as an ordinary record.
        CSVParser parser = new CSVParser(reader, CSVFormat.DEFAULT
                .builder()
                .setDelimiter(';')
                .build());
        return new CsvAdapter(reader, parser);
    }

    @Override
    public void close() throws Exception {
        reader.close();
        parser.close();
    }

    @Override
    public Iterator<CSVRecord> iterator() {
        return parser.iterator();
    }
}
