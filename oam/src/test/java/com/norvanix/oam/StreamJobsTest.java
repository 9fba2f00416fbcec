/*
 * Integration tests for the OAM server's stream, metric and alarm features. Each test opens a
 * NodeStandIn that connects to the server as a node and sends stream and metric packets. The test
 * then reads the results back through the REST calls list and post, or through STOMP
 * subscriptions. The server handles packets asynchronously, so any check that depends on them goes
 * through await, or polls a blocking queue with a timeout, instead of asserting straight after a
 * send. Each test uses its own node and media names, so its filters match only its own rows.
 */
package com.norvanix.oam;

import com.norvanix.oam.logflow.PullServiceManager;
import com.norvanix.oam.protocol.logflow.MetricType;
import com.norvanix.oam.stub.NodeStandIn;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StreamJobsTest extends OamTestBase {

    @Autowired
    private PullServiceManager pullServiceManager;

    /**
     * Collects the named field from every row and sorts by its String.valueOf form. A null
     * therefore sorts as "null" and numbers compare as text (10 before 9), so expected lists are
     * written in that sorted order.
     */
    private List<Object> field(List<Map<String, Object>> items, String name) {
        return items.stream().map(i -> i.get(name)).sorted((a, b) -> String.valueOf(a).compareTo(String.valueOf(b))).collect(Collectors.toList());
    }

    /**
     * Builds a body from alternating keys and values: find("node", 7, "limit", 1) gives {node=7,
     * limit=1}, and find() gives an empty body. An odd argument count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private Map<String, Object> find(Object... keyValues) {
        Map<String, Object> body = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            body.put((String) keyValues[i], keyValues[i + 1]);
        }
        return body;
    }

    /**
     * Same alternating layout as find, but keyed by MetricType with each value widened to long.
     * LinkedHashMap keeps the argument order, which matters because NodeStandIn.metric puts the
     * first entry's type in the packet header and writes the rest inline.
     */
    private static Map<MetricType, Long> values(Object... typeValues) {
        Map<MetricType, Long> values = new LinkedHashMap<>();
        for (int i = 0; i < typeValues.length; i += 2) {
            values.put((MetricType) typeValues[i], ((Number) typeValues[i + 1]).longValue());
        }
        return values;
    }

    /**
     * Ids in parsed answers are compared as long, whatever Number subtype they arrive as.
     */
    private long id(Object number) {
        return ((Number) number).longValue();
    }

    @Test
    void liveStreamsAreListedByNodeAndFiltered() throws Exception {
        try (NodeStandIn node = new NodeStandIn("localhost", NODE_PORT, "live-id", "live-node", "127.0.0.5", KEY)) {
            long id = nodeId("live-node");
            node.stream("live-pub", "cam", StreamStatus.PUBLISHING, null);
            node.stream("live-play", "cam", StreamStatus.PLAYING, "live-pub");
            // Both packets must be processed before the filters below are checked.
            await(() -> list("stream/list", find("node", id)).size() == 2);

            // The same two streams must come back whether the node is chosen by id, host name or
            // IP.
            for (Map<String, Object> by : List.of(find("node", id), find("nodeHostName", "live-node"), find("nodeIp", "127.0.0.5"))) {
                List<Map<String, Object>> streams = list("stream/list", by);
                assertEquals(List.of("live-play", "live-pub"), field(streams, "mediaId"), by.toString());
                assertEquals(List.of("PLAYING", "PUBLISHING"), field(streams, "status"));
                // The player's publisher field holds the parent media id exactly as the node sent
                // it.
                assertEquals("live-pub", streams.stream().filter(s -> s.get("mediaId").equals("live-play")).findFirst().get().get("publisher"));
            }
            // Extra filters narrow the results within the node; a name that no stream has gives an
            // empty list, not an error.
            assertEquals(List.of("live-play"), field(list("stream/list", find("node", id, "mediaId", "live-play")), "mediaId"));
            assertEquals(List.of("live-pub"), field(list("stream/list", find("node", id, "status", "PUBLISHING")), "mediaId"));
            assertEquals(List.of(), list("stream/list", find("node", id, "name", "other")));

            // Unpublishing drops live-pub from the default list, while showClosed still returns it
            // next to the open player.
            node.stream("live-pub", "cam", StreamStatus.UNPUBLISHED, null);
            await(() -> list("stream/list", find("node", id)).size() == 1);
            assertEquals(List.of("live-play", "live-pub"), field(list("stream/list", find("node", id, "showClosed", true)), "mediaId"));
            // After this pause, a new stream arrives, and the showClosed list must then hold
            // live-other and live-play but no longer the closed live-pub.
            Thread.sleep(1200);
            node.stream("live-other", "cam2", StreamStatus.PUBLISHING, null);
            await(() -> field(list("stream/list", find("node", id, "showClosed", true)), "mediaId").equals(List.of("live-other", "live-play")));

            // An unknown node id or host name is answered with reason OBJECT_NOT_FOUND instead of
            // an empty list.
            assertEquals("OBJECT_NOT_FOUND", post("stream/list", find("node", 9999)).get("reason"));
            assertEquals("OBJECT_NOT_FOUND", post("stream/list", find("nodeHostName", "no-such-node")).get("reason"));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void streamHistoryComesFromTheDatabaseWithLinksPagingAndFilters() throws Exception {
        try (NodeStandIn node = new NodeStandIn("localhost", NODE_PORT, "hist-id", "hist-node", "127.0.0.6", KEY)) {
            long id = nodeId("hist-node");
            node.stream("hist-pub", "show", StreamStatus.PUBLISHING, null);
            node.stream("hist-play", "show", StreamStatus.PLAYING, "hist-pub");
            // hist-pub goes from PUBLISHING to UNPUBLISHED, so history holds one row per stream in
            // its last status: PLAYING for hist-play and UNPUBLISHED for hist-pub.
            node.stream("hist-pub", "show", StreamStatus.UNPUBLISHED, null);
            // The lambda returns null until both rows are there, and await's result is then used
            // as the history.
            List<Map<String, Object>> history = await(() -> {
                List<Map<String, Object>> h = list("stream/history", find("node", id));
                return field(h, "status").equals(List.of("PLAYING", "UNPUBLISHED")) ? h : null;
            });
            Map<String, Object> pub = history.stream().filter(s -> s.get("mediaId").equals("hist-pub")).findFirst().get();
            Map<String, Object> play = history.stream().filter(s -> s.get("mediaId").equals("hist-play")).findFirst().get();
            // History rows link by database id, not media id: the publisher lists the player's id
            // among its subscribers, and the player's publisher field holds the publisher's id.
            assertEquals(List.of(id(play.get("id"))), ((List<Object>) pub.get("subscribers")).stream().map(this::id).collect(Collectors.toList()));
            assertEquals(id(pub.get("id")), id(play.get("publisher")));
            assertNotNull(pub.get("createDate"));
            // The closed stream has a duration; the still-open player has none.
            assertTrue(id(pub.get("duration")) >= 0);
            assertNull(play.get("duration"));

            assertEquals(2, list("stream/history", find("nodeHostName", "hist-node")).size());
            assertEquals(2, list("stream/history", find("nodeIp", "127.0.0.6")).size());
            // With two rows, limit 1 at offsets 0 and 1 must give two different single rows.
            List<Object> first = field(list("stream/history", find("node", id, "limit", 1)), "mediaId");
            List<Object> second = field(list("stream/history", find("node", id, "limit", 1, "offset", 1)), "mediaId");
            assertEquals(1, first.size());
            assertEquals(1, second.size());
            assertFalse(first.equals(second));
            for (String media : List.of("hist-pub", "hist-play")) {
                assertEquals(List.of(media), field(list("stream/history", find("node", id, "mediaId", media, "limit", 1)), "mediaId"));
            }
            // The publisher filter takes the publisher's database id from the row above.
            assertEquals(List.of("hist-play"), field(list("stream/history", find("node", id, "publisher", pub.get("id"))), "mediaId"));
            assertEquals(List.of("hist-pub"), field(list("stream/history", find("node", id, "status", "UNPUBLISHED")), "mediaId"));
            assertEquals(List.of(), list("stream/history", find("node", id, "name", "other")));

            // Unlike stream/list, history also rejects a body with no node filter at all (find()),
            // with HTTP status 404.
            for (Map<String, Object> unknown : List.of(find("nodeHostName", "no-such-node"), find("nodeIp", "10.255.0.1"), find("node", 9999), find())) {
                Map<String, Object> answer = post("stream/history", unknown);
                assertEquals("OBJECT_NOT_FOUND", answer.get("reason"), unknown.toString());
                assertEquals(404, answer.get("httpStatus"));
            }
        }
    }

    @Test
    void metricHistoryComesBackFromTheTimescaleStoreNewestFirst() throws Exception {
        try (NodeStandIn node = connect("ts-node", KEY)) {
            long id = nodeId("ts-node");
            // Three samples with a rising VIDEO_RATE. The sends are spaced a few milliseconds
            // apart so the samples' timestamps differ and newest-first order is defined.
            for (long rate : new long[] {100, 200, 300}) {
                node.metric("ts-m", values(MetricType.VIDEO_RATE, rate, MetricType.VIDEO_HEIGHT, 720, MetricType.AUDIO_LOST, 3));
                Thread.sleep(5);
            }
            List<Map<String, Object>> newest = await(() -> {
                List<Map<String, Object>> m = list("stream/metrics", find("node", id, "mediaId", "ts-m", "limit", 2, "offset", 0));
                return m.size() == 2 ? m : null;
            });
            // Newest first: limit 2 gives 300 then 200. Offset 1 with limit 5 skips 300 and
            // returns only the two samples that remain, 200 and 100.
            assertEquals(List.of(300, 200), newest.stream().map(m -> ((Number) m.get("VIDEO_RATE")).intValue()).collect(Collectors.toList()));
            assertEquals(List.of(720, 3), List.of(((Number) newest.get(0).get("VIDEO_HEIGHT")).intValue(), ((Number) newest.get(0).get("AUDIO_LOST")).intValue()));
            assertEquals(List.of(200, 100), list("stream/metrics", find("node", id, "mediaId", "ts-m", "limit", 5, "offset", 1)).stream()
                    .map(m -> ((Number) m.get("VIDEO_RATE")).intValue()).collect(Collectors.toList()));
        }
    }

    @SuppressWarnings("unchecked")
    private boolean collecting(long nodeId, String mediaId) {
        // Reads private state of the node's pull service: its metricProcessor field, unwrapped
        // from any Spring proxy, then that object's monitorStream map. The tests expect a media id
        // to be in that map exactly while live metrics for it have a subscriber.
        Object processor = AopTestUtils.getUltimateTargetObject(ReflectionTestUtils.getField(pullServiceManager.getPullById(nodeId), "metricProcessor"));
        return ((Map<String, Object>) ReflectionTestUtils.getField(processor, "monitorStream")).containsKey(mediaId);
    }

    @Test
    @SuppressWarnings("unchecked")
    void liveMetricsGoToSubscribersUntilTheyLeave() throws Exception {
        try (NodeStandIn node = connect("lm-node", KEY)) {
            long id = nodeId("lm-node");
            node.metric("lm-m", values(MetricType.VIDEO_RATE, 1));
            StompSession session = stomp();
            BlockingQueue<Object> batches = new LinkedBlockingQueue<>();
            StompSession.Subscription subscription = subscribe(session, "/stream/" + id + "/lm-m", List.class, batches);
            // Checked without await, so collection is expected to be on as soon as subscribe
            // returns.
            assertTrue(collecting(id, "lm-m"));

            // a batch goes out when it is full, or with the first value after the timeout
            List<Object> sent = new ArrayList<>();
            // 25 values about 60 ms apart, roughly 1.5 s of traffic, long enough for both ways of
            // sending a batch to occur.
            for (int i = 1; i <= 25; i++) {
                node.metric("lm-m", values(MetricType.VIDEO_RATE, i * 10));
                sent.add(i * 10);
                Thread.sleep(60);
            }
            List<Object> received = new ArrayList<>();
            int count = 0;
            // The first batch may take up to 2 s; after that the loop ends once 1 s passes with no
            // batch. count is raised in the update clause, so it equals the number of batches
            // taken.
            for (Object batch = batches.poll(2, TimeUnit.SECONDS); batch != null; batch = batches.poll(1, TimeUnit.SECONDS), count++) {
                ((List<Map<String, Object>>) batch).forEach(m -> {
                    assertNotNull(m.get("timestamp"));
                    received.add(m.get("VIDEO_RATE"));
                });
            }
            // Not all 25 values need to arrive, since a last partial batch can wait for a value
            // that never comes. What did arrive must be an unbroken prefix of the sent values, in
            // order.
            assertTrue(count >= 2 && received.size() >= 15, "batches " + count + ": " + received);
            assertEquals(sent.subList(0, received.size()), received);

            // Unsubscribing and disconnecting the session must each stop collection for the
            // stream.
            subscription.unsubscribe();
            await(() -> !collecting(id, "lm-m"));
            subscribe(session, "/stream/" + id + "/lm-m", List.class, batches);
            assertTrue(collecting(id, "lm-m"));
            session.disconnect();
            await(() -> !collecting(id, "lm-m"));
        }
    }

    /**
     * Creates an alarm with the metric given as its enum ordinal and returns the stored copy,
     * found by name, which carries the id. node is put separately because Map.of rejects null, and
     * a null node is used for the every-node alarm.
     */
    private Map<String, Object> alarm(String name, MetricType metric, int type, long value, long time, Long node) {
        Map<String, Object> alarm = new HashMap<>(Map.of("name", name, "metric", metric.ordinal(), "type", type, "value", value, "time", time));
        alarm.put("node", node);
        assertNull(post("alarm/create", alarm).get("reason"));
        return byName(list("alarm/list", Map.of()), name);
    }

    @SuppressWarnings("unchecked")
    private static List<String> drain(BlockingQueue<Object> alarms, String name, long waitMs) throws InterruptedException {
        List<String> found = new ArrayList<>();
        for (Object a = alarms.poll(waitMs, TimeUnit.MILLISECONDS); a != null; a = alarms.poll(waitMs, TimeUnit.MILLISECONDS)) {
            Map<String, Object> m = (Map<String, Object>) a;
            if (m.get("alarmName").equals(name)) {
                found.add(m.get("status") + " " + m.get("nodeHostName") + " " + m.get("metricValue"));
            }
        }
        return found;
    }

    @Test
    @ExtendWith(OutputCaptureExtension.class)
    void alarmsRaiseAndClearOnAlarmsForTheirNodeAndForEveryNode(CapturedOutput output) throws Exception {
        StompSession session = stomp();
        BlockingQueue<Object> alarms = new LinkedBlockingQueue<>();
        subscribe(session, "/alarms", Map.class, alarms);
        // Created before the node connects, which the comment further down relies on.
        Map<String, Object> everyNode = alarm("lc-all", MetricType.AUDIO_LOST, 1, 5, 0, null);
        try (NodeStandIn node = connect("alarm-node", KEY)) {
            long id = nodeId("alarm-node");
            Map<String, Object> own = alarm("lc-node", MetricType.VIDEO_RATE, 1, 1000, 100, id);
            Thread.sleep(500);

            // Seven rates above the 1000 threshold, then six below. AUDIO_LOST is 9 while the rate
            // is high and 1 after. The expected messages are one RAISED at 2000 and one CLEARED at
            // 10, not one per sample.
            for (long rate : new long[] {2000, 2000, 2000, 2000, 2000, 2000, 2000, 10, 10, 10, 10, 10, 10}) {
                node.metric("lc-m", values(MetricType.VIDEO_RATE, rate, MetricType.AUDIO_LOST, rate > 10 ? 9 : 1));
                Thread.sleep(30);
            }
            List<String> ownMessages = drain(alarms, "lc-node", 500);
            assertEquals(List.of("RAISED alarm-node 2000", "CLEARED alarm-node 10"), ownMessages);
            // Any lc-all messages from the loop above were dropped by the drain, so two more
            // AUDIO_LOST values of 9 are sent. The every-node alarm reports a null host name.
            node.metric("lc-m", values(MetricType.AUDIO_LOST, 9));
            Thread.sleep(5);
            node.metric("lc-m", values(MetricType.AUDIO_LOST, 9));
            assertEquals(List.of("RAISED null 9"), drain(alarms, "lc-all", 500));
            assertTrue(connected(id));

            // After the node's own alarm is deleted, the same high rates must produce no lc-node
            // message.
            assertNull(post("alarm/delete", Map.of("id", own.get("id"))).get("reason"));
            Thread.sleep(300);
            for (long rate : new long[] {2000, 2000, 2000, 2000, 2000, 2000}) {
                node.metric("lc-m", values(MetricType.VIDEO_RATE, rate));
                Thread.sleep(30);
            }
            assertEquals(List.of(), drain(alarms, "lc-node", 500));
            assertTrue(connected(id));

            // the node still holds lc-all as it was at connect, with no node: bound to this node, then deleted
            Map<String, Object> bound = new HashMap<>(everyNode);
            bound.put("node", id);
            assertNull(post("alarm/update", bound).get("reason"));
            assertNull(post("alarm/delete", Map.of("id", everyNode.get("id"))).get("reason"));
            // The removal shows only in the server's log, so the captured stdout is polled for it.
            await(() -> output.getOut().contains("Remove alarm lc-all from node"));
        } finally {
            // Deleted again here so the every-node alarm does not outlive a failed test. The
            // answer is ignored because the alarm may already be gone.
            post("alarm/delete", Map.of("id", everyNode.get("id")));
            session.disconnect();
        }
    }

    @Test
    void eachAlarmTypeRaisesOnItsOwnCondition() throws Exception {
        StompSession session = stomp();
        BlockingQueue<Object> alarms = new LinkedBlockingQueue<>();
        subscribe(session, "/alarms", Map.class, alarms);
        try (NodeStandIn node = connect("types-node", KEY)) {
            long id = nodeId("types-node");
            // per type: its metric, then three values that do not raise it, then three that do
            Object[][] cases = {
                    {"LESS", MetricType.VIDEO_FPS, 0, 20, 20, 20, 5, 5, 5},
                    {"MORE", MetricType.VIDEO_NACK, 1, 5, 5, 5, 20, 20, 20},
                    {"EQUAL", MetricType.VIDEO_PLI, 2, 11, 9, 11, 10, 10, 10},
                    {"MONOTONIC_UP", MetricType.AUDIO_SYNC, 3, 1, 2, 3, 2, 1, 0},
                    {"MONOTONIC_DOWN", MetricType.AUDIO_RATE, 4, 3, 2, 1, 2, 3, 4}};
            for (Object[] c : cases) {
                // Every alarm gets threshold 10 and time 0, with the type code from its case row.
                alarm("type-" + c[0], (MetricType) c[1], (int) c[2], 10, 0, id);
            }
            Thread.sleep(500);
            // Each step sends one packet carrying all five metrics, each with that step's value.
            for (int step = 0; step < 6; step++) {
                Map<MetricType, Long> values = new LinkedHashMap<>();
                for (Object[] c : cases) {
                    values.put((MetricType) c[1], ((Number) c[3 + step]).longValue());
                }
                node.metric("types-m", values);
                Thread.sleep(20);
                // After the three non-raising values, no alarm message may arrive within 300 ms.
                if (step == 2) {
                    assertNull(alarms.poll(300, TimeUnit.MILLISECONDS), "raised too early");
                }
            }
            List<Object> raised = new ArrayList<>();
            for (Object a = alarms.poll(2, TimeUnit.SECONDS); a != null; a = alarms.poll(500, TimeUnit.MILLISECONDS)) {
                raised.add(((Map<?, ?>) a).get("status") + " " + ((Map<?, ?>) a).get("alarmType"));
            }
            // Sorted because alarms of different types can arrive in any order; each type must be
            // raised exactly once.
            assertEquals(List.of("RAISED EQUAL", "RAISED LESS", "RAISED MONOTONIC_DOWN", "RAISED MONOTONIC_UP", "RAISED MORE"),
                    raised.stream().map(String::valueOf).sorted().collect(Collectors.toList()));
        } finally {
            session.disconnect();
        }
    }
}
