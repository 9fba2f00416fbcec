/*
 * Turns on annotation-driven transactions and the Spring Data JPA repositories in
 * com.norvanix.oam.repository, and exposes a JdbcTemplate over the application DataSource for
 * plain SQL.
 */
package com.norvanix.oam;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@EnableTransactionManagement
@EnableJpaRepositories(value = "com.norvanix.oam.repository")
public class DbConfig {

    @Bean
    private JdbcTemplate jdbcTemplate(DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }

}
