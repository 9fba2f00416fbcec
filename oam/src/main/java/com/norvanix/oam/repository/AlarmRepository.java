/*
 * Spring Data JPA repository for Alarm entities; its derived finder returns the alarms tied to the
 * given node plus the node-less ones.
 */
package com.norvanix.oam.repository;

import com.norvanix.oam.model.Alarm;
import com.norvanix.oam.model.Node;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface AlarmRepository extends JpaRepository<Alarm, Long> {

    List<Alarm> findAllByNodeOrNodeIsNull(Node node);
}
