/*
 * Immutable holder for a message describing why a mapping attempt failed.
 */
package su.obvaza.integration.obvaza.dao;

import lombok.Getter;

public class ObvazaMappingError {
    @Getter
    private final String message;

    public ObvazaMappingError(String message) {
        this.message = message;
    }
}
