package su.obvaza.integration.obvaza.repository.internal;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import su.obvaza.integration.obvaza.dao.internal.ErrorTransactionLog;

/**
 * Репозиторий для работы с сущностью {@link ErrorTransactionLog}.
 * Этот интерфейс предоставляет методы для доступа к данным
 * об ошибках, включая базовые CRUD-операции.
 */
@Repository
public interface ErrorTransactionLogRepository extends JpaRepository<ErrorTransactionLog, Long> {

}
