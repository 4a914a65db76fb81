/*
 * JPA entity holding one promotion, keyed by the supplied loyPromId rather than a generated id.
 * fromCapillary copies a CapillaryPromotion record into it field by field.
 */
package su.obvaza.integration.obvaza.dao.internal;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

import su.obvaza.integration.metro.model.CapillaryPromotion;

@Getter
@Entity
@AllArgsConstructor
@NoArgsConstructor
public class MetroPromotion {

    /**
     * No generator is declared, so loyPromId must be set before the entity is persisted.
     */
    @Id
    private String loyPromId;
    private String loyPromName;
    private String loyArtNo;
    private String activityGroupId;
    private LocalDateTime loyPromoStartDate;
    private LocalDateTime loyPromoEndDate;
    private LocalDateTime loyPromoUpdateDate;
    private LocalDateTime danaIngestionTimestamp;
    private LocalDateTime partitionTime;


    /**
     * Passes the nine record components by position to the all-args constructor, whose parameter
     * order follows the field declarations. Reordering either side without updating this call
     * would silently swap values of the same type, such as the five LocalDateTime fields.
     */
    public static MetroPromotion fromCapillary(CapillaryPromotion promotion) {
        return new MetroPromotion(
                promotion.loyPromId(),
                promotion.loyPromName(),
                promotion.loyArtNo(),
                promotion.activityGroupId(),
                promotion.loyPromoStartDate(),
                promotion.loyPromoEndDate(),
                promotion.loyPromoUpdateDate(),
                promotion.danaIngestionTimestamp(),
                promotion.partitionTime()
        );
    }
}
