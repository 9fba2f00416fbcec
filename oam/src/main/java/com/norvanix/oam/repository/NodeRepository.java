/*
 * Spring Data JPA repository for Node entities, with two derived finders: one non-deleted node by
 * host name, and all nodes sharing an IP.
 */
package com.norvanix.oam.repository;

import com.norvanix.oam.model.Node;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface NodeRepository extends JpaRepository<Node, Long> {

    Node findNodeByHostNameAndDeletedIsFalse(String name);

    List<Node> findNodeByIp(String ip);
}
