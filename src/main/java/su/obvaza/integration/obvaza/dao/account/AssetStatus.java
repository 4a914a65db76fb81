/*
 * Kinds of balance movement that an asset represents.
 */
package su.obvaza.integration.obvaza.dao.account;

public enum AssetStatus {
    PAY, BACK, ADD, SUB, EXPIRE;

    /**
     * Maps a source transaction type to a status, or returns null for any unknown or null value,
     * which Asset.fromCapillary turns into a mapping error.
     */
    static AssetStatus fromCapillaryStatus(String capillaryStatus) {
        if ("points_assignment".equals(capillaryStatus)) return ADD;
        if ("points_redemption".equals(capillaryStatus)) return PAY;
        if ("points_expiration".equals(capillaryStatus)) return EXPIRE;
        if ("points_reversal".equals(capillaryStatus)) return SUB;

        return null;
    }
}
