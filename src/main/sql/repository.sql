-- The agent's repository: the tables it reads its configuration from and writes its state to.
-- Names as the agent's SQL and the repository object types use them. Load once per database;
-- safe to load again (objects that exist are kept).

CREATE SCHEMA IF NOT EXISTS sys;

-- One row: the agent's state and its tunables.
-- agent_status: 0 not started, 3 initializing, 4 running, 5 shutting down, 6 broken.
CREATE TABLE IF NOT EXISTS sys.mgw$_gateway (
  agent_status    integer NOT NULL DEFAULT 0,
  max_connections integer NOT NULL DEFAULT 1,
  max_memory      integer NOT NULL DEFAULT 64,
  max_threads     integer NOT NULL DEFAULT 1,
  gw_guid         bytea   NOT NULL DEFAULT uuid_send(gen_random_uuid()),
  agent_job       integer,
  agent_instance  integer
);

-- Messaging system links. link_type 1: MQ (or a database link with option AQ_FOREIGN_MSGLINK),
-- 2: Rendezvous. password holds the encrypted password. options: {"NAME": "value", ...}.
CREATE TABLE IF NOT EXISTS sys.mgw$_links (
  link_name          varchar(30) PRIMARY KEY,
  link_type          integer NOT NULL,
  guid               bytea   NOT NULL UNIQUE DEFAULT uuid_send(gen_random_uuid()),
  queue_manager      varchar(48),
  hostname           varchar(256),
  port               integer,
  channel            varchar(20),
  interface_type     integer,
  max_connections    integer,
  username           varchar(64),
  password           bytea,
  inbound_log_queue  varchar(48),
  outbound_log_queue varchar(48),
  service            varchar(128),
  daemon             varchar(256),
  network            varchar(256),
  cm_name            varchar(256),
  cm_ledger          varchar(256),
  options            jsonb,
  comment            varchar(2000),
  flags              integer
);

-- Queues of the messaging systems, registered on a link. domain: 1 queue, 2 topic.
CREATE TABLE IF NOT EXISTS sys.mgw$_foreign_queues (
  name           varchar(30) NOT NULL,
  link_name      varchar(30) NOT NULL REFERENCES sys.mgw$_links ON DELETE CASCADE,
  provider_queue varchar(256),
  domain         integer,
  options        jsonb,
  comment        varchar(2000),
  guid           bytea NOT NULL UNIQUE DEFAULT uuid_send(gen_random_uuid()),
  flags          integer,
  PRIMARY KEY (name, link_name)
);

-- Subscribers: what is propagated from which source queue to which destination.
-- prop_type: 1 outbound, 2 inbound. config_state: 1 created by a user, 2 taken by the agent,
-- 3 delete pending. flags bit 0: JMS subscriber.
CREATE TABLE IF NOT EXISTS sys.mgw$_subscribers (
  subscriber_id   varchar(30) PRIMARY KEY,
  guid            bytea   NOT NULL UNIQUE DEFAULT uuid_send(gen_random_uuid()),
  prop_type       integer NOT NULL,
  queue_name      varchar(256) NOT NULL,
  destination     varchar(256) NOT NULL,
  rule            varchar(4000),
  transformation  varchar(61),
  exception_queue varchar(256),
  config_state    integer NOT NULL DEFAULT 1,
  flags           integer,
  options         jsonb,
  num_fails       integer NOT NULL DEFAULT 0,
  err_time        timestamp,
  err_message     varchar(4000),
  curr_prop_msgs  integer NOT NULL DEFAULT 0,
  curr_exq_msgs   integer NOT NULL DEFAULT 0
);

-- Propagation schedules. state: 0 disabled, 1 enabled. latency in seconds.
CREATE TABLE IF NOT EXISTS sys.mgw$_schedules (
  schedule_id varchar(30) PRIMARY KEY,
  guid        bytea   NOT NULL UNIQUE DEFAULT uuid_send(gen_random_uuid()),
  prop_type   integer NOT NULL,
  source      varchar(256) NOT NULL,
  destination varchar(256) NOT NULL,
  start_time  timestamp,
  duration    numeric,
  next_time   varchar(200),
  latency     numeric,
  state       integer NOT NULL DEFAULT 1,
  flags       integer
);
