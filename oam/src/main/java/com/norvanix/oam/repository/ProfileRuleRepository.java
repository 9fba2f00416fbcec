/*
 * Spring Data JPA repository for ProfileRule entities, using only the inherited CRUD and paging
 * methods.
 */
package com.norvanix.oam.repository;

import com.norvanix.oam.model.ProfileRule;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ProfileRuleRepository extends JpaRepository<ProfileRule, Long> {
}
