/*
 * Writes assets to the database in parallel, chunked JDBC batches, after dropping entries that
 * would not update stored data. batchInsert first reduces the input to one asset per session id
 * and checks it against the rows the repository already holds for those ids. batchInternalInsert
 * then writes the asset groups the remaining assets reference, and after that the assets
 * themselves. Chunk sizes for groups and assets come from the constructor, and each chunk is sent
 * as its own batchUpdate call on the shared JdbcTemplate.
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
import su.obvaza.integration.obvaza.dao.account.AssetGroup;
import su.obvaza.integration.obvaza.repository.account.AssetRepository;

@RequiredArgsConstructor
public class AssetPort extends BatchPort<Asset> {
    private final AssetRepository assetRepository;
    private final JdbcTemplate jdbcTemplate;
    /**
     * Maximum rows per asset batch; it must be positive because splitByPartition divides by it.
     */
    private final Integer chunkAssetSize;
    /**
     * Maximum rows per group batch, with the same positive-size rule.
     */
    private final Integer chunkGroupSize;

    @Override
    public void batchInsert(Collection<Asset> assets) {
        final Collection<Asset> deduplicatedAssets = deduplicateAccAssets(assets);
        batchInternalInsert(deduplicatedAssets);
    }

    private void batchInternalInsert(final Collection<Asset> assetsDao) {
        // Groups are keyed by internalId so that assets sharing a group produce a single group
        // row; only one group per internalId is kept.
        final Map<String, AssetGroup> assetGroups = assetsDao.parallelStream().
            map(Asset::getAssetGroup).
            collect(Collectors.toMap(AssetGroup::getInternalId, g -> g, (first, second) -> first));
        final ArrayList<AssetGroup> assetGroupList = new ArrayList<>(assetGroups.values());

        // All group chunks are written before any asset chunk starts, because forEach on the
        // parallel stream returns only after every chunk has finished.
        splitByPartition(assetGroupList, chunkGroupSize).parallelStream().forEach(
            part -> {
                // INSERT IGNORE skips a group whose key is already stored instead of failing the
                // whole batch.
                final String sqlUpdateGroups = "INSERT IGNORE INTO assetGroup (internalId, begin, end, groupId, weight)\n" +
                    " VALUES (?, ?, ?, ?, ?)\n";

                jdbcTemplate.batchUpdate(sqlUpdateGroups, new BatchPreparedStatementSetter() {
                    @Override
                    public void setValues(PreparedStatement ps, int i) throws SQLException {
                        AssetGroup assetGroup = part.get(i);
                        ps.setString(1, assetGroup.getInternalId());
                        // A null begin or end date is bound as SQL NULL; any other date is wrapped
                        // in a Timestamp from its millisecond value.
                        ps.setTimestamp(2, assetGroup.getBegin() == null ? null : new Timestamp(assetGroup.getBegin().getTime()));
                        ps.setTimestamp(3, assetGroup.getEnd() == null ? null : new Timestamp(assetGroup.getEnd().getTime()));
                        ps.setString(4, assetGroup.getGroupId());
                        ps.setInt(5, assetGroup.getWeight());
                    }

                    @Override
                    public int getBatchSize() {
                        return part.size();
                    }
                });
            }
        );

        splitByPartition(new ArrayList<>(assetsDao), chunkAssetSize).parallelStream().forEach(
            part -> {

                // REPLACE deletes a stored row that clashes on a unique key and then inserts the
                // new one, so an asset carrying an id copied during deduplication overwrites the
                // row with that id.
                final String sqlAsset = """
                    REPLACE INTO asset
                      (dateFromCash, amount, `date`, lastStatus, sessionId, status, accountNumber, assetGroupId, cardNumber, terminalNumber,
                      additionalInfo, update_time, lastSource, lastReason, id)
                    VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                    """;

                jdbcTemplate.batchUpdate(sqlAsset, new BatchPreparedStatementSetter() {
                    @Override
                    public void setValues(PreparedStatement ps, int i) throws SQLException {
                        Asset asset = part.get(i);
                        ps.setTimestamp(1, asset.getDateFromCash() == null ? null : new Timestamp(asset.getDateFromCash().getTime()));
                        ps.setLong(2, asset.getAmount());
                        ps.setTimestamp(3, asset.getDate() == null? null: new Timestamp(asset.getDate().getTime()));
                        // Status enums are stored by their constant name.
                        ps.setString(4, asset.getLastStatus().name());
                        ps.setString(5, asset.getSessionId());
                        ps.setString(6, asset.getStatus().name());
                        ps.setString(7, asset.getAccountNumber());
                        ps.setString(8, asset.getAssetGroup().getInternalId());
                        ps.setString(9, asset.getCardNumber());
                        ps.setString(10, asset.getTerminalId());
                        ps.setString(11, asset.getAdditionalInfo());
                        ps.setTimestamp(12, asset.getUpdate_time() == null ? null : new Timestamp(asset.getUpdate_time().getTime()));
                        ps.setString(13, asset.getLastSource());
                        ps.setString(14, asset.getLastReason());
                        // An asset without an id is written with a BIGINT NULL in the id column.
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
     * Returns the assets worth writing. From the input it keeps one asset per session id. For each
     * session that already has a stored row, the incoming asset survives only if its
     * additionalInfo has a newer partitionTime or danaIngestionTimestamp, and it then takes over
     * the stored id.
     */
    private Collection<Asset> deduplicateAccAssets(Collection<Asset> assets) {
        // If the input repeats a session id, the later asset in the merge replaces the earlier
        // one.
        final Map<String, Asset> assetMap = assets.parallelStream().collect(Collectors.toMap(Asset::getSessionId, asset -> asset, (first, second) -> second));
        // One repository query covers every session id in the batch.
        final List<Asset> duplicates = assetRepository.findBySessionIdIn(assetMap.keySet());

        if (CollectionUtils.isNotEmpty(duplicates)) {
            final Gson gson = new Gson();
            final ArrayList<Asset> deduplicatedAssets = new ArrayList<>();
            for (Asset duplicate: duplicates) {
                final Asset newAsset = assetMap.get(duplicate.getSessionId());

                final Asset.AdditionalInfo newAdditionalInfo = gson.fromJson(newAsset.getAdditionalInfo(), Asset.AdditionalInfo.class);
                final Asset.AdditionalInfo existAdditionalInfo = gson.fromJson(duplicate.getAdditionalInfo(), Asset.AdditionalInfo.class);

                final Long existPartitionTime = existAdditionalInfo.partitionTime();
                final Long newPartitionTime = newAdditionalInfo.partitionTime();

                final Long existDanaTime = existAdditionalInfo.danaIngestionTimestamp();
                final Long newDanaTime = newAdditionalInfo.danaIngestionTimestamp();

                // Example: a stored partitionTime of 100 and an incoming 200 keeps the incoming
                // asset. A stored 200 and an incoming 100, with both danaIngestionTimestamp values
                // null, drops it. A null stored time against a present incoming time also counts
                // as newer, and either field alone is enough.
                if (((existPartitionTime == null) && (newPartitionTime != null))
                    || (existPartitionTime != null && newPartitionTime != null && existPartitionTime < newPartitionTime) ||
                    ((existDanaTime == null) && (newDanaTime != null))
                    || (existDanaTime != null && newDanaTime != null && existDanaTime < newDanaTime)) {
                    // Copying the stored id makes the later REPLACE overwrite that row instead of
                    // adding a second row for the same session.
                    newAsset.setId(duplicate.getId());
                    deduplicatedAssets.add(newAsset);
                }

                // The entry is removed whether or not it was kept, so the map ends up holding only
                // session ids that have no stored row.
                assetMap.remove(newAsset.getSessionId());
            }
            // These assets have no stored match and are written as they are.
            deduplicatedAssets.addAll(assetMap.values());

            return deduplicatedAssets;
        }

        // No stored matches were found, so every asset left after merging is written.
        return assetMap.values();
    }
}
