/*
 * Boots the application and prepares its storage before it serves traffic. When the context
 * reports ready, startup does three things in order. It seeds the metric table from the non-object
 * MetricType values and creates or refreshes the default profile. Then, only when a TimescaleDB
 * connection was injected, it adds any missing metric columns to the conditions table, exiting the
 * process if that fails. Last, it initialises and starts the binary log-flow server. On context
 * stop the log-flow server and the pull services are shut down. It also defines the worker pool
 * and the security_key string bean.
 */
package com.norvanix.oam;

import com.norvanix.oam.logflow.BinFlowServerService;
import com.norvanix.oam.logflow.PullServiceManager;
import com.norvanix.oam.model.Metric;
import com.norvanix.oam.model.Profile;
import com.norvanix.oam.model.ProfileRule;
import com.norvanix.oam.protocol.logflow.MetricType;
import com.norvanix.oam.protocol.logflow.MetricVariableType;
import com.norvanix.oam.repository.MetricRepository;
import com.norvanix.oam.repository.ProfileRepository;
import com.norvanix.oam.repository.ProfileRuleRepository;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.event.ContextStoppedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Pulls in the web-socket, database, web and metric-history configuration classes, so running this
 * one class builds the whole context.
 */
@SpringBootApplication
@Configuration
@EnableAsync
@Import({WsConfig.class, DbConfig.class, WebConfig.class, MetricHistoryConfig.class})
public class AppConfig {

    private static final Logger log = LoggerFactory.getLogger(AppConfig.class);

    @Autowired
    private Environment environment;

    @Autowired
    private MetricRepository metricRepository;

    @Autowired
    private BinFlowServerService binFlowServerService;

    @Autowired
    private ProfileRepository profileRepository;

    @Autowired
    private ProfileRuleRepository profileRuleRepository;

    @Autowired
    private PullServiceManager pullServiceManager;

    // Present only when metric_store is timescale, otherwise null; startup uses that null to
    // decide whether to check the schema. The providing bean has prototype scope, so this field
    // holds a connection of its own.
    @Autowired(required = false)
    private Connection timeScaleDbConnection;

    @Bean("security_key")
    public String getSignatureSalt() {
        return environment.getProperty("security_key", "SECURITY_KEY_PLACEHOLDER");
    }

    // Keeps two threads and queues up to 500 tasks. Threads beyond two, up to ten, are created
    // only once the queue is full, and tasks arriving after that are rejected.
    @Bean
    public Executor taskExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(2);
        executor.setMaxPoolSize(10);
        executor.setQueueCapacity(500);
        executor.setThreadNamePrefix("Workers-");
        executor.initialize();
        return executor;
    }

    @EventListener(ContextStoppedEvent.class)
    public void shutdown() {
        log.info("Shutdown application");
        binFlowServerService.close();
        pullServiceManager.shutdown();
    }

    // Seeding runs first, then the optional schema check, then the listener. A failed check ends
    // the process with status 1 before the listener is started. A failure to start the listener is
    // only logged, and the application keeps running without it.
    @EventListener(ApplicationReadyEvent.class)
    public void startup() {
        fillDb();
        if (timeScaleDbConnection != null) {
            if (!checkTimescaleDb()) {
                System.err.println("Can not check timescale db. See logs.");
                System.exit(1);
            }
        }
        try {
            binFlowServerService.init();
            binFlowServerService.start();
        } catch (IOException | NoSuchAlgorithmException e) {
            log.error("Can not start log listener thread", e);
        }
    }

    // Adds, in a single ALTER TABLE, one nullable BIGINT column for each non-object metric type
    // that the conditions table lacks. Returns true when nothing was missing or the ALTER
    // succeeded, and false on any SQLException from reading the metadata or from altering.
    private boolean checkTimescaleDb() {
        try {
            HashSet<String> columns = getTimescaleMetadata();
            StringBuilder query = new StringBuilder();
            query.append("ALTER TABLE conditions");
            boolean needUpdate = false;
            for (MetricType type : MetricType.values()) {
                if (type.getType() != MetricVariableType.OBJECT) {
                    // PostgreSQL folds the unquoted names in the ALTER to lower case, so existing
                    // columns are looked up by the lowercased enum name; otherwise every start
                    // would try to add them again.
                    if (!columns.contains(type.name().toLowerCase())) {
                        query.append(" ADD COLUMN ");
                        query.append(type.name());
                        query.append(" BIGINT NULL,");
                        needUpdate = true;
                    }
                }
            }
            // Example: with metric types X and Y missing, the builder holds "ALTER TABLE
            // conditions ADD COLUMN X BIGINT NULL, ADD COLUMN Y BIGINT NULL," and shortening it by
            // one character leaves a valid statement.
            if (needUpdate) {
                // drop the trailing comma
                query.setLength(query.length() - 1);
                log.info("Execute update table query: " + query.toString());
                try (Statement statement = timeScaleDbConnection.createStatement()) {
                    statement.executeUpdate(query.toString());
                }
            } else {
                log.info("No update need for timescale db");
            }
            return true;
        } catch (SQLException ex) {
            log.error("Can not update timescale db", ex);
            return false;
        }
    }

    // Reads the column names of public.conditions. An empty set makes the caller request every
    // metric column, and the ALTER then fails if the table itself does not exist.
    private HashSet<String> getTimescaleMetadata() throws SQLException {
        HashSet<String> columns = new HashSet<>();
        try (Statement statement = timeScaleDbConnection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT DISTINCT column_name FROM information_schema.columns WHERE table_schema='public' AND table_name = 'conditions'")) {
            while (rs.next()) {
                columns.add(rs.getString(1));
            }
        }

        return columns;
    }

    // Adds a Metric row for each non-object MetricType not yet stored, matching stored enum names
    // case-insensitively by upper-casing them. If no profile rule exists at all, it creates a
    // default rule with value ".*" and a default profile that holds every metric. Otherwise, if
    // metrics were just added, it re-links the existing profile named default to the full metric
    // list.
    private void fillDb() {
        Set<String> metricList = metricRepository.findAll().stream().map(item -> item.getEnumName().toUpperCase()).collect(Collectors.toSet());
        boolean metricUpdated = false;
        for (MetricType metricType : MetricType.values()) {
            if (metricType.getType() != MetricVariableType.OBJECT) {
                if (!metricList.contains(metricType.name())) {
                    Metric m = new Metric();
                    // The id is the enum ordinal, so a type at ordinal 3 gets id 3. Reordering
                    // MetricType constants changes the ids on a fresh database, while rows already
                    // stored are matched by name and keep their old ids.
                    m.setId((long) metricType.ordinal());
                    m.setEnumName(metricType.name());
                    m.setName(metricType.name());
                    m.setNote("");
                    log.info("ADD metric " + metricType.name() + " with id " + metricType.ordinal());
                    metricRepository.save(m);
                    metricUpdated = true;
                }
            }
        }

        if (profileRuleRepository.count() == 0) {
            ProfileRule rule = new ProfileRule();
            rule.setType(0L);
            rule.setName("default");
            rule.setValue(".*");
            List<ProfileRule> rl = new ArrayList<>();
            // The rule is saved first, and the instance returned by save is the one linked to the
            // profile.
            rl.add(profileRuleRepository.save(rule));

            Profile p = new Profile();
            p.setName("default");
            p.setRate(5);
            // findAll runs after the insert loop, so metrics added just above are included.
            p.setMetrics(metricRepository.findAll());
            p.setRules(rl);

            profileRepository.save(p);
        } else if (metricUpdated) {
            Profile profile = profileRepository.findByName("default");
            if (profile != null) {
                profile.setMetrics(metricRepository.findAll());
                profileRepository.save(profile);
            }
        }
    }

    public static void main(String[] args) {
        SpringApplication.run(AppConfig.class, args);
    }

}
