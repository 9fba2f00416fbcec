/*
 * Spring Data JPA repository for Profile entities, adding a derived lookup of a single profile by
 * name.
 */
package com.norvanix.oam.repository;

import com.norvanix.oam.model.Profile;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ProfileRepository extends JpaRepository<Profile, Long> {

    Profile findByName(String name);
}
