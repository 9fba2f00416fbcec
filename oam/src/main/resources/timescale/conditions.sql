-- Metric history for metric_store=timescale. The server adds one BIGINT column per metric at start.
CREATE TABLE IF NOT EXISTS conditions (
    time TIMESTAMPTZ NOT NULL,
    node_id INTEGER NOT NULL,
    media_id TEXT NOT NULL
);
-- On TimescaleDB, make it a hypertable: SELECT create_hypertable('conditions', 'time');
