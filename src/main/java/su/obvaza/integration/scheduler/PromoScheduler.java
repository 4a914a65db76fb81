/*
 * Polls a directory every second for a promotion CSV and hands one file per tick to the promotion
 * converter. On failure the file gets an error description with message, time and stack trace and
 * is passed to moveToBad; in either case the finally block then passes the same path to
 * deleteFile.
 */
package su.obvaza.integration.scheduler;

import static su.obvaza.integration.utils.SyncCatalogAdapter.deleteFile;
import static su.obvaza.integration.utils.SyncCatalogAdapter.findFirstFile;
import static su.obvaza.integration.utils.SyncCatalogAdapter.moveToBad;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.LocalDateTime;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;

import su.obvaza.integration.converter.PromotionConverter;
import su.obvaza.integration.utils.SyncCatalogAdapter.ErrorDescription;

/**
 * Шедулер для поиска новых CSV для загрузки промоушенов в базу.
 */
@Slf4j
@RequiredArgsConstructor
public class PromoScheduler {

    private final PromotionConverter promotionConverter;
    /**
     * The relative default resolves against the process working directory.
     */
    @Value("${path.to.promo.csv.dir:share/promo}")
    private String directoryPath;

    @Scheduled(fixedRate = 1000)
    public void run() throws IOException {
        var dir = Paths.get(directoryPath);
        var pathToCsvOpt = findFirstFile(dir);
        // An empty directory makes the tick a no-op; only the first file found is handled, and the
        // rest wait for later ticks.
        if (pathToCsvOpt.isPresent()) {
            var pathToCsv = pathToCsvOpt.get();
            try {
                promotionConverter.convert(pathToCsv);
            } catch (Exception ex) {
                log.error("Processing {} error. The file will be moved to bad directory", pathToCsvOpt.get(), ex);
                var errorDescription = new ErrorDescription(ex.getMessage(), LocalDateTime.now(), ExceptionUtils.getStackTrace(ex));
                moveToBad(pathToCsvOpt.get(), errorDescription);
            } finally {
                deleteFile(pathToCsv);
            }
        }
    }

}
