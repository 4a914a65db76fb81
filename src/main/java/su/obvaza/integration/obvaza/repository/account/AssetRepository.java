package su.obvaza.integration.obvaza.repository.account;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import su.obvaza.integration.obvaza.dao.account.Asset;

/**
 * Репозиторий для работы с сущностью {@link Asset}.
 * Этот интерфейс предоставляет методы для доступа к данным
 * об активах в системе, включая базовые CRUD-операции и
 * возможность пакетной выборки по идентификаторам сессий.
 */
@Repository
public interface AssetRepository extends JpaRepository<Asset, String> {

    /**
     * Получить список активов по переданным идентификаторам сессий.
     * Метод позволяет найти все активы, которые связаны с заданными
     * сессиями, фильтруя их на уровне базы данных для оптимизации запросов.
     *
     * @param sessionIds список строковых идентификаторов сессий
     * @return список объектов {@link Asset}, связанных с указанными сессиями
     */
    List<Asset> findBySessionIdIn(Collection<String> sessionIds);

}
