/*
 * JPA entity storing one logged record as a database row: a generated id, the record's fields kept
 * as raw strings, and an error date and message. Lombok generates the builder, both constructors,
 * getters, setters, equality and toString from these fields.
 */
package su.obvaza.integration.obvaza.dao.internal;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class ErrorTransactionLog {

    /**
     * The database's identity column assigns the id on insert, so it stays null on a built
     * instance until that instance is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String eventId;
    private String memberKey;
    private String homeStoreId;
    private String custNo;
    /**
     * Numeric-looking values such as points are stored as text, so no parsing or range check is
     * applied to them here.
     */
    private String points;
    private String promoArticul;
    private String promoName;
    private String promoId;
    private String invoiceDate;
    private String invoiceNo;
    private String invoiceStoreNo;
    private String checkoutId;
    private String txnTypeCd;
    private String txnSource;
    private String bonusExpiration;
    private String txnAttributeDate;
    private String danaIngestionTimestamp;
    private String partitionTime;
    private Date errorDate;
    private String errorMessage;
}
