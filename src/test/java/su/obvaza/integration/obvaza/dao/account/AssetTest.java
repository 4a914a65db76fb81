/*
 * Checks how Asset.fromCapillary maps a point-item row: status and sign by transaction type,
 * amount in hundredths, the asset group id, and an error for each required field that is missing.
 * Also checks the JSON form of AdditionalInfo.
 */
package su.obvaza.integration.obvaza.dao.account;

import static org.assertj.core.api.Assertions.assertThat;

import com.google.gson.Gson;

import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import su.obvaza.integration.TestRows;
import su.obvaza.integration.metro.model.PointItemDetails;

class AssetTest {

    /**
     * 12.50 points always become 1250 in size; redemption and reversal come out negative,
     * assignment and expiration positive.
     */
    @ParameterizedTest
    @CsvSource({
            "points_assignment, ADD, 1250",
            "points_redemption, PAY, -1250",
            "points_reversal, SUB, -1250",
            "points_expiration, EXPIRE, 1250"
    })
    void mapsCapillaryTypeToStatusAndSign(String txnTypeCd, AssetStatus status, long amount) throws IOException {
        var asset = Asset.fromCapillary(TestRows.pointItem(
                TestRows.transaction("E1", "card-1", "12.50", txnTypeCd, "2027-11-01 00:00:00", "2026-11-01 12:00:00"))).get();

        assertThat(asset.getStatus()).isEqualTo(status);
        assertThat(asset.getAmount()).isEqualTo(amount);
        assertThat(asset.getSessionId()).isEqualTo("E1");
        assertThat(asset.getAccountNumber()).isEqualTo("card-1");
        // The group id is 0$, the bonus expiration in epoch milliseconds, $, and promo-1 from
        // TestRows.
        assertThat(asset.getAssetGroup().getInternalId()).isEqualTo("0$1825027200000$promo-1");
    }

    @Test
    void alreadyNegativeRedemptionStaysNegative() throws IOException {
        var asset = Asset.fromCapillary(TestRows.pointItem(
                TestRows.transaction("E1", "card-1", "-3", "points_redemption", "", ""))).get();

        // -3 redeemed becomes -300, not +300, so a value that is already negative is not negated
        // again.
        assertThat(asset.getAmount()).isEqualTo(-300);
        // An empty bonus expiration puts 0 in place of the milliseconds.
        assertThat(asset.getAssetGroup().getInternalId()).isEqualTo("0$0$promo-1");
    }

    @Test
    void reportsEachMappingError() throws IOException {
        var valid = TestRows.pointItem(TestRows.transaction("E1", "card-1", "1", "points_assignment", "", ""));
        // Built with the record constructor so that points is exactly null while every other field
        // stays valid.
        var noPoints = new PointItemDetails(valid.eventId(), valid.memberKey(), valid.homeStoreId(), valid.custNo(), null,
                valid.promoArticul(), valid.promoName(), valid.promoId(), valid.invoiceDate(), valid.invoiceNo(),
                valid.invoiceStoreNo(), valid.checkoutId(), valid.txnTypeCd(), valid.txnSource(), valid.bonusExpiration(),
                valid.txnAttributeDate(), valid.danaIngestionTimestamp(), valid.partitionTime());

        assertThat(Asset.fromCapillary(noPoints).getLeft().getMessage()).isEqualTo("Miss points");
        // An empty member key, an unknown type and an empty event id each produce their own
        // message.
        assertThat(error(TestRows.transaction("E1", "", "1", "points_assignment", "", ""))).isEqualTo("Miss memberKey");
        assertThat(error(TestRows.transaction("E1", "card-1", "1", "points_gift", "", ""))).isEqualTo("Unknown txnTypeCd");
        assertThat(error(TestRows.transaction("", "card-1", "1", "points_assignment", "", ""))).isEqualTo("Miss eventId");
    }

    @Test
    void additionalInfoJsonEscapesValuesAndOmitsMissingFields() {
        var info = new Asset.AdditionalInfo(null, "shop \"A\\1\"", "cash", null, 1700000000L, null);

        String json = info.toJson();

        // Null fields are left out of the JSON entirely, and quotes and backslashes inside values
        // are escaped.
        assertThat(json).isEqualTo("{ \"shopCode\": \"shop \\\"A\\\\1\\\"\", \"cashCode\": \"cash\", \"partitionTime\": 1700000000 }");
        // Parsing the JSON back with Gson yields an object equal to the original.
        assertThat(new Gson().fromJson(json, Asset.AdditionalInfo.class)).isEqualTo(info);
    }

    private static String error(String row) throws IOException {
        return Asset.fromCapillary(TestRows.pointItem(row)).getLeft().getMessage();
    }
}
