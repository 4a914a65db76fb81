/*
 * JPA entity for a group of assets that share a group id and validity window, keyed by the
 * composite internalId built during mapping.
 */
package su.obvaza.integration.obvaza.dao.account;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

import lombok.Data;

import org.hibernate.annotations.SQLInsert;

/**
 * Inserts use INSERT IGNORE, so saving a group whose internalId already exists leaves the stored
 * row unchanged instead of failing. The placeholder order must match the order in which Hibernate
 * binds the columns.
 */
@Data
@Entity
@Table(name="assetGroup")
@SQLInsert(sql = "INSERT IGNORE INTO assetGroup (begin, end, groupId, weight, internalId) VALUES (?, ?, ?, ?, ?)")
public class AssetGroup {
    @Id
    @Column(name="internalId")
    private String internalId;
    @Column(name="groupId")
    private String groupId;
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name="begin")
    private Date begin;
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name="end")
    private Date end;
    @Column(name="weight")
    private int weight;
}
