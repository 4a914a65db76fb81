package su.obvaza.integration.obvaza.repository.internal;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import su.obvaza.integration.obvaza.dao.internal.TaskExecutionInfo;

/**
 * Репозиторий для работы с сущностью {@link TaskExecutionInfo}.
 * Этот интерфейс предоставляет методы для доступа к данным
 * о времени последнего запуска задачи, включая базовые CRUD-операции.
 */
@Repository
public interface TaskExecutionInfoRepository extends JpaRepository<TaskExecutionInfo, String> {

}
