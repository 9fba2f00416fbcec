/*
 * Runs the admin API end to end through OamTestBase's HTTP helpers. Profiles, rules, alarms and
 * nodes are created, listed, updated and deleted, and each change is read back through the list
 * calls. Rule–profile links are written from one side and checked from the other, so both sides
 * must report the same link. The node tests first connect a NodeStandIn so the server has a
 * registered node row to work on. Unknown ids and taken names must fail with OBJECT_NOT_FOUND and
 * 404, and STOMP calls must echo their request ids.
 */
package com.norvanix.oam;

import com.norvanix.oam.stub.NodeStandIn;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.messaging.simp.stomp.StompSession;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AdminApiTest extends OamTestBase {

    /**
     * Turns a JSON number array into sorted longs, because Jackson yields Integer or Long by size
     * and the server's order is not part of the contract; e.g. [12, 4] becomes [4L, 12L].
     */
    private static List<Long> ids(Object numbers) {
        return ((List<?>) numbers).stream().map(n -> ((Number) n).longValue()).sorted().collect(Collectors.toList());
    }

    /**
     * Success is judged only by a missing reason; the whole answer goes into the failure message
     * so a failing call shows what came back.
     */
    private void ok(String path, Map<String, Object> body) {
        Map<String, Object> answer = post(path, body);
        assertNull(answer.get("reason"), path + ": " + answer);
    }

    /**
     * Checks both the reason name and the HTTP status that ResponseReason pairs with it.
     */
    private void notFound(String path, Map<String, Object> body) {
        Map<String, Object> answer = post(path, body);
        assertEquals("OBJECT_NOT_FOUND", answer.get("reason"), path + ": " + answer);
        assertEquals(404, answer.get("httpStatus"));
    }

    @Test
    void profilesAreCreatedListedUpdatedAndDeleted() {
        // Relies on the rule named default that the server seeds at startup.
        long rule = id("rule/list", "default");
        ok("profile/create", Map.of("name", "pa", "rate", 3, "metrics", List.of(4, 12), "rules", List.of(rule)));
        ok("profile/create", Map.of("name", "pb", "rate", 4, "metrics", List.of(4), "rules", List.of()));
        long pa = id("profile/list", "pa");
        long pb = id("profile/list", "pb");
        // Listing by id gives a one-element list; rate comes back as Integer and compares with the
        // int literal, while the id lists are normalised to longs first.
        Map<String, Object> listed = list("profile/list", Map.of("id", pa)).get(0);
        assertEquals(List.of("pa", 3, List.of(4L, 12L), List.of(rule)),
                List.of(listed.get("name"), listed.get("rate"), ids(listed.get("metrics")), ids(listed.get("rules"))));

        // An update replaces both link lists as a whole: metrics 4 and 12 become only 2, and the
        // rule link is dropped.
        ok("profile/update", Map.of("id", pa, "name", "pa2", "rate", 9, "metrics", List.of(2), "rules", List.of()));
        listed = list("profile/list", Map.of("id", pa)).get(0);
        assertEquals(List.of("pa2", 9, List.of(2L), List.of()),
                List.of(listed.get("name"), listed.get("rate"), ids(listed.get("metrics")), ids(listed.get("rules"))));

        ok("profile/delete", Map.of("id", pb));
        // After the delete, pb is missing from the unfiltered list, so byName returns null.
        assertNull(byName(list("profile/list", Map.of()), "pb"));
    }

    @Test
    void rulesAndProfilesBothHoldTheirLink() {
        long def = id("profile/list", "default");
        ok("profile/create", Map.of("name", "pr", "rate", 1, "metrics", List.of(), "rules", List.of()));
        long pr = id("profile/list", "pr");

        // written from the rule's side, seen from the profiles' side
        ok("rule/create", Map.of("name", "r1", "type", 1, "value", "abc", "profiles", List.of(def, pr)));
        long r1 = id("rule/list", "r1");
        // pr had no rules of its own, so its only rule is the one linked from the rule's side.
        assertEquals(List.of(r1), ids(list("profile/list", Map.of("id", pr)).get(0).get("rules")));
        assertTrue(ids(list("profile/list", Map.of("id", def)).get(0).get("rules")).contains(r1));

        // Updating r1 with only pr must also unlink it from default, which the check after this
        // confirms.
        ok("rule/update", Map.of("id", r1, "name", "r1", "type", 2, "value", "xyz", "profiles", List.of(pr)));
        Map<String, Object> rule = list("rule/list", Map.of("id", r1)).get(0);
        assertEquals(List.of(2, "xyz", List.of(pr)), List.of(rule.get("type"), rule.get("value"), ids(rule.get("profiles"))));
        // A profile filter on rule/list returns only the rules linked to that profile.
        assertEquals(List.of("r1"), list("rule/list", Map.of("profile", pr)).stream().map(r -> r.get("name")).collect(Collectors.toList()));
        assertTrue(!ids(list("profile/list", Map.of("id", def)).get(0).get("rules")).contains(r1));

        // written from the profile's side, seen from the rule's side
        ok("rule/create", Map.of("name", "r2", "type", 0, "value", ".*", "profiles", List.of()));
        long r2 = id("rule/list", "r2");
        // Linking r2 from the profile's side must make pr appear in r2's own profiles list.
        ok("profile/update", Map.of("id", pr, "name", "pr", "rate", 1, "metrics", List.of(), "rules", List.of(r1, r2)));
        assertEquals(List.of(pr), ids(list("rule/list", Map.of("id", r2)).get(0).get("profiles")));

        // Deleting a linked rule must also remove it from every profile that held it.
        ok("rule/delete", Map.of("id", r1));
        assertEquals(List.of(r2), ids(list("profile/list", Map.of("id", pr)).get(0).get("rules")));
    }

    @Test
    void alarmsAreCreatedListedUpdatedAndDeleted() throws Exception {
        try (NodeStandIn node = connect("alarm-admin", KEY)) {
            long nodeId = nodeId("alarm-admin");
            ok("alarm/create", Map.of("name", "a-node", "metric", 4, "type", 1, "value", 100, "time", 50, "node", nodeId));
            // Map.of rejects null values, so a HashMap carries the explicit null node.
            Map<String, Object> noNode = new HashMap<>(Map.of("name", "a-all", "metric", 12, "type", 0, "value", 5, "time", 0));
            noNode.put("node", null);
            ok("alarm/create", noNode);
            Map<String, Object> a = byName(list("alarm/list", Map.of()), "a-node");
            assertEquals(List.of(4, 1, 100, 50, nodeId), List.of(a.get("metric"), a.get("type"), a.get("value"), a.get("time"),
                    ((Number) a.get("node")).longValue()));
            assertNull(byName(list("alarm/list", Map.of()), "a-all").get("node"));

            long id = ((Number) a.get("id")).longValue();
            // The update sets node back to null, and the listing must show null, so a null in the
            // body clears the field instead of being ignored.
            Map<String, Object> update = new HashMap<>(Map.of("id", id, "name", "a-node2", "metric", 6, "type", 2, "value", 30, "time", 7));
            update.put("node", null);
            ok("alarm/update", update);
            a = list("alarm/list", Map.of("id", id)).get(0);
            // Arrays.asList is needed because List.of throws on the null element.
            assertEquals(Arrays.asList("a-node2", 6, 2, 30, 7, null),
                    Arrays.asList(a.get("name"), a.get("metric"), a.get("type"), a.get("value"), a.get("time"), a.get("node")));

            ok("alarm/delete", Map.of("id", id));
            // Listing an alarm id that no longer exists gives an empty list, unlike profile/list,
            // which fails on an unknown id.
            assertEquals(List.of(), list("alarm/list", Map.of("id", id)));
            // Deletes the second alarm as well, leaving no alarm from this test behind.
            ok("alarm/delete", Map.of("id", id("alarm/list", "a-all")));
        }
    }

    @Test
    void nodesAreListedAndGivenProfiles() throws Exception {
        try (NodeStandIn node = connect("node-admin", KEY)) {
            // nodeId waits until the node is both listed and connected before returning its id.
            long id = nodeId("node-admin");
            long def = id("profile/list", "default");
            Map<String, Object> listed = list("node/list", Map.of("id", id)).get(0);
            assertEquals(List.of("node-admin", "127.0.0.1", List.of(def)), List.of(listed.get("hostName"), listed.get("ip"), ids(listed.get("profiles"))));

            ok("profile/create", Map.of("name", "pn", "rate", 2, "metrics", List.of(4), "rules", List.of()));
            long pn = id("profile/list", "pn");
            // node/update replaces the node's profile list; the profile itself must still exist
            // afterwards.
            ok("node/update", Map.of("id", id, "profiles", List.of(def, pn)));
            assertEquals(List.of(def, pn), ids(list("node/list", Map.of("id", id)).get(0).get("profiles")));
            assertNotNull(byName(list("profile/list", Map.of()), "pn"));
        }
    }

    @Test
    void unknownIdsAndTakenNamesFailAsNotFound() {
        // Creating with a name already taken also reports OBJECT_NOT_FOUND, not a conflict;
        // default exists from the startup seed.
        notFound("profile/create", Map.of("name", "default", "rate", 1, "metrics", List.of(), "rules", List.of()));
        notFound("profile/update", Map.of("id", 9999, "name", "x", "rate", 1, "metrics", List.of(), "rules", List.of()));
        notFound("profile/delete", Map.of("id", 9999));
        notFound("profile/list", Map.of("id", 9999));
        notFound("rule/create", Map.of("name", "default", "type", 0, "value", ".*", "profiles", List.of()));
        notFound("rule/update", Map.of("id", 9999, "name", "x", "type", 0, "value", ".*", "profiles", List.of()));
        notFound("rule/delete", Map.of("id", 9999));
        notFound("rule/list", Map.of("id", 9999));
        notFound("alarm/update", Map.of("id", 9999, "name", "x", "metric", 4, "type", 0, "value", 1, "time", 0));
        notFound("alarm/delete", Map.of("id", 9999));
        notFound("node/list", Map.of("id", 9999));
        notFound("node/update", Map.of("id", 9999, "profiles", List.of()));
        notFound("node/delete", Map.of("id", 9999));
        notFound("node_status/list", Map.of("id", 9999));
    }

    @Test
    @SuppressWarnings("unchecked")
    void stompAnswersEachCallWithItsRequestId() throws Exception {
        StompSession session = stomp();
        BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
        // Answers come on the session's user destination, so this subscriber receives only the
        // answers to its own calls.
        subscribe(session, "/user/service", Map.class, answers);
        String[] calls = {"metric/list", "profile/list", "rule/list", "alarm/list", "node/list", "node_status/list"};
        for (String call : calls) {
            // Each call uses its own name as the request id and is awaited before the next is
            // sent, so queue order pairs each answer with its call.
            session.send("/app/api/" + call, Map.of("requestId", call, "payload", Map.of()));
            Map<String, Object> answer = (Map<String, Object>) answers.poll(10, TimeUnit.SECONDS);
            assertNotNull(answer, call);
            assertEquals(call, answer.get("requestId"));
            assertNull(answer.get("reason"), call + ": " + answer);
            assertTrue(answer.get("payload") instanceof List, call);
        }
        // The STOMP create is checked through the HTTP list, so a write made over STOMP must be
        // visible to REST reads.
        session.send("/app/api/profile/create", Map.of("requestId", "c", "payload",
                Map.of("name", "ws", "rate", 1, "metrics", List.of(4), "rules", List.of(id("rule/list", "default")))));
        assertEquals("c", ((Map<String, Object>) answers.poll(10, TimeUnit.SECONDS)).get("requestId"));
        assertEquals(List.of(4L), ids(byName(list("profile/list", Map.of()), "ws").get("metrics")));
        session.send("/app/api/profile/delete", Map.of("requestId", "d", "payload", Map.of("id", 9999)));
        // A failure over STOMP carries the same reason name as over HTTP.
        assertEquals("OBJECT_NOT_FOUND", ((Map<String, Object>) answers.poll(10, TimeUnit.SECONDS)).get("reason"));
        session.disconnect();
    }
}
