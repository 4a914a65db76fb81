/*
 * JPA entity for the asset_expired table, holding a flattened copy of an asset whose status is
 * EXPIRE. The static fromAsset copies each asset field across, storing enum statuses as their
 * names and the asset group as its internal id, so the row keeps no link to the asset tables.
 * Lombok @Data supplies the setters the copy uses.
 */
package su.obvaza.integration.obvaza.dao.internal;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.Data;

import su.obvaza.integration.obvaza.dao.account.Asset;
import su.obvaza.integration.obvaza.dao.account.AssetStatus;

@Data
@Entity
@Table(name = "asset_expired")
public class AssetExpired {

    /**
     * Left null by fromAsset; the database identity column fills it on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Date dateFromCash;

    private Long amount;
    private Date date;
    private String lastStatus;
    private String sessionId;
    private String status;
    private String accountNumber;
    private String assetGroupId;
    private String cardNumber;
    private String terminalNumber;
    private String additionalInfo;
    private Date updateTime;
    private String lastSource;
    private String lastReason;

    public static AssetExpired fromAsset(final Asset asset) {

        // Any other status, including null, is rejected with the actual status in the message.
        if (asset.getStatus() != AssetStatus.EXPIRE) {
            throw new IllegalArgumentException("Try convert asset to expire. But status asset = %s. Expected EXPIRE"
                    .formatted(asset.getStatus()));
        }
        AssetExpired assetExpired = new AssetExpired();
        assetExpired.setAmount(asset.getAmount());
        assetExpired.setDate(asset.getDate());
        // Enum values are stored as their name strings, so a null last status would throw here.
        assetExpired.setLastStatus(asset.getLastStatus().name());
        assetExpired.setSessionId(asset.getSessionId());
        assetExpired.setStatus(asset.getStatus().name());
        assetExpired.setAccountNumber(asset.getAccountNumber());
        // Only the group's internal id is kept, not an entity reference.
        assetExpired.setAssetGroupId(asset.getAssetGroup().getInternalId());
        assetExpired.setCardNumber(asset.getCardNumber());
        assetExpired.setAdditionalInfo(asset.getAdditionalInfo());
        assetExpired.setLastSource(asset.getLastSource());
        assetExpired.setLastReason(asset.getLastReason());
        assetExpired.setTerminalNumber(asset.getTerminalId());
        assetExpired.setDateFromCash(asset.getDateFromCash());
        assetExpired.setUpdateTime(asset.getUpdate_time());
        return assetExpired;
    }
}
