/*
 * Polls a directory every second for a transaction CSV, converts one file per tick and logs its
 * size and processing time in readable units. A failure is logged and passed with an error
 * description to moveToBad; the finally block then passes the path to deleteFile whether
 * conversion succeeded or not.
 */
package su.obvaza.integration.scheduler;

import static su.obvaza.integration.utils.SyncCatalogAdapter.deleteFile;
import static su.obvaza.integration.utils.SyncCatalogAdapter.findFirstFile;
import static su.obvaza.integration.utils.SyncCatalogAdapter.moveToBad;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;

import su.obvaza.integration.converter.TransactionConverter;
import su.obvaza.integration.utils.SyncCatalogAdapter.ErrorDescription;

/**
 * Шедулер для поиска новых CSV для загрузки транзакций в базу.
 */
@Slf4j
@RequiredArgsConstructor
public class TransactionScheduler {

    private final TransactionConverter transactionConverter;
    @Value("${path.to.transactions.csv.dir:share/transactions}")
    private String directoryPath;

    @Scheduled(fixedRate = 1000)
    public void run() throws IOException {
        var dir = Paths.get(directoryPath);
        var pathToCsvOpt = findFirstFile(dir);
        if (pathToCsvOpt.isPresent()) {
            var pathToCsv = pathToCsvOpt.get();
            try {
                // Size is read before conversion, while the file is still at this path.
                var lengthFile = new File(pathToCsv).length();
                var start = Instant.now();
                transactionConverter.convert(pathToCsv);
                var end = Instant.now();
                // Reached only when convert returns normally, so the statistics line never reports
                // a failed file.
                log.info("[STATISTICS] File {} (size: {}) success processed in {}", pathToCsv, formatFileSize(lengthFile), formatDuration(Duration.between(start, end)));
            } catch (Exception ex) {
                log.error("Processing {} error. The file will be moved to bad directory", pathToCsvOpt.get(), ex);
                var errorDescription = new ErrorDescription(ex.getMessage(), LocalDateTime.now(), ExceptionUtils.getStackTrace(ex));
                moveToBad(pathToCsvOpt.get(), errorDescription);
            } finally {
                deleteFile(pathToCsv);
            }
        }
    }

    /**
     * Picks the coarsest fitting unit: 750 ms gives "750 ms", 1500 ms gives "1 sec 500 ms", and
     * 125000 ms gives seconds 125, minutes 2 and "2 min 5 sec"; leftover milliseconds are dropped
     * once minutes are shown.
     */
    private String formatDuration(Duration duration) {
        var millis = duration.toMillis();

        if (millis < 1000) {
            return millis + " ms";
        }

        var seconds = duration.toSeconds();
        if (seconds < 60) {
            var remainingMills = millis - seconds * 1000;
            return seconds + " sec " + remainingMills + " ms";
        }

        var minutes = duration.toMinutes();
        var remainingSeconds = seconds - minutes * 60;
        return minutes + " min " + remainingSeconds + " sec";
    }

    /**
     * Uses 1024-based steps with two decimals, so 1536 bytes gives "1.50 KB" and 3145728 gives
     * "3.00 MB"; the decimal separator follows the default locale.
     */
    private static String formatFileSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1024 * 1024) {
            return String.format("%.2f KB", bytes / 1024.0);
        } else if (bytes < 1024 * 1024 * 1024) {
            return String.format("%.2f MB", bytes / (1024.0 * 1024));
        } else {
            return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
        }
    }
}
