/*
 * Stores and reads per-stream metric history in InfluxDB, using one measurement per node and media
 * pair named "nodeId-mediaId". Settings come from the Spring Environment with defaults. When UDP
 * is off, the constructor opens a buffered InfluxHttpClientConnection that writeMetrics feeds;
 * when UDP is on, points go out through the InfluxDB client. Reads fetch the newest points first
 * and flatten each row into a column-name map, and close releases the client and any HTTP
 * connection.
 */
package com.norvanix.oam.service;

import com.norvanix.oam.logflow.InfluxHttpClientConnection;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.influxdb.InfluxDB;
import org.influxdb.dto.Point;
import org.influxdb.dto.Query;
import org.influxdb.dto.QueryResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

public class InfluxDbService implements MetricHistoryService {

    private static final Logger log = LoggerFactory.getLogger(InfluxDbService.class);

    private InfluxDB influxDB;

    private String influxDbDatabase;

    private Integer influxDbUdpPort;

    private Boolean influxDbUdp;

    /**
     * Null when UDP is on, or when parsing the URL or constructing the connection fails; if only
     * connect fails, it is still set.
     */
    private InfluxHttpClientConnection influxHttpConnection = null;

    public InfluxDbService(InfluxDB influxDB, Environment env) {
        this.influxDB = influxDB;
        this.influxDbDatabase = env.getProperty("influxdb_database", "wcs_oam");
        this.influxDbUdpPort = env.getProperty("influxdb_udp_port", Integer.class, 8089);
        this.influxDbUdp = env.getProperty("influxdb_udp", Boolean.class, false);

        String influxUrl = env.getProperty("influxdb_url", "http://127.0.0.1:8086");
        String influxUser = env.getProperty("influxdb_user", "root");
        String influxPassword = env.getProperty("influxdb_password", "root");

        if (!influxDbUdp) {
            try {
                URL url = new URL(influxUrl);
                // Only host and port are taken from the URL, and a URL with no explicit port gives
                // -1 from URL.getPort.
                influxHttpConnection = new InfluxHttpClientConnection(url.getHost(), url.getPort(), influxDbDatabase, influxUser, influxPassword, "default");
                influxHttpConnection.connect();
            } catch (Exception e) {
                log.error("Can not parse influx db url path: " + influxUrl, e);
            }
        }

    }

    /**
     * Method return list metric objects by parameters
     * @param limit max result size list
     * @param offset start position in results
     */
    private List<QueryResult.Series> getResultSet(Long nodeId, String mediaId, int limit, int offset) throws ObjectNotFoundException {
        // Any exception in this block, including the ObjectNotFoundException thrown for a query
        // error, is caught below and re-wrapped with the "Can not create influx db query" message.
        try {
            // escape the measurement name so it stays a quoted identifier
            String measurement = (nodeId + "-" + mediaId).replace("\\", "\\\\").replace("\"", "\\\"");
            // select latest metrics
            QueryResult result = influxDB.query(new Query("SELECT * FROM \"" + measurement + "\" order by time desc limit " + limit + " offset " + offset, influxDbDatabase));
            if (result.hasError()) {
                log.error("Can't not execute influx query " + result.getError());
                throw new ObjectNotFoundException("Can't not execute influx query " + result.getError());
            }

            // An empty results list returns null, which getMetrics treats the same as a result
            // with no rows.
            if (result.getResults().isEmpty()) {
                return null;
            }

            return result.getResults().get(0).getSeries();
        } catch (Exception e) {
            log.error("Can not create influx db query", e);
            throw new ObjectNotFoundException("Can not create influx db query: " + e.getMessage(), e);
        }
    }

    public void writeMetrics(Point point) {
        // UDP writes go straight out on the configured port; the HTTP path only buffers the point
        // in the connection.
        if (influxDbUdp) {
            this.influxDB.write(influxDbUdpPort, point);
        } else {
            influxHttpConnection.addToBufferMetric(point);
        }
    }

    @Override
    public List<Map<String, Object>> getMetrics(Long nodeId, String mediaId, int limit, int offset) throws ObjectNotFoundException {

        // Both ids are required, and an empty mediaId counts as missing, because together they
        // form the measurement name.
        if (mediaId != null && !mediaId.isEmpty() && nodeId != null) {

            List<Map<String, Object>> out = new ArrayList<>();

            List<QueryResult.Series> result = getResultSet(nodeId, mediaId, limit, offset);
            if (result != null) {
                for (QueryResult.Series s : result) {
                    // Each row becomes a map keyed by the series' column names, with null cells
                    // skipped; columns [time, seq, bitrate] with row [t, 5, null] give {time=t,
                    // seq=5}.
                    for (List<Object> r : s.getValues()) {
                        Map<String, Object> m = new HashMap<>();
                        for (int i = 0; i < r.size(); i++) {
                            if (r.get(i) != null) {
                                m.put(s.getColumns().get(i), r.get(i));
                            }
                        }
                        out.add(m);
                    }
                }
            }

            // Getting no rows at all, whether from a null result or from empty series, is reported
            // as not found rather than returned as an empty list.
            if (out.isEmpty()) {
                throw new ObjectNotFoundException("Influx query return empty result");
            }
            return out;
        } else {
            throw new ObjectNotFoundException("Set mediaId or nodeId is not set");
        }
    }

    @Override
    public void saveMetric(long nodeId, String mediaId, long sequence, long timestamp, Map<String, Object> metrics) {
        // The measurement name matches the one reads build, so node 7 with media "cam1" gives
        // "7-cam1"; the timestamp is in milliseconds, and the sequence is stored as field "seq"
        // alongside the supplied metrics.
        Point.Builder point = Point.measurement(nodeId + "-" + mediaId)
                .time(timestamp, TimeUnit.MILLISECONDS)
                .addField("seq", sequence);
        point.fields(metrics);
        writeMetrics(point.build());
    }

    @Override
    public void close() {
        // The HTTP connection is shut down only when it exists, since it stays null in UDP mode.
        influxDB.close();
        if (influxHttpConnection != null) {
            influxHttpConnection.shutdown();
        }
    }
}
