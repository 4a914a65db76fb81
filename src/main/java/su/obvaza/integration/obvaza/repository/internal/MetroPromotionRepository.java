/*
 * Spring Data JPA repository that gives standard CRUD access to MetroPromotion entities keyed by a
 * String id.
 */
package su.obvaza.integration.obvaza.repository.internal;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import su.obvaza.integration.obvaza.dao.internal.MetroPromotion;

@Repository
public interface MetroPromotionRepository extends JpaRepository<MetroPromotion, String> {

}
