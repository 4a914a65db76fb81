/*
 * Builds point-item CSV rows with fixed filler values and parses them back the way the transaction
 * import does, so unit tests can make PointItemDetails without files.
 */
package su.obvaza.integration;

import java.io.IOException;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;

import su.obvaza.integration.metro.model.PointItemDetails;

/**
 * Rows of a capillary_point_item_details CSV, as the transaction import reads them.
 */
public final class TestRows {

    private TestRows() {
    }

    /**
     * Only the event id, member key, points, type, bonus expiration and partition time vary; every
     * other column is fixed, including promo-1 as the promo id, which later shows up in asset
     * group ids.
     */
    public static String transaction(String eventId, String memberKey, String points, String txnTypeCd,
                                     String bonusExpiration, String partitionTime) {
        return String.join(";", eventId, memberKey, "store-1", "cust-1", "", points, "", "", "art-1", "Promo",
                "promo-1", "2026-11-01", "inv-1", "shop-1", "cash-1", txnTypeCd, "POS", bonusExpiration,
                "2026-11-01 10:00:00", "2026-11-01 11:00:00", partitionTime);
    }

    public static PointItemDetails pointItem(String row) throws IOException {
        // Uses the same semicolon format as the import and takes the first record, so each call
        // expects exactly one row.
        try (var parser = CSVParser.parse(row, CSVFormat.DEFAULT.builder().setDelimiter(';').get())) {
            return PointItemDetails.fromCsv(parser.getRecords().get(0));
        }
    }
}
