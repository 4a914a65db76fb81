/*
 * Writes MetroPromotion rows to the metro_promotion table as one JDBC batch of insert-or-update
 * statements. batchInsert copies the input into a list. JdbcTemplate then asks the anonymous
 * setter for the batch size and, for each index, has it bind that element's nine fields. When a
 * row with the same key already exists, the SQL replaces it only if the incoming row carries a
 * later ingestion timestamp or partition time, so older or replayed data does not overwrite newer
 * data.
 */
package su.obvaza.integration.converter.port;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;

import su.obvaza.integration.obvaza.dao.internal.MetroPromotion;

@RequiredArgsConstructor
public class PromotionPort extends BatchPort<MetroPromotion> {
    private final JdbcTemplate jdbcTemplate;

    private static final String SQL = """
                INSERT INTO metro_promotion (
                    loy_prom_id,
                    loy_prom_name,
                    loy_art_no,
                    activity_group_id,
                    loy_prom_start_date,
                    loy_prom_end_date,
                    loy_prom_update_date,
                    dana_ingestion_timestamp,
                    partitiontime
                ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
                ON DUPLICATE KEY UPDATE
                    loy_prom_id = IF(
                        @update := VALUES(dana_ingestion_timestamp) > dana_ingestion_timestamp OR
                        (VALUES(dana_ingestion_timestamp) IS NOT NULL AND dana_ingestion_timestamp IS NULL) OR
                        VALUES(partitiontime) > partitiontime OR
                        (VALUES(partitiontime) IS NOT NULL AND partitiontime IS NULL),
                        VALUES(loy_prom_id),
                        loy_prom_id
                    ),
                    loy_prom_name = IF(@update, VALUES(loy_prom_name), loy_prom_name),
                    loy_art_no = IF(@update, VALUES(loy_art_no), loy_art_no),
                    activity_group_id = IF(@update, VALUES(activity_group_id), activity_group_id),
                    loy_prom_start_date = IF(@update, VALUES(loy_prom_start_date), loy_prom_start_date),
                    loy_prom_end_date = IF(@update, VALUES(loy_prom_end_date), loy_prom_end_date),
                    loy_prom_update_date = IF(@update, VALUES(loy_prom_update_date), loy_prom_update_date),
                    dana_ingestion_timestamp = IF(@update, VALUES(dana_ingestion_timestamp), dana_ingestion_timestamp),
                    partitiontime = IF(@update, VALUES(partitiontime), partitiontime)
            """;

    @Override
    public void batchInsert(Collection<MetroPromotion> dao) {
        // Copied into a list so the setter can fetch rows by batch index; the collection's
        // iteration order sets the statement order.
        var promotions = new ArrayList<>(dao);

        jdbcTemplate.batchUpdate(SQL,
                new BatchPreparedStatementSetter() {
                    @Override
                    public void setValues(PreparedStatement ps, int i) throws SQLException {
                        var promotion = promotions.get(i);

                        // Placeholder indexes 1 to 9 follow the column order in SQL, so adding or
                        // moving a column means renumbering these calls too.
                        ps.setString(1, promotion.getLoyPromId());
                        ps.setString(2, promotion.getLoyPromName());
                        ps.setString(3, promotion.getLoyArtNo());
                        ps.setString(4, promotion.getActivityGroupId());
                        // A missing date is bound as SQL NULL instead of being passed to
                        // Timestamp.valueOf, which cannot take a null LocalDateTime.
                        ps.setTimestamp(5, promotion.getLoyPromoStartDate() == null ? null :
                                Timestamp.valueOf(promotion.getLoyPromoStartDate()));
                        ps.setTimestamp(6, promotion.getLoyPromoEndDate() == null ? null :
                                Timestamp.valueOf(promotion.getLoyPromoEndDate()));
                        ps.setTimestamp(7, promotion.getLoyPromoUpdateDate() == null ? null :
                                Timestamp.valueOf(promotion.getLoyPromoUpdateDate()));
                        ps.setTimestamp(8, promotion.getDanaIngestionTimestamp() == null ? null :
                                Timestamp.valueOf(promotion.getDanaIngestionTimestamp()));
                        ps.setTimestamp(9, promotion.getPartitionTime() == null ? null :
                                Timestamp.valueOf(promotion.getPartitionTime()));
                    }

                    @Override
                    public int getBatchSize() {
                        // One statement per element, so an empty input gives a batch of size zero.
                        return promotions.size();
                    }
                });
    }

}
