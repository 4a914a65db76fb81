/*
 * Runs the asset, expired-asset and promotion ports against the real databases to check which row
 * survives when a row with the same key is already stored or repeated within one batch. Asset rows
 * are compared by partition time and promotions by ingestion time; an incoming row replaces the
 * stored one only when it is newer.
 */
package su.obvaza.integration.converter.port;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import su.obvaza.integration.StandInTest;
import su.obvaza.integration.TestRows;
import su.obvaza.integration.obvaza.dao.account.Asset;
import su.obvaza.integration.obvaza.dao.internal.AssetExpired;
import su.obvaza.integration.obvaza.dao.internal.MetroPromotion;

/**
 * The newer-wins rule of the ports against a row that is already stored.
 */
class PortRulesTest extends StandInTest {

    @Autowired
    private AssetPort assetPort;
    @Autowired
    private ExpiredAssetPort expiredAssetPort;
    @Autowired
    private PromotionPort promotionPort;

    @Test
    void assetPortReplacesOnlyWithNewerPartition() throws IOException {
        // Points 1, 2 and 3 are stored as 100, 200 and 300, so the amount shows which insert won.
        String session = "AP-" + RUN;
        assetPort.batchInsert(List.of(asset(session, "1", "points_assignment", "2026-11-01 12:00:00")));
        // Same session with an older partition time: the stored amount of 100 must stay.
        assetPort.batchInsert(List.of(asset(session, "2", "points_assignment", "2026-10-01 12:00:00")));
        assertThat(accounting.queryForList("SELECT amount FROM asset WHERE sessionId = ?", Long.class, session)).containsExactly(100L);

        // A newer partition time replaces the row, so the amount becomes 300 and still only one
        // row exists.
        assetPort.batchInsert(List.of(asset(session, "3", "points_assignment", "2026-12-01 12:00:00")));
        assertThat(accounting.queryForList("SELECT amount FROM asset WHERE sessionId = ?", Long.class, session)).containsExactly(300L);
    }

    @Test
    void expiredAssetPortReplacesOnlyWithNewerPartition() throws IOException {
        String session = "EP-" + RUN;
        expiredAssetPort.batchInsert(List.of(expired(session, "1", "2026-11-01 12:00:00")));
        expiredAssetPort.batchInsert(List.of(expired(session, "2", "2026-10-01 12:00:00")));
        assertThat(internal.queryForList("SELECT amount FROM asset_expired WHERE session_id = ?", Long.class, session)).containsExactly(100L);

        // Newer partition time again, checked in the internal asset_expired table instead of
        // accounting.
        expiredAssetPort.batchInsert(List.of(expired(session, "3", "2026-12-01 12:00:00")));
        assertThat(internal.queryForList("SELECT amount FROM asset_expired WHERE session_id = ?", Long.class, session)).containsExactly(300L);
    }

    @Test
    void assetPortsKeepOneRowForSessionRepeatedInBatch() throws IOException {
        String session = "DB-" + RUN;
        // Two items with the same session and the same partition time in one batch: exactly one
        // row remains, and its amount of 200 comes from the later item.
        assetPort.batchInsert(List.of(asset(session, "1", "points_assignment", "2026-11-01 12:00:00"),
                asset(session, "2", "points_assignment", "2026-11-01 12:00:00")));
        assertThat(accounting.queryForList("SELECT amount FROM asset WHERE sessionId = ?", Long.class, session)).containsExactly(200L);

        expiredAssetPort.batchInsert(List.of(expired(session, "1", "2026-11-01 12:00:00"), expired(session, "2", "2026-11-01 12:00:00")));
        assertThat(internal.queryForList("SELECT amount FROM asset_expired WHERE session_id = ?", Long.class, session)).containsExactly(200L);
    }

    @Test
    void promotionPortKeepsRowAgainstOlderDuplicate() {
        String id = "PP-" + RUN;
        // Ingestion on day 10 first, then day 9: the older duplicate must leave the name Current
        // in place.
        promotionPort.batchInsert(List.of(promotion(id, "Current", 10)));
        promotionPort.batchInsert(List.of(promotion(id, "Older", 9)));
        assertThat(promotionName(id)).isEqualTo("Current");

        // Day 11 is newer than the stored day 10, so the name changes to Newer.
        promotionPort.batchInsert(List.of(promotion(id, "Newer", 11)));
        assertThat(promotionName(id)).isEqualTo("Newer");
    }

    private static Asset asset(String session, String points, String txnTypeCd, String partitionTime) throws IOException {
        // Builds the asset through a CSV row and Asset.fromCapillary, as the import does; get()
        // assumes the row maps without error.
        return Asset.fromCapillary(TestRows.pointItem(TestRows.transaction(session, "card-" + RUN, points, txnTypeCd,
                "2027-11-01 00:00:00", partitionTime))).get();
    }

    private static AssetExpired expired(String session, String points, String partitionTime) throws IOException {
        // Expired assets are derived from an asset of type points_expiration, so they go through
        // the same mapping first.
        return AssetExpired.fromAsset(asset(session, points, "points_expiration", partitionTime));
    }

    private static MetroPromotion promotion(String id, String name, int ingestionDay) {
        var ingestion = LocalDateTime.of(2026, 1, ingestionDay, 0, 0);
        // Only the id, the name and the ingestion time matter here; the same ingestion value fills
        // both of the last two fields.
        return new MetroPromotion(id, name, "A1", "G1", null, null, null, ingestion, ingestion);
    }

    private String promotionName(String id) {
        return internal.queryForObject("SELECT loy_prom_name FROM metro_promotion WHERE loy_prom_id = ?", String.class, id);
    }
}
