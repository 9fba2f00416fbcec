/*
 * Builds the metric-history store that the metric_store property selects: an InfluxDB client for
 * "influx" or a JDBC connection to TimescaleDB for "timescale", each configured from properties
 * with local defaults. metricHistoryService wraps whichever of the two exists in the matching
 * service, trying InfluxDB first, and yields null when neither exists. All three beans are
 * prototype-scoped, so every injection point receives a new client or connection.
 */
package com.norvanix.oam;

import com.norvanix.oam.service.InfluxDbService;
import com.norvanix.oam.service.MetricHistoryService;
import com.norvanix.oam.service.TimeScaleDbService;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Scope;
import org.springframework.core.env.Environment;

public class MetricHistoryConfig {

    private static final Logger log = LoggerFactory.getLogger(MetricHistoryConfig.class);

    @Autowired
    private Environment env;

    @Bean("timeScaleDbConnection")
    @Scope("prototype")
    @Conditional(TimeScaleDbEnabledCondition.class)
    private Connection timeScaleDbConnection() throws SQLException {

        String url = env.getProperty("timescale.url", "jdbc:postgresql://127.0.0.1:5432/wcsstat");

        Properties props = new Properties();
        props.setProperty("user", env.getProperty("timescale.username", "wcsoam"));
        props.setProperty("password", env.getProperty("timescale.password", "wcsoam"));

        return DriverManager.getConnection(url, props);
    }

    @Bean(value = "influxDb")
    @Scope("prototype")
    @Conditional(InfluxDbEnabledCondition.class)
    public InfluxDB influxDb() {
        InfluxDB db = InfluxDBFactory.connect(env.getProperty("influxdb_url", "http://127.0.0.1:8086"),
                env.getProperty("influxdb_user", "root"),
                env.getProperty("influxdb_password", "root"));
        String influxDbDatabase = env.getProperty("influxdb_database", "wcs_oam");
        db.setDatabase(influxDbDatabase);
        // Creates a retention policy named default on the configured database, with duration "0s",
        // 24-hour shard groups and replication factor 1, marked as the database default. It then
        // selects that policy for this client's writes.
        db.createRetentionPolicy("default", influxDbDatabase, "0s", "24h0m0s", 1, true);
        db.setRetentionPolicy("default");
        return db;
    }

    @Bean
    @Scope("prototype")
    public MetricHistoryService metricHistoryService(@Autowired(required = false) InfluxDB influxDb, @Autowired(required = false) Connection timeScaleDbConnection) {

        // The two conditions need different values of the same property, so at most one argument
        // is non-null; checking InfluxDB first only fixes the order.
        if (influxDb != null) {
            return new InfluxDbService(influxDb, env);
        }

        if (timeScaleDbConnection != null) {
            return new TimeScaleDbService(timeScaleDbConnection, env);
        }

        return null;
    }

}
