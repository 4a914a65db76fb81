/*
 * Writes expired assets to asset_expired in parallel, chunked JDBC batches, after the same
 * session-based deduplication used for regular assets. batchInsert drops incoming entries whose
 * partition and ingestion times are no newer than those of the stored row for their session id.
 * batchInternalInsert then sends the rest with REPLACE in chunks of chunkSize. There is no group
 * table to fill first, and the status fields are already strings.
 */
package su.obvaza.integration.converter.port;

import com.google.gson.Gson;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;

import su.obvaza.integration.obvaza.dao.account.Asset;
import su.obvaza.integration.obvaza.dao.internal.AssetExpired;
import su.obvaza.integration.obvaza.repository.internal.AssetExpiredRepository;

@RequiredArgsConstructor
public class ExpiredAssetPort extends BatchPort<AssetExpired> {
    private final AssetExpiredRepository assetExpiredRepository;
    private final JdbcTemplate jdbcTemplate;
    /**
     * Rows per batch; it must be positive because splitByPartition divides by it.
     */
    private final Integer chunkSize;

    @Override
    public void batchInsert(Collection<AssetExpired> expiredAssets) {
        final Collection<AssetExpired> deduplicatedExpiredAssets = deduplicateExpireAssets(expiredAssets);
        batchInternalInsert(deduplicatedExpiredAssets);
    }

    /**
     * This method is public, so a caller can write rows without deduplication. Each chunk is its
     * own batchUpdate, and the method returns once all chunks have been sent.
     */
    public void batchInternalInsert(final Collection<AssetExpired> assetsDao) {
        splitByPartition(new ArrayList<>(assetsDao), chunkSize).parallelStream().forEach(
                part -> {

                    // REPLACE removes a stored row that clashes on a unique key before inserting,
                    // so an entry holding a stored id overwrites that row.
                    final String sqlExpiredAsset = """
                    REPLACE INTO asset_expired
                      (date_from_cash, amount, `date`, last_status, session_id, status, account_number, asset_group_id, card_number, terminal_number,
                      additional_info, update_time, last_source, last_reason, id)
                    VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                    """;

                    jdbcTemplate.batchUpdate(sqlExpiredAsset, new BatchPreparedStatementSetter() {
                        @Override
                        public void setValues(PreparedStatement ps, int i) throws SQLException {
                            AssetExpired asset = part.get(i);
                            // A null date is bound as SQL NULL; any other date becomes a Timestamp
                            // from its millisecond value.
                            ps.setTimestamp(1, asset.getDateFromCash() == null ? null : new Timestamp(asset.getDateFromCash().getTime()));
                            ps.setLong(2, asset.getAmount());
                            ps.setTimestamp(3, asset.getDate() == null? null: new Timestamp(asset.getDate().getTime()));
                            ps.setString(4, asset.getLastStatus());
                            ps.setString(5, asset.getSessionId());
                            ps.setString(6, asset.getStatus());
                            ps.setString(7, asset.getAccountNumber());
                            ps.setString(8, asset.getAssetGroupId());
                            ps.setString(9, asset.getCardNumber());
                            ps.setString(10, asset.getTerminalNumber());
                            ps.setString(11, asset.getAdditionalInfo());
                            ps.setTimestamp(12, asset.getUpdateTime() == null ? null : new Timestamp(asset.getUpdateTime().getTime()));
                            ps.setString(13, asset.getLastSource());
                            ps.setString(14, asset.getLastReason());
                            // An entry without an id is written with a BIGINT NULL in the id
                            // column.
                            if (asset.getId() == null) {
                                ps.setNull(15, Types.BIGINT);
                            } else {
                                ps.setLong(15, asset.getId());
                            }
                        }

                        @Override
                        public int getBatchSize() {
                            return part.size();
                        }
                    });
                }
        );
    }

    /**
     * Keeps one entry per session id and filters out those already stored. A stored match survives
     * only if the incoming additionalInfo, parsed with the regular asset's AdditionalInfo type,
     * has a newer partitionTime or danaIngestionTimestamp.
     */
    private Collection<AssetExpired> deduplicateExpireAssets(Collection<AssetExpired> assets) {
        // If the input repeats a session id, the later entry in the merge replaces the earlier
        // one.
        final Map<String, AssetExpired> assetMap = assets.parallelStream().collect(Collectors.toMap(AssetExpired::getSessionId, asset -> asset, (first, second) -> second));
        final List<AssetExpired> duplicates = assetExpiredRepository.findBySessionIdIn(assetMap.keySet());

        if (CollectionUtils.isNotEmpty(duplicates)) {
            final Gson gson = new Gson();
            final ArrayList<AssetExpired> deduplicatedAssets = new ArrayList<>();
            for (AssetExpired duplicate: duplicates) {
                final AssetExpired newAsset = assetMap.get(duplicate.getSessionId());

                final Asset.AdditionalInfo newAdditionalInfo = gson.fromJson(newAsset.getAdditionalInfo(), Asset.AdditionalInfo.class);
                final Asset.AdditionalInfo existAdditionalInfo = gson.fromJson(duplicate.getAdditionalInfo(), Asset.AdditionalInfo.class);

                final Long existPartitionTime = existAdditionalInfo.partitionTime();
                final Long newPartitionTime = newAdditionalInfo.partitionTime();

                final Long existDanaTime = existAdditionalInfo.danaIngestionTimestamp();
                final Long newDanaTime = newAdditionalInfo.danaIngestionTimestamp();

                // Example: a stored danaIngestionTimestamp of 500 and an incoming 700, with equal
                // partitionTime, keeps the incoming entry. Equal values in both fields drop it,
                // because only a strictly greater or newly present time counts.
                if (((existPartitionTime == null) && (newPartitionTime != null))
                        || (existPartitionTime != null && newPartitionTime != null && existPartitionTime < newPartitionTime) ||
                        ((existDanaTime == null) && (newDanaTime != null))
                        || (existDanaTime != null && newDanaTime != null && existDanaTime < newDanaTime)) {
                    // Taking the stored id lets the REPLACE overwrite the stored row for this
                    // session.
                    newAsset.setId(duplicate.getId());
                    deduplicatedAssets.add(newAsset);
                }

                // Every matched session is removed, leaving only entries with no stored row; these
                // are all written.
                assetMap.remove(newAsset.getSessionId());
            }
            deduplicatedAssets.addAll(assetMap.values());

            return deduplicatedAssets;
        }

        return assetMap.values();
    }
}
