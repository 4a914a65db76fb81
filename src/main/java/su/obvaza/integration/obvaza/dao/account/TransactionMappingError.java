/*
 * A mapping error that also keeps the source transaction record that failed, so callers can tell
 * which item was rejected.
 */
package su.obvaza.integration.obvaza.dao.account;

import lombok.Getter;

import su.obvaza.integration.obvaza.dao.ObvazaMappingError;
import su.obvaza.integration.metro.model.PointItemDetails;

public class TransactionMappingError extends ObvazaMappingError {
    @Getter
    private PointItemDetails source;

    public TransactionMappingError(PointItemDetails source, String message) {
        super(message);
        this.source = source;
    }
}
