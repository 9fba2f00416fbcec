/*
 * Parses stream status records from a received buffer on the caller's thread and, when history is
 * enabled, queues them for this thread to write into the stream and stream_status tables with
 * JDBC. For each queued record, save finds the stream in a media-id cache or the database, inserts
 * or updates its row, links it to its publisher, and appends a status row. The cache is only
 * touched from run through save, and a stream leaves it once it reaches STOPPED, FAILED or
 * UNPUBLISHED. The bean has prototype scope, so each instance has its own queue and cache; run
 * starts with start() and ends after terminate().
 */
package com.norvanix.oam.logflow;

import com.norvanix.oam.protocol.resource.StreamResource;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;

import java.nio.ByteBuffer;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class StreamResourceProcessor extends Thread {

	private static final Logger log = LoggerFactory.getLogger(StreamResourceProcessor.class);

	@Autowired
	private JdbcTemplate jdbcTemplate;

	/**
	 * Defaults to true when the property is not set; when false, records are parsed and returned
	 * but never queued.
	 */
	@Value("${historydb_enabled:true}")
	private Boolean historydb_enabled;

	/**
	 * Keyed by media id; not synchronized, as only the run thread reads or writes it.
	 */
	private final Map<String, StreamEntityCache> streamEntityCache = new HashMap<>();

	/**
	 * Carries the node id and the receive timestamp along with each parsed record until it is
	 * saved.
	 */
	private static class Envelop {
		public StreamResource res;
		public long timestamp;
		public long id;

		public Envelop(long id, long timestamp, StreamResource res) {
			this.res = res;
			this.timestamp = timestamp;
			this.id = id;
		}
	}

	private final ArrayBlockingQueue<Envelop> queue;

	private volatile boolean running = true;

	/**
	 * Queue capacity comes from historydb_queue_size, 10000 when unset.
	 */
	public StreamResourceProcessor(@Value("${historydb_queue_size:10000}") Integer historydb_queue_size) {
		this.queue = new ArrayBlockingQueue<>(historydb_queue_size);
	}

	/**
	 * Reads size minus 19 bytes from the buffer's current position and returns the parsed record,
	 * or null for a status this class does not store.
	 */
	public StreamResource processStreamResource(Long id, ByteBuffer buff, int size, long timestamp) {
		StreamResource stream = parseStreamResource(buff, size);

		switch (stream.status) {
			case PUBLISHING:
			case UNPUBLISHED:
			case PLAYING:
			case FAILED:
			case STOPPED:
				if (stream != null) {
					if (log.isDebugEnabled()) {
						log.debug("Stream resource " + stream.status + " name " + stream.name + " id " + stream.id + " parent " + stream.parent + " provider " + stream.provider);
					}
					if (historydb_enabled) {
						// offer never blocks; when the queue is full the record is left out of the
						// history, yet it is still returned to the caller.
						if (!queue.offer(new Envelop(id, timestamp, stream))) {
							log.warn("SQL queue is full");
						}
					}
				}

				break;

			default:
				log.warn("Receive unsupported status: " + stream.status.name() + " nodeId: " + id + " mediaId: " + stream.id);
				return null;
		}

		return stream;
	}

	@Override
	public void run() {
		log.info("Starting pull service. Queue size " + queue.remainingCapacity());
		long currentTimeMillis = System.currentTimeMillis();
		while (running) {
			try {
				Envelop resource = queue.poll(100, TimeUnit.MILLISECONDS);
				if (resource != null) {
					if (log.isDebugEnabled()) {
						// Only when debug logging is on, the queue length is logged at most once
						// per second while records are flowing.
						long elapsed = System.currentTimeMillis() - currentTimeMillis;
						if (elapsed > 1000) {
							log.info("Queue size: " + queue.size());
							currentTimeMillis = System.currentTimeMillis();
						}
					}
					save(resource.id, resource.res, resource.timestamp);
				}
			} catch (InterruptedException e) {
				break;
			} catch (Exception e) {
				log.error("Save statistic exception", e);
			}
		}
	}

	public void terminate() {
		running = false;
	}

	private StreamResource parseStreamResource(ByteBuffer buff, int size) {
		int length = size - 19;
		// Example: size 119 reads 100 bytes; a size below 19, or one needing more bytes than
		// remain, is rejected before any read.
		if (length < 0 || length > buff.remaining()) {
			throw new IllegalArgumentException("Invalid stream resource size: " + size);
		}
		byte[] b = new byte[length];
		buff.get(b, 0, b.length);
		return StreamResource.deserialize(b);
	}

	/**
	 * Checks the cache by media id first, then the database by node id, name and media id; returns
	 * null when neither has the stream. A row found here is not cached until save adds it.
	 */
	private StreamEntityCache findStream(long id, String name, String mediaId) {
		// try to search in cache
		StreamEntityCache stream = streamEntityCache.get(mediaId);
		if (stream != null) {
			return stream;
		}
		// try to search in DB
		SqlRowSet r = jdbcTemplate.queryForRowSet("select id, create_date, duration, media_id, name, status, node_id, publisher_id from stream where node_id=? and name=? and media_id=?", id, name, mediaId);
		if (r.first()) {
			stream = new StreamEntityCache();
			stream.mediaId = r.getString(4);
			// getLong returns 0 for SQL NULL, so NULL and 0 both become null here; the same holds
			// for publisher_id below.
			stream.duration = r.getLong(3) == 0 ? null : r.getLong(3);
			stream.status = r.getString(6);
			stream.createTimestamp = r.getDate(2).getTime();
			stream.name = r.getString(5);
			stream.node = r.getLong(7);
			stream.id = r.getLong(1);
			stream.parentId = r.getLong(8) == 0 ? null : r.getLong(8);
			if (log.isDebugEnabled()) {
				log.debug("Found stream in DB for stream mediaId: " + stream.mediaId + " status: " + stream.status + " name: " + stream.name);
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Can not found stream mediaId: " + mediaId + " id: " + id + " name: " + name);
			}
		}
		return stream;
	}

	private void findPublisher(long id, StreamEntityCache stream) {
		// try to search in cache
		StreamEntityCache entity = streamEntityCache.get(stream.parent);
		if (entity != null) {
			stream.parentId = entity.id;
		} else {
			// try to search parent in DB
			SqlRowSet result = jdbcTemplate.queryForRowSet("select id from stream where node_id=? and media_id=? order by id desc limit 1",
				id, stream.parent);
			if (result.first()) {
				stream.parentId = result.getLong(1);
				if (log.isDebugEnabled()) {
					log.debug("Found publisher for stream mediaId: " + stream.mediaId + " status: " + stream.status + " name: " + stream.name);
				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug("Can not found publisher for stream mediaId: " + stream.mediaId + " status: " + stream.status + " name: " + stream.name);
				}
			}
		}
	}

	private void saveStream(StreamEntityCache stream, Long nodeId) {
		if (log.isDebugEnabled()) {
			log.debug("Insert new stream in DB stream mediaId: " + stream.mediaId + " status: " + stream.status + " name: " + stream.name);
		}
		// The generated id column is read back so later updates and stream_status rows can refer
		// to this row.
		KeyHolder keyHolder = new GeneratedKeyHolder();
		jdbcTemplate.update(connection -> {
			PreparedStatement ps = connection.prepareStatement(
				"insert into stream(create_date,media_id,name,status,node_id,publisher_id,duration) values(?,?,?,?,?,?,?)", new String[]{"id"} );
			ps.setTimestamp(1, new Timestamp(stream.createTimestamp));
			ps.setString(2, stream.mediaId);
			ps.setString(3, stream.name);
			ps.setString(4, stream.status);
			ps.setLong(5, nodeId);
			if (stream.parentId != null) {
				ps.setLong(6, stream.parentId);
			} else {
				ps.setNull(6, java.sql.Types.BIGINT);
			}
			if (stream.duration != null) {
				ps.setLong(7, stream.duration);
			} else {
				ps.setNull(7, java.sql.Types.BIGINT);
			}
			return ps;
		}, keyHolder);

		stream.id = keyHolder.getKey().longValue();
	}

	private void updateStream(StreamEntityCache stream) {
		if (log.isDebugEnabled()) {
			log.debug("Update stream in DB stream mediaId: " + stream.mediaId + " status: " + stream.status + " parent: " + stream.parent + " id: " + stream.id);
		}
		// Only status, publisher id and duration change; the parent media id is not stored in the
		// table.
		jdbcTemplate.update("update stream set status=?, publisher_id=?, duration=? where id=?", stream.status, stream.parentId, stream.duration, stream.id);
	}

	// update publisher info on player
	private void fillPublisherInPlayers(StreamEntityCache stream) {
		// Example: a cached player with parent "A" and no publisher id gets the id of publisher
		// "A" when "A" is saved as PUBLISHING, and its row is updated.
		streamEntityCache.values().stream().filter(s -> s.parentId == null && stream.mediaId.equals(s.parent)).forEach(s -> {
			if (log.isDebugEnabled()) {
				log.debug("Fill publisher stream id in players from PUBLISHER mediaId = " + stream.mediaId);
			}
			s.parentId = stream.id;
			updateStream(s);
		});
	}

	private void save(Long id, StreamResource resource, long timestamp) {
		// A stream unknown to both the cache and the database starts with the record's timestamp
		// as its creation time.
		StreamEntityCache stream = findStream(id, resource.name, resource.id);
		if (stream == null) {
			stream = new StreamEntityCache();
			stream.createTimestamp = timestamp;
		}
		stream.mediaId = resource.id;
		stream.name = resource.name;
		stream.status = resource.status.name();
		// Once set, the parent media id is not overwritten by later records.
		if (stream.parent == null) {
			// parent is link to publisher and can not be update
			stream.parent = resource.parent;
		}
		switch (resource.status) {
			case UNPUBLISHED:
			case FAILED:
			case STOPPED:
				// Example: created at 1000 and stopped at 6000 gives a duration of 5000, in the
				// unit of the timestamps passed in.
				stream.duration = timestamp - stream.createTimestamp;
				break;
			case PLAYING:
				// The publisher lookup runs only for a player not yet linked that names a parent.
				if (stream.parentId == null && resource.parent != null) {
					// find stream-publisher
					findPublisher(id, stream);
				}
				break;
		}
		// An id means the row already exists, found in the cache or the database; otherwise a new
		// row is inserted and its id filled in.
		if (stream.id != null) {
			updateStream(stream);
		} else {
			saveStream(stream, id);
		}

		// Runs after the insert or update so the publisher's id is set before players are linked
		// to it.
		if (resource.status == StreamStatus.PUBLISHING && stream.id != null) {
			// put to all player specified publisher stream
			fillPublisherInPlayers(stream);
		}

		// set stream status in stream_status
		insertStreamStatus(stream, timestamp);
		if (isFinalStatus(resource.status)) {
			streamEntityCache.remove(stream.mediaId);
		} else {
			// putIfAbsent keeps the instance already cached; that same instance was changed in
			// place above, so the cache stays current.
			streamEntityCache.putIfAbsent(stream.mediaId, stream);
		}
	}

	private boolean isFinalStatus(StreamStatus status) {
		return status == StreamStatus.STOPPED || status == StreamStatus.FAILED || status == StreamStatus.UNPUBLISHED;
	}

	private void insertStreamStatus(StreamEntityCache stream, long timestamp) {
		if (log.isDebugEnabled()) {
			log.debug("Insert new stream status into DB stream mediaId: " + stream.mediaId + " status: " + stream.status);
		}
		jdbcTemplate.update("insert into stream_status(status,timestamp,stream_id) values(?,?,?)", stream.status, new Timestamp(timestamp), stream.id);
	}
}
