/*
 * Checks what the server seeds into an empty database: one metric row per MetricType whose
 * variable type is not OBJECT, a default rule, and a default profile with rate 5 linked to that
 * rule and to every seeded metric. It then starts a second application on the same database with
 * no metric store. That start must add no rows and must answer the metric history call with
 * METRIC_HISTORY_DISABLED and 501.
 */
package com.norvanix.oam;

import com.norvanix.oam.protocol.logflow.MetricType;
import com.norvanix.oam.protocol.logflow.MetricVariableType;

import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;

class StartupTest extends OamTestBase {

    @Autowired
    private JdbcTemplate jdbc;

    private List<Long> valueMetricIds() {
        // Metric ids are enum ordinals; the id-4 lookup below expects VIDEO_RATE.
        return Stream.of(MetricType.values()).filter(t -> t.getType() != MetricVariableType.OBJECT)
                .map(t -> (long) t.ordinal()).collect(Collectors.toList());
    }

    private String seeded() {
        // Joins the four query results into one string, so a single compare covers all seeded rows
        // before and after the second start.
        return jdbc.queryForList("select id from metric order by id", Long.class)
                + " " + jdbc.queryForList("select name || ' ' || type || ' ' || value from profile_rule where name = 'default'", String.class)
                + " " + jdbc.queryForList("select p.name || ' ' || p.rate || ' ' || r.name from profile p"
                + " join profile_rules pr on pr.profile_id = p.id join profile_rule r on r.id = pr.rule_id where p.name = 'default' and r.name = 'default'", String.class)
                + " " + jdbc.queryForList("select metrics_id from profile_metrics m join profile p on p.id = m.profile_id"
                + " where p.name = 'default' order by metrics_id", Long.class);
    }

    @Test
    void startsOnEmptyDatabaseSeedsItAndListsMetrics() throws Exception {
        List<Long> ids = valueMetricIds();
        // The expected string is the metric ids, the default rule as name, type and value, the
        // default profile with its rate and rule, then the profile's metrics.
        assertEquals(ids + " [default 0 .*] [default 5 default] " + ids, seeded());
        // Opening and closing a socket shows the node listener accepts connections.
        new Socket("localhost", NODE_PORT).close();

        List<Map<String, Object>> metrics = list("metric/list", Map.of());
        assertEquals(ids, metrics.stream().map(m -> ((Number) m.get("id")).longValue()).sorted().collect(Collectors.toList()));
        assertEquals("VIDEO_RATE", list("metric/list", Map.of("id", 4)).get(0).get("enumName"));
        Map<String, Object> unknown = post("metric/list", Map.of("id", 9999));
        assertEquals("OBJECT_NOT_FOUND", unknown.get("reason"));
        assertEquals(404, unknown.get("httpStatus"));

        // a second start on the same database, with no metric store, adds nothing
        String before = seeded();
        // server.port=0 and listening_port=0 pick free ports, so the second context does not clash
        // with the running one.
        try (ConfigurableApplicationContext second = SpringApplication.run(AppConfig.class,
                "--spring.datasource.url=jdbc:postgresql://127.0.0.1:5432/wcsoam_test", "--server.port=0", "--listening_port=0")) {
            assertEquals(before, seeded());
            TestRestTemplate secondRest = new TestRestTemplate();
            String url = "http://localhost:" + second.getEnvironment().getProperty("local.server.port") + "/api/stream/metrics";
            // With no metric store configured, the history call must fail with 501 rather than
            // return data.
            var disabled = secondRest.postForEntity(url, Map.of("node", 1, "mediaId", "m", "limit", 1), Map.class);
            assertEquals("METRIC_HISTORY_DISABLED", disabled.getBody().get("reason"));
            assertEquals(501, disabled.getStatusCodeValue());
        }
    }
}
