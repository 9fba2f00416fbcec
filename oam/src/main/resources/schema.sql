CREATE TABLE IF NOT EXISTS stream_status (
    id BIGSERIAL PRIMARY KEY,
    status VARCHAR(255),
    timestamp TIMESTAMP,
    stream_id BIGINT REFERENCES stream (id)
);
