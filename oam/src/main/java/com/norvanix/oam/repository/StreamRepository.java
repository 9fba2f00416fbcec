/*
 * Spring Data JPA repository for Stream entities; its native query pages through one node's
 * streams and applies no ordering.
 */
package com.norvanix.oam.repository;

import com.norvanix.oam.model.Stream;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface StreamRepository extends JpaRepository<Stream, Long> {

    /**
     * Parameters bind by position as node id, rows to skip, then maximum rows, so offset 20 with
     * limit 10 skips 20 rows and returns up to 10.
     */
    @Query(value = "select id, create_date, duration, media_id, name, status, node_id, publisher_id from Stream s where s.node_id = ?1 offset ?2 limit ?3", nativeQuery = true)
    public List<Stream> findByNode(long nodeId, long offset, long limit);
}
