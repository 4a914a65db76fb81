package su.obvaza.integration.obvaza.repository.account;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import su.obvaza.integration.obvaza.dao.account.AccountingLock;

/**
 * Репозиторий для работы с блокировками системы учетных записей.
 * <p>
 * Предоставляет метод для проверки наличия блокировок, установленных процессами,
 * связанными с расчетом данных EreCalculation.
 */
@Repository
public interface AccountingLockRepository extends CrudRepository<AccountingLock, String> {

    /**
     * True when at least one lock is held by either of these two process names. Locks held under
     * any other name are ignored. The names must match exactly.
     */
    @Query(
        """
        SELECT CASE WHEN COUNT(*) > 0 THEN TRUE ELSE FALSE END FROM AccountingLock al
        WHERE al.lockedBy IN ('createEreCalculationBalanceTable', 'experimentalBalanceExecutor')"""
    )
    boolean existsEreCalculationLock();

}
