/*
 * Turns transaction mapping failures into error log entries and stores them all with a single
 * saveAll call. Each failure's source record fields are copied onto an ErrorTransactionLog,
 * together with the failure message and the time the entry was logged.
 */
package su.obvaza.integration.converter.port;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Date;

import lombok.RequiredArgsConstructor;

import su.obvaza.integration.obvaza.dao.account.TransactionMappingError;
import su.obvaza.integration.obvaza.dao.internal.ErrorTransactionLog;
import su.obvaza.integration.obvaza.repository.internal.ErrorTransactionLogRepository;
import su.obvaza.integration.metro.model.PointItemDetails;

@RequiredArgsConstructor
public class ErrorPort {
    private final ErrorTransactionLogRepository errorTransactionLogRepository;

    public void writeErrors(Collection<TransactionMappingError> errorRecords){
        // Conversion runs on a parallel stream, and toList keeps the input's encounter order when
        // the input has one.
        errorTransactionLogRepository.saveAll(
                errorRecords.parallelStream().map(ErrorPort::convertToErrorTransactionLog).toList());
    }

    private static ErrorTransactionLog convertToErrorTransactionLog(TransactionMappingError error) {
        PointItemDetails source = error.getSource();

        // Non-text fields are stored through String.valueOf, so a null reference becomes the text
        // "null". errorDate takes the current UTC wall-clock time and reads it in the JVM's
        // default zone. With a default zone of UTC+3, for example, 12:00 UTC is stored as the
        // instant 09:00 UTC. Only a UTC default yields the actual current instant.
        return ErrorTransactionLog.builder()
                .eventId(source.eventId())
                .memberKey(source.memberKey())
                .homeStoreId(source.homeStoreId())
                .custNo(source.custNo())
                .points(String.valueOf(source.points()))
                .promoArticul(source.promoArticul())
                .promoName(source.promoName())
                .promoId(source.promoId())
                .invoiceDate(String.valueOf(source.invoiceDate()))
                .invoiceNo(source.invoiceNo())
                .invoiceStoreNo(source.invoiceStoreNo())
                .checkoutId(source.checkoutId())
                .txnTypeCd(source.txnTypeCd())
                .txnSource(source.txnSource())
                .bonusExpiration(String.valueOf(source.bonusExpiration()))
                .txnAttributeDate(String.valueOf(source.txnAttributeDate()))
                .danaIngestionTimestamp(String.valueOf(source.danaIngestionTimestamp()))
                .partitionTime(String.valueOf(source.partitionTime()))
                .errorDate(Date.from(LocalDateTime.now(ZoneId.of("UTC"))
                        .atZone(ZoneId.systemDefault())
                        .toInstant()))
                .errorMessage(error.getMessage())
                .build();
    }
}
