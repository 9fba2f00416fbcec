/*
 * Checks that InfluxDbService posts metric values to InfluxDB's HTTP write endpoint, with the
 * configured database and password URL-encoded in the query. A ServerSocket accepts the client's
 * connections and the test parses the raw requests itself. The fake server never answers, and the
 * test then expects the next values to arrive on a fresh connection.
 */
package com.norvanix.oam;

import com.norvanix.oam.service.InfluxDbService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.influxdb.InfluxDBFactory;
import org.junit.jupiter.api.Test;
import org.springframework.mock.env.MockEnvironment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Metric history written to InfluxDB over HTTP; a plain socket plays the Influx server and reads the posts.
 */
class InfluxMetricStoreTest {

    /** Saves values until a post arrives on the socket; its request line and body */
    private static String[] awaitPost(InfluxDbService store, Socket influx, long value) throws Exception {
        InputStream in = influx.getInputStream();
        // Keeps saving until bytes are readable, since a single save need not produce a post at
        // once; the 10000 cap and a short sleep every 100 saves bound the loop.
        for (int seq = 0; in.available() == 0 && seq < 10000; seq++) {
            store.saveMetric(7, "m", seq, System.currentTimeMillis(), Map.of("VIDEO_RATE", value));
            Thread.sleep(seq % 100 == 0 ? 10 : 0);
        }
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // Reads the header one byte at a time up to the blank line, so no body bytes are consumed
        // before Content-Length is known.
        while (!head.toString(StandardCharsets.UTF_8).endsWith("\r\n\r\n")) {
            head.write(in.read());
        }
        String[] lines = head.toString(StandardCharsets.UTF_8).split("\r\n");
        int length = 0;
        for (String line : lines) {
            if (line.toLowerCase().startsWith("content-length:")) {
                // 15 is the length of "content-length:"; if the header is missing, length stays 0
                // and the body reads as empty.
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        return new String[] {lines[0], new String(in.readNBytes(length), StandardCharsets.UTF_8)};
    }

    @Test
    void valuesArePostedWithTheSettingsEncodedAndAgainAfterTheConnectionDrops() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            // accept waits at most 10 s, so a missing connection fails the test rather than
            // hanging it.
            server.setSoTimeout(10000);
            String url = "http://127.0.0.1:" + server.getLocalPort();
            InfluxDbService store = new InfluxDbService(InfluxDBFactory.connect(url), new MockEnvironment()
                    .withProperty("influxdb_url", url)
                    .withProperty("influxdb_database", "wcs oam&x")
                    .withProperty("influxdb_password", "p&ss=w#"));
            try {
                try (Socket first = server.accept()) {
                    String[] post = awaitPost(store, first, 1);
                    Map<String, String> query = new HashMap<>();
                    // Takes the request target, e.g. /write?u=root&..., drops the path and splits
                    // each pair on its first '=' only before decoding, so an encoded '&' or '='
                    // inside a value survives.
                    for (String pair : post[0].split(" ")[1].substring("/write?".length()).split("&")) {
                        String[] kv = pair.split("=", 2);
                        query.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                    }
                    assertEquals(Map.of("u", "root", "p", "p&ss=w#", "db", "wcs oam&x", "rp", "default", "precision", "n",
                            "consistency", "one"), query);
                    // Line protocol: measurement 7-m built from the 7 and "m" given to saveMetric,
                    // and integer fields suffixed with i.
                    assertTrue(post[1].startsWith("7-m ") && post[1].contains("VIDEO_RATE=1i"), post[1]);
                }
                // the server went away without an answer: the values go to the next connection
                try (Socket second = server.accept()) {
                    assertTrue(awaitPost(store, second, 2)[1].contains("VIDEO_RATE=2i"));
                }
            } finally {
                store.close();
            }
        }
    }
}
