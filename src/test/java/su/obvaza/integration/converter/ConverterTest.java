/*
 * Checks that Converter reads a semicolon CSV file and hands its records to processAndSaveBatch in
 * batches of the configured size, with a shorter last batch and no call for an empty file.
 */
package su.obvaza.integration.converter;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVRecord;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConverterTest {

    @Test
    void convertsInBatchesOfTheGivenSize(@TempDir Path dir) throws IOException {
        // Five rows with batch size 2 give batches of 2, 2 and 1; four rows divide evenly with no
        // trailing empty batch.
        assertThat(batches(dir, 5, 2)).containsExactly(List.of("1", "2"), List.of("3", "4"), List.of("5"));
        assertThat(batches(dir, 4, 2)).containsExactly(List.of("1", "2"), List.of("3", "4"));
        assertThat(batches(dir, 0, 2)).isEmpty();
    }

    /**
     * Writes rows of the form i;row and returns the first column of each batch in the order
     * Converter delivered them.
     */
    private static List<List<String>> batches(Path dir, int rows, int batchSize) throws IOException {
        var csv = new StringBuilder();
        for (int i = 1; i <= rows; i++) {
            csv.append(i).append(";row\n");
        }
        Path file = Files.writeString(dir.resolve(rows + ".csv"), csv);
        var batches = new ArrayList<List<String>>();
        // The anonymous subclass only records what it receives, so the test sees Converter's
        // batching and nothing else.
        new Converter(batchSize) {
            @Override
            protected void processAndSaveBatch(List<CSVRecord> records) {
                batches.add(records.stream().map(r -> r.get(0)).toList());
            }

            @Override
            protected String getNameProcess() {
                return "test";
            }
        }.convert(file.toString());
        return batches;
    }
}
