/*
 * Drives the node-facing binary listener with NodeStandIn clients and raw sockets, and checks the
 * results through the admin API and direct SQL. It covers registration with the shared key, the
 * rate reported in node status, and reconnects that keep a single row. It also checks configs
 * pushed on connect and after profile or rule changes, and deletes that remove links, streams,
 * statuses and alarms. Bad keys, bad sizes and early closes must drop the connection. The helpers
 * poll because the server reacts asynchronously.
 */
package com.norvanix.oam;

import com.norvanix.oam.logflow.BinFlowServerService;
import com.norvanix.oam.protocol.logflow.MetricType;
import com.norvanix.oam.stub.NodeStandIn;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import com.fasterxml.jackson.databind.ObjectMapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NodeConnectionTest extends OamTestBase {

    @Autowired
    private JdbcTemplate jdbc;

    @Autowired
    private BinFlowServerService binFlowServerService;

    /**
     * Filters by hostname rather than id, so a deleted node shows up as an empty list.
     */
    private List<Map<String, Object>> nodes(String hostname) {
        return list("node/list", Map.of()).stream().filter(n -> hostname.equals(n.get("hostName"))).collect(Collectors.toList());
    }

    /** The server has closed the node's connection: writing to it soon fails */
    private static void assertDropped(NodeStandIn node) {
        // A single write can still succeed into the socket buffer after the peer closes, so
        // keep-alives are repeated for up to about 10 s until one throws.
        assertThrows(IOException.class, () -> {
            for (int i = 0; i < 100; i++) {
                node.keepAlive();
                Thread.sleep(100);
            }
        });
    }

    @Test
    void signedNodeIsRegisteredReportsItsRateAndKeepsItsRowOnReconnect() throws Exception {
        long id;
        try (NodeStandIn node = connect("reg-node", KEY)) {
            id = nodeId("reg-node");
            Map<String, Object> listed = nodes("reg-node").get(0);
            assertEquals(List.of("127.0.0.1", List.of(id("profile/list", "default"))),
                    List.of(listed.get("ip"), ((List<?>) listed.get("profiles")).stream().map(p -> ((Number) p).longValue()).collect(Collectors.toList())));
            // Sends keep-alives while waiting for a positive status rate; the IOException is
            // wrapped because a Supplier cannot throw a checked exception.
            Number rate = await(() -> {
                try {
                    node.keepAlive();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                Number r = (Number) list("node_status/list", Map.of("id", id)).get(0).get("rate");
                return r.intValue() > 0 ? r : null;
            });
            assertTrue(rate.intValue() > 0);
        }
        // Waits until the closed connection has left node status, so the reconnect below starts
        // from a disconnected node.
        await(() -> !connected(id));
        try (NodeStandIn again = connect("reg-node", KEY)) {
            // Reconnecting with the same hostname must reuse the node id and add no second row.
            assertEquals(id, nodeId("reg-node"));
            assertEquals(1, nodes("reg-node").size());
            // a connect while the previous connection lives ends that one, and the node stays connected
            try (NodeStandIn third = connect("reg-node", KEY)) {
                assertDropped(again);
                third.keepAlive();
                assertTrue(connected(id));
            }
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void configIsPushedAtConnectAndAfterEachChangeOfItsProfilesAndDeletesTakeTheirLinks() throws Exception {
        // profile and rule ids past 127 still match as numbers
        jdbc.queryForList("select setval(pg_get_serial_sequence('profile', 'id'), 200), setval(pg_get_serial_sequence('profile_rule', 'id'), 200)");
        // Drops configs pushed during earlier tests, so the first one taken here belongs to this
        // connect.
        configs.clear();
        try (NodeStandIn node = connect("cfg-node", KEY)) {
            // The config is a JSON array with one entry per profile of the node; a fresh node has
            // only default, with rate 5.
            List<Map<String, Object>> config = new ObjectMapper().readValue(awaitConfig(node, c -> true), List.class);
            assertEquals(1, config.size());
            assertEquals(5, config.get(0).get("rate"));
            assertTrue(((List<String>) config.get(0).get("metrics")).containsAll(List.of("VIDEO_RATE", "AUDIO_LOST")));
            // The default rule reaches the node as filterType 0 with the pattern .*.
            assertTrue(((List<Map<String, Object>>) config.get(0).get("rules")).contains(Map.of("filterType", 0, "filterValue", ".*")));

            long nodeId = nodeId("cfg-node");
            post("rule/create", Map.of("name", "cfg-r", "type", 1, "value", "cfg-v1", "profiles", List.of()));
            long rule = id("rule/list", "cfg-r");
            post("profile/create", Map.of("name", "cfg-p", "rate", 42, "metrics", List.of(4), "rules", List.of(rule)));
            long profile = id("profile/list", "cfg-p");
            assertEquals(rule, ((Number) list("rule/list", Map.of("profile", profile)).get(0).get("id")).longValue());

            // Adding the profile to the node must push a config holding both profiles, hence rate
            // 42 and default's rate 5 together.
            post("node/update", Map.of("id", nodeId, "profiles", List.of(id("profile/list", "default"), profile)));
            String withProfile = awaitConfig(node, c -> c.contains("\"rate\":42"));
            assertTrue(withProfile.contains("\"filterType\":1,\"filterValue\":\"cfg-v1\"") && withProfile.contains("\"rate\":5"), withProfile);

            post("profile/update", Map.of("id", profile, "name", "cfg-p", "rate", 43, "metrics", List.of(4), "rules", List.of(rule)));
            awaitConfig(node, c -> c.contains("\"rate\":43"));

            // Changing only the rule's value must also reach the node through the profile that
            // links it.
            post("rule/update", Map.of("id", rule, "name", "cfg-r", "type", 1, "value", "cfg-v2", "profiles", List.of(profile)));
            awaitConfig(node, c -> c.contains("cfg-v2"));

            // Deleting a linked profile succeeds and removes it from the node, leaving only
            // default.
            assertEquals(null, post("profile/delete", Map.of("id", profile)).get("reason"));
            assertEquals(1, ((List<?>) nodes("cfg-node").get(0).get("profiles")).size());

            post("alarm/create", Map.of("name", "cfg-a", "metric", 4, "type", 1, "value", 100, "time", 50, "node", nodeId));
            // Deleting the node must also remove the alarm bound to it.
            post("node/delete", Map.of("id", nodeId));
            await(() -> nodes("cfg-node").isEmpty());
            assertEquals(null, byName(list("alarm/list", Map.of()), "cfg-a"));
        }
    }

    @Test
    void deleteEndsTheConnectionAndRemovesNodeStreamsAndStatuses() throws Exception {
        try (NodeStandIn node = connect("del-node", KEY)) {
            long id = nodeId("del-node");
            // One publishing stream and one playing stream that names it give two stream rows and
            // two status rows to be removed.
            node.stream("del-pub", "live", StreamStatus.PUBLISHING, null);
            node.stream("del-play", "live", StreamStatus.PLAYING, "del-pub");
            List<Long> streams = await(() -> {
                List<Long> ids = jdbc.queryForList("select id from stream where node_id = ?", Long.class, id);
                return ids.size() == 2 ? ids : null;
            });
            await(() -> jdbc.queryForObject("select count(*) from stream_status where stream_id in (?, ?)", Long.class,
                    streams.get(0), streams.get(1)) == 2);

            // The delete must also end the live connection, checked right after.
            assertEquals(null, post("node/delete", Map.of("id", id)).get("reason"));
            assertDropped(node);
            await(() -> nodes("del-node").isEmpty());
            assertEquals(0L, jdbc.queryForObject("select count(*) from stream where node_id = ?", Long.class, id));
            assertEquals(0L, jdbc.queryForObject("select count(*) from stream_status where stream_id in (?, ?)", Long.class,
                    streams.get(0), streams.get(1)));
        }
    }

    @Test
    void wrongSignatureBadSizesAndEarlyClosesDropTheConnection() throws Exception {
        // A wrong signature drops the connection before any node row is written.
        try (NodeStandIn node = connect("bad-key-node", "not-the-key")) {
            assertDropped(node);
            assertEquals(List.of(), nodes("bad-key-node"));
        }

        // a header longer than a packet may be
        try (Socket socket = new Socket("localhost", NODE_PORT)) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // 2000 as the leading length is too large, so the server closes the socket and read
            // sees end of stream (-1).
            out.writeShort(2000);
            out.write(new byte[100]);
            out.flush();
            socket.setSoTimeout(10000);
            assertEquals(-1, socket.getInputStream().read());
        }

        // a header shorter than the fields before its type
        try (Socket socket = new Socket("localhost", NODE_PORT)) {
            // Writes the short 4 followed by a zero short, as the length and first field of a
            // too-short header.
            new DataOutputStream(socket.getOutputStream()).writeInt(4 << 16);
            socket.setSoTimeout(10000);
            assertEquals(-1, socket.getInputStream().read());
        }

        // a packet longer than a packet may be, after a good header
        try (NodeStandIn node = connect("big-packet-node", KEY)) {
            long id = nodeId("big-packet-node");
            // A 1200-byte payload is over the packet limit; the node must leave node status and
            // its connection must close.
            node.send(0, MetricType.KEEP_ALIVE.ordinal(), new byte[1200]);
            await(() -> !connected(id));
            assertDropped(node);
        }
        // clients that close or reset before or during their header are let go, and the listener goes idle
        try (Socket silent = new Socket("localhost", NODE_PORT); Socket partial = new Socket("localhost", NODE_PORT);
             Socket reset = new Socket("localhost", NODE_PORT)) {
            // partial announces a header and sends no more; reset sends one byte, then closes with
            // linger 0, which sends a TCP reset instead of a normal close.
            new DataOutputStream(partial.getOutputStream()).writeInt(100 << 16);
            reset.getOutputStream().write(0);
            Thread.sleep(200);
            reset.setSoLinger(true, 0);
        }
        Thread.sleep(500);
        // getId gives the listener thread's id; over 1 s it may use under 200 ms of CPU, so the
        // closed clients must not leave it looping.
        long cpu = ManagementFactory.getThreadMXBean().getThreadCpuTime(binFlowServerService.getId());
        Thread.sleep(1000);
        long busy = ManagementFactory.getThreadMXBean().getThreadCpuTime(binFlowServerService.getId()) - cpu;
        assertTrue(busy < 200_000_000L, "listener busy for " + busy / 1_000_000 + " ms of 1000");

        // The oversized-packet node keeps its row but must have no node status entry.
        assertEquals(Set.of(), list("node_status/list", Map.of()).stream()
                .filter(s -> nodes("big-packet-node").get(0).get("id").equals(s.get("id"))).collect(Collectors.toSet()));
    }
}
