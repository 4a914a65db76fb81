/*
 * Builds a promotion record from one CSV row, reading nine columns by position. Four text fields
 * are taken as is, and five date-time fields are parsed as "yyyy-MM-dd HH:mm:ss" by
 * LocalDateParser. A date that fails to parse is logged as a warning and stored as null, so a bad
 * date never rejects the row.
 */
package su.obvaza.integration.metro.model;

import java.time.LocalDateTime;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.csv.CSVRecord;

@Slf4j
public record CapillaryPromotion(
        // Корзинный код
        String loyPromId,
        // Наименование потенциального товара
        String loyPromName,
        // Акционный артикул
        String loyArtNo,
        // id Группы активности
        String activityGroupId,
        // Дата начала акции
        LocalDateTime loyPromoStartDate,
        // Дата окончания акции
        LocalDateTime loyPromoEndDate,
        // дата обновления записи
        LocalDateTime loyPromoUpdateDate,
        // data ingestion timestamp
        LocalDateTime danaIngestionTimestamp,
        //partitiontime
        LocalDateTime partitionTime
) {
    /**
     * Format arguments in order: the column name, the raw cell text and the parser's error
     * message.
     */
    private static final String LOG_RECORD = "Read CSV data. Unable to extract %s from string %s. Details %s";

    /**
     * The record must hold at least nine values, or commons-csv throws for the missing index. An
     * empty cell is not null, so it gives a parse failure, a warning and a null date. getOrElseGet
     * replaces only a failure, and the success holding null that the parser returns for a null
     * cell passes through unchanged.
     */
    public static CapillaryPromotion fromCsv(CSVRecord record) {
        // Корзинный код
        var loyPromId = record.get(0);
        // Наименование потенциального товара
        var loyPromName = record.get(1);
        // Акционный артикул
        var loyArtNo = record.get(2);
        // id Группы активности
        var activityGroupId = record.get(3);
        // Дата начала акции
        var loyPromoStartDate = LocalDateParser.parse(record.get(4))
                .peekLeft(errorMessage -> log.warn(LOG_RECORD.formatted("loy_prom_start_date", record.get(4), errorMessage))).getOrElseGet(e -> null);
        // Дата окончания акции
        var loyPromoEndDate = LocalDateParser.parse(record.get(5))
                .peekLeft(errorMessage -> log.warn(LOG_RECORD.formatted("loy_prom_end_date", record.get(5), errorMessage))).getOrElseGet(e -> null);
        // дата обновления записи
        var loyPromoUpdateDate = LocalDateParser.parse(record.get(6))
                .peekLeft(errorMessage -> log.warn(LOG_RECORD.formatted("loy_prom_update_date", record.get(6), errorMessage))).getOrElseGet(e -> null);
        // data ingestion timestamp
        var danaIngestionTimestamp = LocalDateParser.parse(record.get(7))
                .peekLeft(errorMessage -> log.warn(LOG_RECORD.formatted("data_ingestion_time", record.get(7), errorMessage))).getOrElseGet(e -> null);
        //partitiontime
        var partitionTime = LocalDateParser.parse(record.get(8))
                .peekLeft(errorMessage -> log.warn(LOG_RECORD.formatted("partitiontime", record.get(8), errorMessage))).getOrElseGet(e -> null);

        // Argument order must match the component order declared in the record header.
        return new CapillaryPromotion(loyPromId, loyPromName, loyArtNo, activityGroupId, loyPromoStartDate, loyPromoEndDate,
                loyPromoUpdateDate, danaIngestionTimestamp, partitionTime);
    }

}
