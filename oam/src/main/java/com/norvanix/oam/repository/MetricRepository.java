/*
 * Spring Data JPA repository for Metric entities, using only the inherited CRUD and paging
 * methods.
 */
package com.norvanix.oam.repository;

import com.norvanix.oam.model.Metric;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface MetricRepository extends JpaRepository<Metric, Long> {

}
