/*
 * Maps one point transaction record into an Asset entity, or into a TransactionMappingError when
 * required data is missing or unrecognised. fromCapillary builds an AssetGroup from the promo id
 * and expiry, turns points into a signed long amount, and resolves the status through AssetStatus.
 * It also packs receipt details into a JSON string through the nested AdditionalInfo record. The
 * result is a vavr Either: left holds the error and right holds the populated entity.
 */
package su.obvaza.integration.obvaza.dao.account;

import io.vavr.control.Either;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.math.BigDecimal;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Optional;
import java.util.UUID;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

import su.obvaza.integration.metro.model.PointItemDetails;

@Data
@Entity
@Table(name="asset")
public class Asset {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private long amount;
    private String sessionId;
    @Column(name = "terminalNumber")
    private String terminalId;
    /**
     * Not stored in the asset table; it only carries the group built during mapping.
     */
    @Transient
    private AssetGroup assetGroup;
    private String accountNumber;
    private String cardNumber;
    @Enumerated(EnumType.STRING)
    private AssetStatus status;
    @Enumerated(EnumType.STRING)
    private TransactionStatus lastStatus;
    private Date date;
    private Date dateFromCash;
    private String additionalInfo;
    private Date update_time;
    private String lastSource;
    private String lastReason;

    /**
     * Checks run in the order points, memberKey, txnTypeCd, eventId, and the first one that fails
     * returns its error. The AssetGroup is built before any check, so on failure it is simply
     * discarded.
     */
    public static final Either<TransactionMappingError, Asset> fromCapillary(PointItemDetails pointItemDetails) {
        AssetGroup assetGroup = new AssetGroup();
        // A null or empty promoId gets a random UUID, so such groups never share a groupId across
        // calls.
        if (StringUtils.isEmpty(pointItemDetails.promoId())) {
            assetGroup.setGroupId(UUID.randomUUID().toString());
        } else {
            assetGroup.setGroupId(pointItemDetails.promoId());
        }
        assetGroup.setWeight(0);
        // The expiry is read as UTC wall-clock time; begin is left null and weight is zero.
        assetGroup.setEnd(pointItemDetails.bonusExpiration() == null ? null : Date.from(pointItemDetails.bonusExpiration().toInstant(ZoneOffset.UTC)));
        assetGroup.setBegin(null);
        // internalId joins weight, the end time in epoch millis (or 0 when there is no expiry) and
        // groupId with dollar signs. For example, no expiry and groupId P1 gives 0$0$P1, so the
        // same promo with different expiries gets distinct keys.
        assetGroup.setInternalId("0$" + (assetGroup.getEnd() == null ? "0" : assetGroup.getEnd().toInstant().toEpochMilli()) + "$" + assetGroup.getGroupId());

        Asset asset = new Asset();
        asset.setAssetGroup(assetGroup);
        if (pointItemDetails.points() == null) {
            return Either.left(new TransactionMappingError(pointItemDetails, "Miss points"));
        } else {
            // Points are scaled by 100 and truncated to a long. For example, 12.345 becomes 1234.5
            // and then 1234, so anything below a hundredth is lost.
            asset.setAmount(pointItemDetails.points().multiply(BigDecimal.valueOf(100)).longValue());
        }
        if (pointItemDetails.txnAttributeDate() != null) {
            asset.setDate(Date.from(pointItemDetails.txnAttributeDate().toInstant(ZoneOffset.UTC)));
        }
        if (StringUtils.isEmpty(pointItemDetails.memberKey())) {
            return Either.left(new TransactionMappingError(pointItemDetails, "Miss memberKey"));
        } else {
            asset.setAccountNumber(pointItemDetails.memberKey());
            asset.setCardNumber(pointItemDetails.memberKey());
        }
        AssetStatus status = AssetStatus.fromCapillaryStatus(pointItemDetails.txnTypeCd());
        if (status == null) {
            return Either.left(new TransactionMappingError(pointItemDetails, "Unknown txnTypeCd"));
        }
        // Redemptions and reversals are stored as negative amounts, so 500 becomes -500; a zero or
        // already negative amount is kept as it is.
        if ((status == AssetStatus.SUB || status == AssetStatus.PAY) && asset.getAmount() > 0) {
            asset.setAmount(-asset.getAmount());
        }
        asset.setStatus(status);

        asset.setLastSource(pointItemDetails.txnSource());
        // Every record that maps successfully is marked committed.
        asset.setLastStatus(TransactionStatus.COMMITED);

        if (StringUtils.isEmpty(pointItemDetails.eventId())) {
            return Either.left(new TransactionMappingError(pointItemDetails, "Miss eventId"));
        } else {
            asset.setSessionId(pointItemDetails.eventId());
        }
        // A fixed terminal label marks assets produced by this mapping.
        asset.setTerminalId("METRO_EXPORTER");
        if (pointItemDetails.invoiceDate() != null) {
            // The invoice date is taken as midnight UTC.
            asset.setDateFromCash(Date.from(pointItemDetails.invoiceDate().atStartOfDay().toInstant(ZoneOffset.UTC)));
        }

        // update_time is the moment of mapping, not a time taken from the source record.
        asset.setUpdate_time(new Date());

        String additionalInfo = AdditionalInfo.extractFromCapillaryTransaction(pointItemDetails).toJson();
        asset.setAdditionalInfo(additionalInfo);

        return Either.right(asset);
    }

    /**
     * Holds receipt and timing details that are stored as a single JSON string in additionalInfo.
     */
    public record AdditionalInfo(
            String checkNumber,
            String shopCode,
            String cashCode,
            String dateFromCash,
            Long partitionTime,
            Long danaIngestionTimestamp
    ) {
        /**
         * invoiceDate is formatted as yyyy-MM-dd, and the two timestamps become UTC epoch seconds;
         * absent source values stay null.
         */
        public static AdditionalInfo extractFromCapillaryTransaction(PointItemDetails pointItemDetails) {
            return new AdditionalInfo(
                    pointItemDetails.invoiceNo(),
                    pointItemDetails.invoiceStoreNo(),
                    pointItemDetails.checkoutId(),
                    pointItemDetails.invoiceDate() == null ? null : pointItemDetails.invoiceDate().format(DateTimeFormatter.ISO_LOCAL_DATE),
                    Optional.ofNullable(pointItemDetails.partitionTime()).map(time -> time.toInstant(ZoneOffset.UTC).getEpochSecond()).orElse(null),
                    Optional.ofNullable(pointItemDetails.danaIngestionTimestamp()).map(time -> time.toInstant(ZoneOffset.UTC).getEpochSecond()).orElse(null)
            );
        }

        // Escapes backslashes and quotes so values can be embedded in a JSON string
        private static String escape(String value) {
            return value.replace("\\", "\\\\").replace("\"", "\\\"");
        }

        /**
         * Builds the JSON by hand and leaves out every null field. isFirst decides whether a comma
         * goes before the next pair, so an object with all fields null yields just the braces with
         * spaces inside. String fields are quoted and escaped, while the two numeric fields are
         * written bare.
         */
        public String toJson() {
            StringBuilder json = new StringBuilder();
            json.append("{ ");
            boolean isFirst = true;
            if (checkNumber != null) {
                json.append("\"checkNumber\": \"");
                json.append(escape(checkNumber));
                json.append("\"");
                isFirst = false;
            }
            if (shopCode != null) {
                if (!isFirst) {
                    json.append(", ");
                }
                json.append("\"shopCode\": \"");
                json.append(escape(shopCode));
                json.append("\"");
                isFirst = false;
            }
            if (cashCode != null) {
                if (!isFirst) {
                    json.append(", ");
                }
                json.append("\"cashCode\": \"");
                json.append(escape(cashCode));
                json.append("\"");
                isFirst = false;
            }
            if (dateFromCash != null) {
                if (!isFirst) {
                    json.append(", ");
                }
                json.append("\"dateFromCash\": \"");
                json.append(escape(dateFromCash));
                json.append("\"");
                isFirst = false;
            }
            if (partitionTime != null) {
                if (!isFirst) {
                    json.append(", ");
                }
                json.append("\"partitionTime\": ");
                json.append(partitionTime);
                isFirst = false;
            }
            if (danaIngestionTimestamp != null) {
                if (!isFirst) {
                    json.append(", ");
                }
                json.append("\"danaIngestionTimestamp\": ");
                // isFirst is not updated here because this is the last field.
                json.append(danaIngestionTimestamp);
            }
            json.append(" }");
            return json.toString();
        }
    }
}
