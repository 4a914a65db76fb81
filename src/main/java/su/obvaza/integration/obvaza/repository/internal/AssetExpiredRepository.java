package su.obvaza.integration.obvaza.repository.internal;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import su.obvaza.integration.obvaza.dao.internal.AssetExpired;

/**
 * Репозиторий для работы с сущностью {@link AssetExpired}.
 * Этот интерфейс предоставляет методы для доступа к данным
 * об истекших активах, включая базовые CRUD-операции и
 * возможность пакетной выборки по идентификаторам сессий.
 */
@Repository
public interface AssetExpiredRepository extends JpaRepository<AssetExpired, Long> {

    /**
     * Получить список истекших активов по переданным идентификаторам сессий.
     * Метод позволяет найти все активы, которые связаны с заданными
     * сессиями, фильтруя их на уровне базы данных для оптимизации запросов.
     *
     * @param sessionIds список строковых идентификаторов сессий
     * @return список объектов {@link AssetExpired}, связанных с указанными сессиями
     */
    List<AssetExpired> findBySessionIdIn(Collection<String> sessionIds);

}
