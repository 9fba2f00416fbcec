/*
 * Writes per-stream media metrics to the TimescaleDB "conditions" table over one JDBC connection,
 * and reads them back. Two prepared statements are made once in the constructor and reused: a
 * paged select by node and media id, newest first, and an 18-column insert. saveMetric adds each
 * row to the insert's batch and runs the batch once the counter reaches the configured size; close
 * runs whatever is still pending. The statements and the batch counter are instance state shared
 * by every call.
 */
package com.norvanix.oam.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

public class TimeScaleDbService implements MetricHistoryService {
    private static final Logger log = LoggerFactory.getLogger(TimeScaleDbService.class);
    private PreparedStatement timescaleFetchStatement;
    /**
     * Insert statement whose batch collects rows between flushes.
     */
    private PreparedStatement timescalePreparedStatement;
    /**
     * Rows added since the last flush. It is reset only when saveMetric triggers a flush.
     */
    private int timescaleBatchCounter = 0;
    /**
     * Read from the timescale_batch_size property, with 100 as the default.
     */
    private Integer timeScaleBatchSize;

    /**
     * If preparing a statement fails, the error is only logged and the statement field stays null.
     * getMetrics then fails with IllegalStateException, inserts are logged as errors, and
     * commitTimescale does nothing.
     */
    public TimeScaleDbService(Connection timeScaleDbConnection, Environment env) {
        timeScaleBatchSize = env.getProperty("timescale_batch_size", Integer.class, 100);
        try {
            timescaleFetchStatement = timeScaleDbConnection.prepareStatement("select * from conditions where node_id=? and media_id=? order by time desc limit ? offset ?");
            timescalePreparedStatement = timeScaleDbConnection.prepareStatement("insert into conditions(time," +
                    "node_id,media_id,video_height,video_width,video_rate," +
                    "video_sync,video_fps,video_nack,video_pli,video_codec,audio_sync," +
                    "audio_rate,audio_lost,audio_codec,video_b_frames,video_k_frames,video_p_frames) " +
                    "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        } catch (Exception e) {
            log.error("Can not create prepared statement", e);
        }
    }

    /**
     * mediaId and id must both be set. limit and offset go straight into SQL, so limit 50 with
     * offset 100 returns the 101st to 150th newest rows.
     */
    @Override
    public List<Map<String, Object>> getMetrics(Long id, String mediaId, int limit, int offset) throws ObjectNotFoundException {
        if (mediaId == null || mediaId.isEmpty() || id == null) {
            throw new ObjectNotFoundException("Set mediaId or nodeId is not set");
        }
        List<Map<String, Object>> out = new ArrayList<>();
        try {
            timescaleFetchStatement.setLong(1, id);
            timescaleFetchStatement.setString(2, mediaId);
            timescaleFetchStatement.setInt(3, limit);
            timescaleFetchStatement.setInt(4, offset);
            ResultSet rs = timescaleFetchStatement.executeQuery();
            while (rs.next()) {
                // Only the 15 metric columns are copied, with no time, node_id or media_id.
                // Through getLong an SQL NULL becomes 0.
                HashMap<String, Object> row = new HashMap<>();
                row.put("VIDEO_HEIGHT", rs.getLong("VIDEO_HEIGHT"));
                row.put("VIDEO_WIDTH", rs.getLong("VIDEO_WIDTH"));
                row.put("VIDEO_SYNC", rs.getLong("VIDEO_SYNC"));
                row.put("VIDEO_RATE", rs.getLong("VIDEO_RATE"));
                row.put("VIDEO_NACK", rs.getLong("VIDEO_NACK"));
                row.put("VIDEO_FPS", rs.getLong("VIDEO_FPS"));
                row.put("VIDEO_PLI", rs.getLong("VIDEO_PLI"));
                row.put("VIDEO_CODEC", rs.getLong("VIDEO_CODEC"));
                row.put("AUDIO_SYNC", rs.getLong("AUDIO_SYNC"));
                row.put("AUDIO_RATE", rs.getLong("AUDIO_RATE"));
                row.put("AUDIO_CODEC", rs.getLong("AUDIO_CODEC"));
                row.put("AUDIO_LOST", rs.getLong("AUDIO_LOST"));
                row.put("VIDEO_B_FRAMES", rs.getLong("VIDEO_B_FRAMES"));
                row.put("VIDEO_K_FRAMES", rs.getLong("VIDEO_K_FRAMES"));
                row.put("VIDEO_P_FRAMES", rs.getLong("VIDEO_P_FRAMES"));
                out.add(row);
            }

        } catch (Exception e) {
            log.error("Can not fetch timeScaleDb metrics", e);
            throw new IllegalStateException("Can not fetch timeScaleDb metrics: " + e.getMessage(), e);
        }
        return out;
    }

    @Override
    public void saveMetric(long nodeId, String mediaId, long sequence, long timestamp, Map<String, Object> metrics) {
        addTimeScaleRecord(timestamp, nodeId, mediaId, metrics);
        timescaleBatchCounter++;
        // With the default size of 100, the 100th call runs a batch of 100 rows and resets the
        // counter to 0.
        if (timescaleBatchCounter >= timeScaleBatchSize) {
            commitTimescale();
            timescaleBatchCounter = 0;
        }
    }

    @Override
    public void close() {
        // Pending rows are flushed first; closing the insert statement before that would drop
        // them.
        commitTimescale();
        try {
            timescalePreparedStatement.close();
        } catch (Exception e) {
            log.error("Can not close write metric statement", e);
        }
        try {
            timescaleFetchStatement.close();
        } catch (Exception e) {
            log.error("Can not close fetch metric statement", e);
        }
    }


    /**
     * Parameter indexes must match the column order of the insert: index 6 is video_rate and index
     * 7 is video_sync. If a value fails here, the row is logged and left out of the batch.
     */
    private void addTimeScaleRecord(long timestamp, long nodeId, String mediaId, Map<String, Object> m) {
        try {
            // The timestamp is taken as epoch milliseconds, as java.sql.Timestamp(long) expects.
            timescalePreparedStatement.setTimestamp(1, new Timestamp(timestamp));
            //we do not support node_id bigger that INT max
            timescalePreparedStatement.setInt(2, (int) nodeId);
            timescalePreparedStatement.setString(3, mediaId);
            fillQuery(timescalePreparedStatement, m, 4, "VIDEO_HEIGHT");
            fillQuery(timescalePreparedStatement, m, 5, "VIDEO_WIDTH");
            fillQuery(timescalePreparedStatement, m, 6, "VIDEO_RATE");
            fillQuery(timescalePreparedStatement, m, 7, "VIDEO_SYNC");
            fillQuery(timescalePreparedStatement, m, 8, "VIDEO_FPS");
            fillQuery(timescalePreparedStatement, m, 9, "VIDEO_NACK");
            fillQuery(timescalePreparedStatement, m, 10, "VIDEO_PLI");
            fillQuery(timescalePreparedStatement, m, 11, "VIDEO_CODEC");
            fillQuery(timescalePreparedStatement, m, 12, "AUDIO_SYNC");
            fillQuery(timescalePreparedStatement, m, 13, "AUDIO_RATE");
            fillQuery(timescalePreparedStatement, m, 14, "AUDIO_LOST");
            fillQuery(timescalePreparedStatement, m, 15, "AUDIO_CODEC");
            fillQuery(timescalePreparedStatement, m, 16, "VIDEO_B_FRAMES");
            fillQuery(timescalePreparedStatement, m, 17, "VIDEO_K_FRAMES");
            fillQuery(timescalePreparedStatement, m, 18, "VIDEO_P_FRAMES");
            timescalePreparedStatement.addBatch();
        } catch (Exception e) {
            log.error("Can not insert into TimeScale db", e);
        }
    }

    /**
     * The null check covers a statement that failed to prepare. A SQLException is only logged, so
     * saveMetric and close keep going after a failed flush.
     */
    private void commitTimescale() {
        if (timescalePreparedStatement != null) {
            try {
                timescalePreparedStatement.executeBatch();
                timescalePreparedStatement.clearBatch();
            } catch (SQLException e) {
                log.error("Can not commit timescale batch", e);
            }
        }
    }

    /**
     * A missing key binds SQL NULL. Any Number is stored through longValue, so 29.97 becomes 29. A
     * key mapped to null or to a non-Number throws here, and that row is skipped in
     * addTimeScaleRecord.
     */
    private void fillQuery(PreparedStatement preparedStatement, Map<String, Object> m, int index, String key) throws SQLException {
        if (m.containsKey(key)) {
            preparedStatement.setLong(index, ((Number) m.get(key)).longValue());
        } else {
            preparedStatement.setNull(index, Types.INTEGER);
        }
    }
}
