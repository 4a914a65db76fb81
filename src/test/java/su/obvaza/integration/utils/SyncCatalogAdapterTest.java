/*
 * Checks that moveToBad archives a failed CSV as bz2 in a sibling bad folder, with the error
 * report appended to its content.
 */
package su.obvaza.integration.utils;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SyncCatalogAdapterTest {

    @Test
    void moveToBadArchivesFileWithErrorReport(@TempDir Path dir) throws IOException {
        Path csv = Files.writeString(dir.resolve("promo.csv"), "P1;Name\n");

        SyncCatalogAdapter.moveToBad(csv.toString(), new SyncCatalogAdapter.ErrorDescription(
                "broken row", LocalDateTime.of(2026, 5, 4, 3, 2), "stack"));

        try (var files = Files.list(dir.resolve("bad"))) {
            // orElseThrow fails the test when no .bz2 file was written.
            Path archive = files.toList().stream().filter(p -> p.toString().endsWith(".bz2")).findFirst().orElseThrow();
            assertThat(archive.getFileName().toString()).matches("promo\\.csv_\\d{8}_\\d{6}\\.bz2");
            try (InputStream in = new BZip2CompressorInputStream(Files.newInputStream(archive))) {
                // Only the date of the error time reaches the report line; the stack follows on
                // its own line with no newline after it.
                assertThat(new String(in.readAllBytes())).isEqualTo("P1;Name\nError [broken row]: 2026-05-04\nstack");
            }
        }
        // No separate .error file may remain; the report lives only in the archive.
        assertThat(dir.resolve("bad/promo.csv.error")).doesNotExist();
    }
}
