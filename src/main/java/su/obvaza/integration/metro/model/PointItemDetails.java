/*
 * Maps one CSV row of point transaction data to a record, reading columns by position and skipping
 * columns 4, 6 and 7. Text fields are taken unchanged, the points cell becomes a BigDecimal only
 * when it parses as a number, and the date fields go through FastDateParser. Each parse failure is
 * logged at error level and leaves that field null, so a malformed cell never stops the row from
 * being built.
 */
package su.obvaza.integration.metro.model;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.math.NumberUtils;

@Slf4j
public record PointItemDetails(
        String eventId,
        String memberKey,
        String homeStoreId,
        String custNo,
        BigDecimal points,
        String promoArticul,
        String promoName,
        String promoId,
        LocalDate invoiceDate,
        String invoiceNo,
        String invoiceStoreNo,
        String checkoutId,
        String txnTypeCd,
        String txnSource,
        LocalDateTime bonusExpiration,
        LocalDateTime txnAttributeDate,
        LocalDateTime danaIngestionTimestamp,
        LocalDateTime partitionTime
) {

    /**
     * The record must hold at least 21 values, since column 20 is the last one read.
     */
    public static PointItemDetails fromCsv(CSVRecord record) {
        final String eventId = record.get(0);
        final String memberKey = record.get(1);
        final String homeStoreId = record.get(2);
        final String custNo = record.get(3);
        // isParsable rejects empty or non-numeric text, which leaves points null instead of
        // letting the BigDecimal constructor throw.
        final BigDecimal points = NumberUtils.isParsable(record.get(5)) ? new BigDecimal(record.get(5)) : null;
        final String promoArticul = record.get(8);
        final String promoName = record.get(9);
        final String promoId = record.get(10);
        // The invoice date is a plain yyyy-MM-dd value of exactly 10 characters; the other date
        // columns need the 19-character date-time layout.
        final LocalDate invoiceDate = FastDateParser.parseDate(record.get(11))
                .peekLeft(errorMessage -> log.error("Can not parse invoice date. Unexpected format or incorrect value {}", errorMessage))
                .getOrElseGet(e -> null);
        final String invoiceNo = record.get(12);
        final String invoiceStoreNo = record.get(13);
        final String checkoutId = record.get(14);
        final String txnTypeCd = record.get(15);
        final String txnSource = record.get(16);
        // A Left is logged with the raw cell and its message, then turned into null by
        // getOrElseGet; a null cell is already a success holding null and is not logged.
        final LocalDateTime bonusExpiration = FastDateParser.parse(record.get(17))
                .peekLeft(errorMessage -> log.error("Can not parse bonus expiration date. Unexpected format or incorrect value {}. Error {}", record.get(17), errorMessage))
                .getOrElseGet(e -> null);
        final LocalDateTime txnAttributeDate = FastDateParser.parse(record.get(18))
                .peekLeft(errorMessage -> log.error("Can not parse transaction attribute date. Unexpected format or incorrect value {}. Error {}", record.get(18), errorMessage))
                .getOrElseGet(e -> null);
        final LocalDateTime danaIngestionTimestamp = FastDateParser.parse(record.get(19))
                .peekLeft(errorMessage -> log.error("Can not parse transaction data_ingestion_timestamp. Unexpected format or incorrect value {}. Error {}", record.get(19), errorMessage))
                .getOrElseGet(e -> null);
        final LocalDateTime partitionTime = FastDateParser.parse(record.get(20))
                .peekLeft(errorMessage -> log.error("Can not parse transaction partitiontime. Unexpected format or incorrect value {}. Error {}", record.get(20), errorMessage))
                .getOrElseGet(e -> null);

        return new PointItemDetails(eventId, memberKey, homeStoreId, custNo,
                points, promoArticul, promoName, promoId, invoiceDate,
                invoiceNo, invoiceStoreNo, checkoutId, txnTypeCd, txnSource,
                bonusExpiration, txnAttributeDate, danaIngestionTimestamp, partitionTime);
    }

}
