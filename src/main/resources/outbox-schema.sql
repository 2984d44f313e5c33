CREATE TABLE IF NOT EXISTS outbox (
    id bigint GENERATED ALWAYS AS IDENTITY PRIMARY KEY,
    channel text NOT NULL,
    event_type text,
    aggregate_id text,
    partition_key text,
    payload jsonb,
    headers jsonb,
    trace_parent text,
    status text DEFAULT 'PENDING',
    attempts int DEFAULT 0,
    lease_owner text,
    lease_until timestamptz,
    created_at timestamptz DEFAULT now(),
    processed_at timestamptz
);
