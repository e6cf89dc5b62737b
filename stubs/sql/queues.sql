-- Stand-in for the database's message queuing, over PostgreSQL: the queue storage (schema aq),
-- the catalogue the agent reads (all_queue_tables, all_queues, sys.dba_transformations, per
-- queue table <s>.aq$<qt> and <s>.aq$_<qt>_s), the helper bitand, the functions with which a
-- user creates queue tables, queues, subscribers and transformations in psql, the storage of
-- the database pipes, and the queues the agent needs from the start. The queue procedures the
-- agent calls (sys.mgw_aqdriver, the notification blocks) are standin.db.QueueProcedures, over
-- these tables. Names are stored upper case. Loaded after repository.sql; safe to load again.

CREATE SCHEMA IF NOT EXISTS aq;
CREATE SCHEMA IF NOT EXISTS sys;

-- ---- storage

-- Queue tables. type: RAW or OBJECT (object_type then names the payload type, schema-qualified);
-- recipients: SINGLE or MULTIPLE (consumers).
CREATE TABLE IF NOT EXISTS aq.queue_tables (
  owner            varchar(128) NOT NULL,
  queue_table      varchar(128) NOT NULL,
  type             varchar(7)   NOT NULL,
  object_type      varchar(261),
  sort_order       varchar(22)  NOT NULL DEFAULT 'PRIORITY, ENQUEUE_TIME',
  recipients       varchar(8)   NOT NULL,
  message_grouping varchar(13)  NOT NULL DEFAULT 'NONE',
  compatible       varchar(6)   NOT NULL DEFAULT '10.0.0',
  user_comment     varchar(2000),
  PRIMARY KEY (owner, queue_table)
);

-- Queues. queue_type: NORMAL_QUEUE or EXCEPTION_QUEUE.
CREATE TABLE IF NOT EXISTS aq.queues (
  owner           varchar(128) NOT NULL,
  name            varchar(128) NOT NULL,
  queue_table     varchar(128) NOT NULL,
  qid             bigserial    NOT NULL UNIQUE,
  queue_type      varchar(20)  NOT NULL DEFAULT 'NORMAL_QUEUE',
  max_retries     integer      NOT NULL DEFAULT 5,
  retry_delay     integer      NOT NULL DEFAULT 0,
  enqueue_enabled varchar(7)   NOT NULL DEFAULT 'YES',
  dequeue_enabled varchar(7)   NOT NULL DEFAULT 'YES',
  retention       varchar(40)  NOT NULL DEFAULT '0',
  user_comment    varchar(2000),
  PRIMARY KEY (owner, name),
  FOREIGN KEY (owner, queue_table) REFERENCES aq.queue_tables
);

-- Subscribers of multiple-consumer queues. queue: the full name OWNER.NAME. rule: a PostgreSQL
-- boolean expression over priority, corrid, delay, expiration and tab.user_data (NULL: every
-- message).
CREATE TABLE IF NOT EXISTS aq.subscribers (
  subscriber_id   bigserial    PRIMARY KEY,
  queue           varchar(261) NOT NULL,
  name            varchar(128) NOT NULL,
  address         varchar(1024),
  protocol        integer      NOT NULL DEFAULT 0,
  subscriber_type integer      NOT NULL DEFAULT 1,
  rule            text,
  trans_name      varchar(261),
  UNIQUE NULLS NOT DISTINCT (queue, name, address)
);

-- Messages, one row per message and consumer (consumer_name NULL in a single-consumer queue).
-- queue: the full name OWNER.NAME. delay and expiration in seconds (expiration counted from
-- when the message becomes ready; -1 never). raw_payload holds a RAW payload, obj_payload an
-- object payload as JSON (standin.db.DatumJson). An INSERT is an enqueue (aq.messages_enqueue);
-- a dequeue deletes the row.
CREATE TABLE IF NOT EXISTS aq.messages (
  id              bigserial    PRIMARY KEY,
  msgid           bytea        NOT NULL DEFAULT uuid_send(gen_random_uuid()),
  queue           varchar(261) NOT NULL,
  consumer_name   varchar(128),
  priority        integer      NOT NULL DEFAULT 1,
  delay           integer      NOT NULL DEFAULT 0,
  expiration      integer      NOT NULL DEFAULT -1,
  corr_id         varchar(128),
  attempts        integer      NOT NULL DEFAULT 0,
  exception_queue varchar(261),
  enq_time        timestamptz  NOT NULL DEFAULT clock_timestamp(),
  original_msgid  bytea,
  raw_payload     bytea,
  obj_payload     jsonb
);
CREATE INDEX IF NOT EXISTS messages_queue ON aq.messages (queue, consumer_name, priority, enq_time, id);
CREATE INDEX IF NOT EXISTS messages_msgid ON aq.messages (msgid);

-- Database pipes: made private by CREATE_PIPE, or public on first use (no row).
CREATE TABLE IF NOT EXISTS aq.pipes (
  name    varchar(128) PRIMARY KEY,
  owner   varchar(128) NOT NULL,
  private boolean      NOT NULL DEFAULT true
);

-- Messages in pipes: items is the JSON array of the message's items in packing order.
CREATE TABLE IF NOT EXISTS aq.pipe_messages (
  id      bigserial    PRIMARY KEY,
  pipe    varchar(128) NOT NULL,
  items   jsonb        NOT NULL,
  sent_at timestamptz  NOT NULL DEFAULT clock_timestamp()
);

-- Transformations: function_name is the PostgreSQL function that turns a payload of from_type
-- into one of to_type, each in its stored form (RAW: bytea; object types: jsonb).
CREATE TABLE IF NOT EXISTS sys.dba_transformations (
  transformation_id bigserial    PRIMARY KEY,
  owner             varchar(128) NOT NULL,
  name              varchar(128) NOT NULL,
  from_type         varchar(261) NOT NULL,
  to_type           varchar(261) NOT NULL,
  function_name     varchar(400) NOT NULL,
  UNIQUE (owner, name)
);

-- ---- helpers

-- The built-in bitand.
CREATE OR REPLACE FUNCTION bitand(a bigint, b bigint) RETURNS bigint
  LANGUAGE sql IMMUTABLE STRICT
  AS $$ SELECT a & b $$;

-- A queue, queue table or transformation name as stored: upper case, qualified with the
-- current user's schema when it has no schema.
CREATE OR REPLACE FUNCTION aq.full_name(name text) RETURNS text
  LANGUAGE sql STABLE STRICT
  AS $$
SELECT CASE WHEN position('.' IN name) > 0 THEN upper(trim(name))
            ELSE upper(current_user) || '.' || upper(trim(name)) END
$$;

-- The state of a message: WAIT until its delay has passed, EXPIRED once its expiration has
-- passed after that, else READY.
CREATE OR REPLACE FUNCTION aq.msg_state(enq_time timestamptz, delay integer, expiration integer)
  RETURNS text
  LANGUAGE sql VOLATILE
  AS $$
SELECT CASE
  WHEN enq_time + delay * interval '1 second' > clock_timestamp() THEN 'WAIT'
  WHEN expiration >= 0
       AND enq_time + (delay + expiration) * interval '1 second' <= clock_timestamp() THEN 'EXPIRED'
  ELSE 'READY' END
$$;

-- Evaluates a subscriber rule for a message (see aq.subscribers); user_data is the payload
-- (bytea or jsonb).
CREATE OR REPLACE FUNCTION aq.rule_holds(rule text, priority integer, corrid text, delay integer,
                                         expiration integer, user_data anyelement)
  RETURNS boolean
  LANGUAGE plpgsql VOLATILE
  AS $$
DECLARE
  ok boolean;
BEGIN
  IF rule IS NULL THEN
    RETURN true;
  END IF;
  EXECUTE format('SELECT (%s) FROM (SELECT $1 AS priority, $2 AS corrid, $3 AS delay, '
                 '$4 AS expiration, $5 AS user_data) tab', rule)
    INTO ok USING priority, corrid, delay, expiration, user_data;
  RETURN coalesce(ok, false);
END
$$;

-- The queue table of the queue fn (a full name); 24010 when there is no such queue.
CREATE OR REPLACE FUNCTION aq.queue_table_of(fn text) RETURNS aq.queue_tables
  LANGUAGE plpgsql STABLE
  AS $$
DECLARE
  qt aq.queue_tables;
BEGIN
  SELECT t.* INTO qt
    FROM aq.queues q JOIN aq.queue_tables t ON t.owner = q.owner AND t.queue_table = q.queue_table
    WHERE q.owner || '.' || q.name = fn;
  IF NOT FOUND THEN
    RAISE EXCEPTION 'ORA-24010: QUEUE % does not exist', fn;
  END IF;
  RETURN qt;
END
$$;

-- ---- enqueue by INSERT

-- Before a row goes into aq.messages: normalises the queue and consumer names and the
-- properties, checks the queue and the payload form, and in a multiple-consumer queue, for a
-- row without consumer, stores one row per subscriber whose rule holds instead (24033 when
-- there is none).
CREATE OR REPLACE FUNCTION aq.messages_enqueue() RETURNS trigger
  LANGUAGE plpgsql
  AS $$
DECLARE
  qt  aq.queue_tables;
  sub aq.subscribers;
  n   integer := 0;
BEGIN
  NEW.queue := aq.full_name(NEW.queue);
  qt := aq.queue_table_of(NEW.queue);
  IF (qt.type = 'RAW' AND NEW.obj_payload IS NOT NULL)
     OR (qt.type <> 'RAW' AND (NEW.raw_payload IS NOT NULL
                               OR jsonb_typeof(NEW.obj_payload) <> 'object')) THEN
    RAISE EXCEPTION 'ORA-25215: user_data type and queue type do not match (queue % holds %)',
      NEW.queue, coalesce(qt.object_type, qt.type);
  END IF;
  NEW.consumer_name := upper(NEW.consumer_name);
  NEW.priority := coalesce(NEW.priority, 1);
  NEW.delay := coalesce(NEW.delay, 0);
  NEW.expiration := coalesce(NEW.expiration, -1);
  NEW.attempts := coalesce(NEW.attempts, 0);
  NEW.enq_time := coalesce(NEW.enq_time, clock_timestamp());
  IF qt.recipients <> 'MULTIPLE' OR NEW.consumer_name IS NOT NULL THEN
    RETURN NEW;
  END IF;
  FOR sub IN SELECT * FROM aq.subscribers s WHERE s.queue = NEW.queue ORDER BY s.subscriber_id
  LOOP
    IF (qt.type = 'RAW' AND aq.rule_holds(sub.rule, NEW.priority, NEW.corr_id, NEW.delay,
                                          NEW.expiration, NEW.raw_payload))
       OR (qt.type <> 'RAW' AND aq.rule_holds(sub.rule, NEW.priority, NEW.corr_id, NEW.delay,
                                              NEW.expiration, NEW.obj_payload)) THEN
      INSERT INTO aq.messages (msgid, queue, consumer_name, priority, delay, expiration, corr_id,
                               attempts, exception_queue, enq_time, original_msgid, raw_payload,
                               obj_payload)
        VALUES (NEW.msgid, NEW.queue, sub.name, NEW.priority, NEW.delay, NEW.expiration,
                NEW.corr_id, NEW.attempts, NEW.exception_queue, NEW.enq_time, NEW.original_msgid,
                NEW.raw_payload, NEW.obj_payload);
      n := n + 1;
    END IF;
  END LOOP;
  IF n = 0 THEN
    RAISE EXCEPTION 'ORA-24033: no recipients for message (queue %)', NEW.queue;
  END IF;
  RETURN NULL;
END
$$;

CREATE OR REPLACE TRIGGER messages_enqueue BEFORE INSERT ON aq.messages
  FOR EACH ROW EXECUTE FUNCTION aq.messages_enqueue();

-- Pipe names are stored upper case.
CREATE OR REPLACE FUNCTION aq.pipe_messages_send() RETURNS trigger
  LANGUAGE plpgsql
  AS $$
BEGIN
  NEW.pipe := upper(trim(NEW.pipe));
  RETURN NEW;
END
$$;

CREATE OR REPLACE TRIGGER pipe_messages_send BEFORE INSERT ON aq.pipe_messages
  FOR EACH ROW EXECUTE FUNCTION aq.pipe_messages_send();

-- ---- catalogue

CREATE OR REPLACE VIEW all_queue_tables AS
  SELECT owner, queue_table, type, object_type, sort_order, recipients, message_grouping,
         compatible, user_comment
    FROM aq.queue_tables;

CREATE OR REPLACE VIEW all_queues AS
  SELECT owner, name, queue_table, qid, queue_type, max_retries, retry_delay, enqueue_enabled,
         dequeue_enabled, retention, user_comment
    FROM aq.queues;

-- (Re)creates the views of the queue table owner.qt: <owner>.aq$<qt>, its messages per
-- consumer, and <owner>.aq$_<qt>_s, its subscribers (lower-case names, which the agent's
-- unquoted upper-case names reach).
CREATE OR REPLACE FUNCTION aq.create_queue_table_views(owner text, qt text) RETURNS void
  LANGUAGE plpgsql
  AS $$
DECLARE
  payload text;
BEGIN
  SELECT CASE WHEN t.type = 'RAW' THEN 'm.raw_payload' ELSE 'm.obj_payload' END INTO STRICT payload
    FROM aq.queue_tables t WHERE t.owner = create_queue_table_views.owner AND t.queue_table = qt;
  IF NOT EXISTS (SELECT 1 FROM pg_namespace WHERE nspname = lower(owner)) THEN
    EXECUTE format('CREATE SCHEMA %I', lower(owner));
  END IF;
  EXECUTE format(
    'CREATE OR REPLACE VIEW %I.%I AS '
    'SELECT q.name AS queue, m.msgid AS msg_id, m.corr_id, m.priority AS msg_priority, '
    '       aq.msg_state(m.enq_time, m.delay, m.expiration) AS msg_state, m.delay, '
    '       m.expiration, m.enq_time, m.attempts AS retry_count, '
    '       CASE WHEN position(''.'' IN m.exception_queue) > 0 '
    '            THEN split_part(m.exception_queue, ''.'', 1) END AS exception_queue_owner, '
    '       CASE WHEN position(''.'' IN m.exception_queue) > 0 '
    '            THEN split_part(m.exception_queue, ''.'', 2) '
    '            ELSE m.exception_queue END AS exception_queue, '
    '       %s AS user_data, m.original_msgid, m.consumer_name, '
    '       CAST(NULL AS varchar(1024)) AS address, 0 AS protocol '
    '  FROM aq.messages m JOIN aq.queues q ON m.queue = q.owner || ''.'' || q.name '
    ' WHERE q.owner = %L AND q.queue_table = %L',
    lower(owner), 'aq$' || lower(qt), payload, owner, qt);
  EXECUTE format(
    'CREATE OR REPLACE VIEW %I.%I AS '
    'SELECT s.subscriber_id, q.name AS queue_name, s.name, s.address, s.protocol, '
    '       s.subscriber_type, s.trans_name, '
    '       CASE WHEN s.rule IS NOT NULL THEN s.name END AS rule_name, s.rule '
    '  FROM aq.subscribers s JOIN aq.queues q ON s.queue = q.owner || ''.'' || q.name '
    ' WHERE q.owner = %L AND q.queue_table = %L',
    lower(owner), 'aq$_' || lower(qt) || '_s', owner, qt);
END
$$;

-- ---- administration (psql)

-- Creates a queue table: name [schema.]table, payload_type RAW or an object type (e.g.
-- SYS.MGW_BASIC_MSG_T), multiple_consumers for a queue table whose queues have subscribers.
-- Example: SELECT aq.create_queue_table('SCOTT.RAW_QT', 'RAW');
CREATE OR REPLACE FUNCTION aq.create_queue_table(queue_table text, payload_type text,
                                                 multiple_consumers boolean DEFAULT false,
                                                 comment text DEFAULT NULL)
  RETURNS void
  LANGUAGE plpgsql
  AS $$
DECLARE
  fn text := aq.full_name(queue_table);
  s  text := split_part(fn, '.', 1);
  t  text := split_part(fn, '.', 2);
  pt text := CASE WHEN upper(trim(payload_type)) = 'RAW' THEN 'RAW'
                  ELSE aq.full_name(payload_type) END;
BEGIN
  IF EXISTS (SELECT 1 FROM aq.queue_tables q WHERE q.owner = s AND q.queue_table = t) THEN
    RAISE EXCEPTION 'ORA-24001: cannot create QUEUE_TABLE, % already exists', fn;
  END IF;
  INSERT INTO aq.queue_tables (owner, queue_table, type, object_type, recipients, user_comment)
    VALUES (s, t, CASE WHEN pt = 'RAW' THEN 'RAW' ELSE 'OBJECT' END,
            CASE WHEN pt = 'RAW' THEN NULL ELSE pt END,
            CASE WHEN multiple_consumers THEN 'MULTIPLE' ELSE 'SINGLE' END, comment);
  PERFORM aq.create_queue_table_views(s, t);
END
$$;

-- Creates a queue in a queue table of the queue's schema; returns its qid. queue_type:
-- NORMAL_QUEUE or EXCEPTION_QUEUE.
-- Example: SELECT aq.create_queue('SCOTT.OUT_Q', 'RAW_QT');
CREATE OR REPLACE FUNCTION aq.create_queue(queue_name text, queue_table text,
                                           queue_type text DEFAULT 'NORMAL_QUEUE',
                                           comment text DEFAULT NULL)
  RETURNS bigint
  LANGUAGE plpgsql
  AS $$
DECLARE
  fn  text := aq.full_name(queue_name);
  s   text := split_part(fn, '.', 1);
  t   text := upper(trim(regexp_replace(queue_table, '^.*\.', '')));
  res bigint;
BEGIN
  IF NOT EXISTS (SELECT 1 FROM aq.queue_tables q WHERE q.owner = s AND q.queue_table = t) THEN
    RAISE EXCEPTION 'ORA-24002: QUEUE_TABLE %.% does not exist', s, t;
  END IF;
  IF EXISTS (SELECT 1 FROM aq.queues q WHERE q.owner || '.' || q.name = fn) THEN
    RAISE EXCEPTION 'ORA-24006: cannot create QUEUE, % already exists', fn;
  END IF;
  INSERT INTO aq.queues (owner, name, queue_table, queue_type, user_comment)
    VALUES (s, split_part(fn, '.', 2), t, upper(trim(queue_type)), comment)
    RETURNING qid INTO res;
  RETURN res;
END
$$;

-- Checks that queue_name (a full name) is a multiple-consumer queue and that rule is a valid
-- rule over its payload.
CREATE OR REPLACE FUNCTION aq.check_subscription(fn text, rule text) RETURNS void
  LANGUAGE plpgsql
  AS $$
DECLARE
  qt aq.queue_tables;
BEGIN
  qt := aq.queue_table_of(fn);
  IF qt.recipients <> 'MULTIPLE' THEN
    RAISE EXCEPTION 'ORA-24039: Queue % not created for multiple consumers', fn;
  END IF;
  IF rule IS NOT NULL THEN
    BEGIN
      IF qt.type = 'RAW' THEN
        PERFORM aq.rule_holds(rule, 1, NULL, 0, -1, NULL::bytea);
      ELSE
        PERFORM aq.rule_holds(rule, 1, NULL, 0, -1, '{}'::jsonb);
      END IF;
    EXCEPTION WHEN OTHERS THEN
      RAISE EXCEPTION 'ORA-25448: rule % is invalid: %', rule, SQLERRM;
    END;
  END IF;
END
$$;

-- Adds the subscriber (an agent without address) to a multiple-consumer queue; rule NULL
-- subscribes to every message.
-- Example: SELECT aq.add_subscriber('SCOTT.TOPIC_Q', 'APP1', 'priority < 5');
CREATE OR REPLACE FUNCTION aq.add_subscriber(queue_name text, subscriber text,
                                             rule text DEFAULT NULL)
  RETURNS void
  LANGUAGE plpgsql
  AS $$
DECLARE
  fn text := aq.full_name(queue_name);
  sn text := upper(trim(subscriber));
BEGIN
  PERFORM aq.check_subscription(fn, rule);
  IF EXISTS (SELECT 1 FROM aq.subscribers s
               WHERE s.queue = fn AND s.name = sn AND s.address IS NULL) THEN
    RAISE EXCEPTION 'ORA-24034: application % is already a subscriber for queue %', sn, fn;
  END IF;
  INSERT INTO aq.subscribers (queue, name, rule) VALUES (fn, sn, rule);
END
$$;

-- Removes the subscriber and the messages waiting for it.
CREATE OR REPLACE FUNCTION aq.remove_subscriber(queue_name text, subscriber text)
  RETURNS void
  LANGUAGE plpgsql
  AS $$
DECLARE
  fn text := aq.full_name(queue_name);
  sn text := upper(trim(subscriber));
BEGIN
  DELETE FROM aq.subscribers s WHERE s.queue = fn AND s.name = sn AND s.address IS NULL;
  IF NOT FOUND THEN
    RAISE EXCEPTION 'ORA-24035: AQ agent % not subscriber of queue %', sn, fn;
  END IF;
  DELETE FROM aq.messages m WHERE m.queue = fn AND m.consumer_name = sn;
END
$$;

-- Replaces the subscriber's rule (NULL: every message).
CREATE OR REPLACE FUNCTION aq.alter_subscriber(queue_name text, subscriber text, rule text)
  RETURNS void
  LANGUAGE plpgsql
  AS $$
DECLARE
  fn text := aq.full_name(queue_name);
  sn text := upper(trim(subscriber));
BEGIN
  PERFORM aq.check_subscription(fn, rule);
  UPDATE aq.subscribers s SET rule = alter_subscriber.rule
    WHERE s.queue = fn AND s.name = sn AND s.address IS NULL;
  IF NOT FOUND THEN
    RAISE EXCEPTION 'ORA-24035: AQ agent % not subscriber of queue %', sn, fn;
  END IF;
END
$$;

-- Creates a transformation; returns its id. from_type and to_type: RAW or an object type;
-- function_name: a PostgreSQL function from the stored form of from_type (RAW: bytea; object
-- types: jsonb) to that of to_type.
-- Example: SELECT aq.create_transformation('SCOTT.R2B', 'RAW', 'SYS.MGW_BASIC_MSG_T',
--                                          'scott.raw_to_basic');
CREATE OR REPLACE FUNCTION aq.create_transformation(name text, from_type text, to_type text,
                                                    function_name text)
  RETURNS bigint
  LANGUAGE plpgsql
  AS $$
DECLARE
  fn  text := aq.full_name(name);
  res bigint;
BEGIN
  IF EXISTS (SELECT 1 FROM sys.dba_transformations t
               WHERE t.owner || '.' || t.name = fn) THEN
    RAISE EXCEPTION 'ORA-24184: transformation % already exists', fn;
  END IF;
  INSERT INTO sys.dba_transformations (owner, name, from_type, to_type, function_name)
    VALUES (split_part(fn, '.', 1), split_part(fn, '.', 2),
            CASE WHEN upper(trim(from_type)) = 'RAW' THEN 'RAW' ELSE aq.full_name(from_type) END,
            CASE WHEN upper(trim(to_type)) = 'RAW' THEN 'RAW' ELSE aq.full_name(to_type) END,
            function_name)
    RETURNING transformation_id INTO res;
  RETURN res;
END
$$;

-- ---- the agent's queues, and the views of every queue table as this file defines them

DO $$
BEGIN
  -- (MGW_JMS_LOG_QTAB: the catalogue rows of the JMS link's log queues, whose messages travel
  -- through the broker)
  PERFORM aq.create_queue_table('SYS.' || t.qt, t.payload)
    FROM (VALUES ('MGW_LOG_QTAB', 'RAW'), ('MGW_NOTIF_QTAB', 'SYS.MGW_NOTIF_MSG'),
                 ('MGW_JMS_LOG_QTAB', 'SYS.AQ$_JMS_MESSAGE')) AS t (qt, payload)
    WHERE NOT EXISTS (SELECT 1 FROM aq.queue_tables x
                        WHERE x.owner = 'SYS' AND x.queue_table = t.qt);
  PERFORM aq.create_queue(q.name, q.qt)
    FROM (VALUES ('SYS.MGW_SEND_LOG', 'MGW_LOG_QTAB'), ('SYS.MGW_RECV_LOG', 'MGW_LOG_QTAB'),
                 ('SYS.MGW_JMS_SEND_LOG', 'MGW_JMS_LOG_QTAB'),
                 ('SYS.MGW_JMS_RECV_LOG', 'MGW_JMS_LOG_QTAB'),
                 ('SYS.MGW_CONFIG_QUEUE', 'MGW_NOTIF_QTAB'),
                 ('SYS.MGW_NOTIFY_QUEUE', 'MGW_NOTIF_QTAB'),
                 ('SYS.MGW_RESPONSE_QUEUE', 'MGW_NOTIF_QTAB')) AS q (name, qt)
    WHERE NOT EXISTS (SELECT 1 FROM aq.queues x WHERE x.owner || '.' || x.name = q.name);
  PERFORM aq.create_queue_table_views(owner, queue_table) FROM aq.queue_tables;
END
$$;
