/*
 * JPA entity for a row of the accountingLock table, keyed by the name of the lock holder and
 * recording when the lock was taken.
 */
package su.obvaza.integration.obvaza.dao.account;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@Entity
@Table(name="accountingLock")
public class AccountingLock {

    /**
     * Sets only the holder; lockTime stays null until it is assigned, though its column is
     * declared non-nullable.
     */
    public AccountingLock(String lockedBy) {
        this.lockedBy = lockedBy;
    }

    @Id
    @Column(name="lockedBy", nullable=false)
    private String lockedBy;

    @Column(name="lockTime", nullable=false)
    private Date lockTime;
}
