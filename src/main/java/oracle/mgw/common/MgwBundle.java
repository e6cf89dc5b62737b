/*
 * Supplies the agent's English message texts as a Java resource bundle. Each text is keyed by the
 * decimal string of an integer code, and many texts carry numbered brace placeholders such as {0}
 * and {1}. The standard ResourceBundle machinery calls getContents to fetch the key/value table
 * held in one static array. Callers then look up a text by its code string, for example "4", and
 * fill in the placeholders themselves. Because the codes fall into numbered bands, the band of a
 * code tells what area the message belongs to.
 */
package oracle.mgw.common;

import java.util.ListResourceBundle;

/**
 * A ListResourceBundle only has to supply its key/value pairs through getContents, and the base
 * class handles lookup. With no suffix in the class name, this is the base bundle for its family
 * name: ResourceBundle.getBundle falls back to it when no locale-specific variant is found.
 * Lookups by getString or getObject need the exact key string. A code that has no row, such as 26
 * or 202, makes the lookup throw MissingResourceException, unless a parent bundle has that key.
 */
public class MgwBundle
  extends ListResourceBundle

{
  /**
   * ListResourceBundle calls this the first time a key is looked up and builds its own lookup
   * table from the pairs it returns. Each row must therefore be a two-element array holding a
   * String key and then the value. A null key or value in any row makes that first load fail
   * rather than be skipped.
   */
  public Object[][] getContents()
  {
    // Returns the shared static array itself, not a copy, so every instance of this bundle hands
    // back the same rows. Anything that changed an element of the returned array would change the
    // table for all later loads in the class loader.
    return contents;
  }

  static final Object[][] contents =
  {
    { Integer.toString(1), "Agent is initializing." },
    { Integer.toString(2), "Agent is up and running." },
    { Integer.toString(3), "Agent is shut down." },
    { Integer.toString(4), "Link {0} has been added." },
    { Integer.toString(5), "Link {0} has been removed." },
    { Integer.toString(6), "Link {0} has been altered." },
    { Integer.toString(7), "Queue {0} has been registered; provider queue: {1}." },
    { Integer.toString(8), "Queue {0} has been unregistered." },
    { Integer.toString(9), "Propagation schedule {0} has been added." },
    { Integer.toString(10), "Propagation schedule {0} has been removed." },
    { Integer.toString(11), "Propagation schedule {0} has been altered." },
    { Integer.toString(12), "Propagation schedule {0} has been enabled." },
    { Integer.toString(13), "Propagation schedule {0} has been disabled." },
    { Integer.toString(14), "MGW subscriber {0} has been added." },
    { Integer.toString(15), "MGW subscriber {0} has been removed." },
    { Integer.toString(16), "MGW subscriber {0} has been altered." },
    { Integer.toString(17), "MGW subscriber {0} has been reset." },
    { Integer.toString(18), "MGW subscriber {0} is in delete pending state." },
    { Integer.toString(19), "MGW subscriber {0} has been activated." },
    { Integer.toString(20), "MGW subscriber {0} has been deactivated." },
    { Integer.toString(21), "Agent logging level is set to {0}." },
    { Integer.toString(22), "The default polling interval is set to {0}ms." },
    { Integer.toString(23), "The number of worker threads is set to {0}." },
    { Integer.toString(24), "Events {0} enabled for Components {1}." },
    { Integer.toString(25), "Agent is shutting down." },

    { Integer.toString(31), "Creating {0} messaging link:" },
    { Integer.toString(32), "Altering {0} messaging link:" },
    { Integer.toString(33), "  link            : {0}\n"
		     + "  link type       : {1}\n"
                     + "  database        : {2}\n"
		     + "  user            : {3}\n"
                     + "  connection type : {4}\n"
                     + "  connections     : {5}\n"
                     + "  inbound logQ    : {6}\n"
                     + "  outbound logQ   : {7}"
    },
    { Integer.toString(34), "  link          : {0}\n"
		     + "  link type     : {1}\n"
                     + "  queue manager : {2}\n"
                     + "  channel       : {3}\n"
                     + "  host          : {4}\n"
                     + "  port          : {5}\n"
		     + "  user          : {6}\n"
                     + "  connections   : {7}\n"
                     + "  inbound logQ  : {8}\n"
                     + "  outbound logQ : {9}"
    },
    { Integer.toString(35), "  link          : {0}\n"
                       + "  service       : {1}\n"
                       + "  network       : {2}\n"
                       + "  daemon        : {3}"
    },

    { Integer.toString(41), "Added subscriber {0}; queue {1}, link {2}" },
    { Integer.toString(42), "Using existing subscriber {0}; queue {1}, link {2}" },
    { Integer.toString(43), "Removed subscriber {0}; queue {1}, link {2}" },
    { Integer.toString(44), "Subscriber {0} does not exist; queue {1}, link {2}" },
    { Integer.toString(45), "Altered filter for subscriber {0}; queue {1}, link {2}" },
    { Integer.toString(46), "Message has been moved to exception queue for subscriber {0}\n"
		      + "  source msgid:    {1}\n"
		      + "  exception msgid: {2}"
    },
    { Integer.toString(47), "Request to ignore missing messages for subscriber {0} processed" },
    { Integer.toString(48), "No missing messages to ignore for subscriber {0}" },
    { Integer.toString(49), "Ignored missing message {0} for subscriber {1}" },
    { Integer.toString(50), "Request to reset missing logs for subscriber {0} processed" },
    { Integer.toString(51), "No missing logs for subscriber {0} to process" },


    // Severe errors
    { Integer.toString(200), "{0}" },
    { Integer.toString(201), "Internal error: {0}" },
    { Integer.toString(203), "{0} is null" },
    { Integer.toString(204), "The class, {0}, is not of expected type, {1}" },
    { Integer.toString(205), "Error instantiating class, {0}" },
    { Integer.toString(211), "{0} based topics are not supported." },
    { Integer.toString(215), "Commit of transaction failed" },
    { Integer.toString(216), "Rollback of transaction failed" },
    { Integer.toString(217), "The session has been closed" },
    { Integer.toString(218), "Link, {0}, is in an invalid state" },
    { Integer.toString(219), "Configuration error for link, {0}" },
    { Integer.toString(221), "Failed to access {0} queue: {1}" },
    { Integer.toString(222), "Failed to close {0} queue: {1}" },
    { Integer.toString(223), "Failed to send to queue {0}" },
    { Integer.toString(224), "Failed to receive from queue {0}" },
    { Integer.toString(225), "Failed to read message on {0} queue: {1}" },
    { Integer.toString(226), "Failed to write message to {0} queue: {1}" },
    { Integer.toString(227), "Message type, {0}, is not supported by {1} driver" },
    { Integer.toString(228), "Failed to obtain message count on queue: {0}" },
    { Integer.toString(231), "Message conversion failed: {0}" },
    { Integer.toString(232), "Format error in native message" },
    { Integer.toString(233), "SYS.MGW_BASIC_MSG_T with both text and raw data is not supported" },
    { Integer.toString(234), "Character mapping error" },
    { Integer.toString(235), "Invalid subscriber {0}, for queue {1}" },
    { Integer.toString(236), "Failed to create subscriber {0}, for queue {1}" },
    { Integer.toString(237), "Failed to remove subscriber {0}, for queue {1}" },
    { Integer.toString(238), "Failed to alter rule for subscriber {0}, queue {1}\nrule: {2}" },
    { Integer.toString(241), "Failed to connect to database. SQL error: {0}, connect string: {1}" },
    { Integer.toString(242), "Error trying to close database connection; SQL error: {0}" },
    { Integer.toString(243), "SQL error: {0}" },
    { Integer.toString(244), "Invalid message id" },


    // Agent errors
    { Integer.toString(400), "MGW guid value is unexpected. Value agent started with: {0}; value queried from database: {1}." },
    { Integer.toString(401), "Unexpected request sequence number ({0})." },
    { Integer.toString(402), "Duplicated request sequence number ({0})." },
    { Integer.toString(405), "Invalid scheduled action: {0}" },
    { Integer.toString(406), "Duplicated subscriber name: {0}" },
    { Integer.toString(407), "Cannot activate delete-pending subscriber {0}" },
    { Integer.toString(408), "Failed to create native subscription for {0}" },
    { Integer.toString(409), "Failed to remove native subscription for {0}" },
    { Integer.toString(410), "Errors occurred during processing of subscriber {0}" },
    { Integer.toString(411), "Failed to activate subscriber {0}" },
    { Integer.toString(412), "Failed to clean up subscriber {0}" },
    { Integer.toString(413), "Duplicated propagation schedule {0}" },
    { Integer.toString(414), "There are {0} uncommitted requests for subscriber {1}" },
    { Integer.toString(415), "Missing messages from source queue of subscriber {0}" },
    { Integer.toString(416), "Missing log records in receiving log queue for subscriber {0}" },
    { Integer.toString(417), "Missing log records in sending log queue for subscriber {0}" },
    { Integer.toString(420), "Bad log record." },
    { Integer.toString(421), "WARNING: Unable to get connections to recover subscriber {0}" },
    { Integer.toString(422), "Errors occurred during recovering subscriber {0}" },
    { Integer.toString(423), "Link {0} used by queue {1} does not exist." },
    { Integer.toString(424), "Queue {0} does not exist." },
    { Integer.toString(425), "Subscriber {0} does not exist." },
    { Integer.toString(426), "Propagation schedule {0} does not exist." },
    { Integer.toString(427), "Errors occurred during polling source queue for {0}" },
    { Integer.toString(428), "Errors occurred during rollback transaction {0}" },
    { Integer.toString(429), "Failed to clean up log records of subscriber {0}" },
    { Integer.toString(431), "No propagation exception queue for {0}" },
    { Integer.toString(432), "No inbound log queue defined for link {0}" },
    { Integer.toString(433), "No outbound log queue defined for link {0}" },
    { Integer.toString(434), "Failed to access queue {0}; provider queue: {1}" },
    { Integer.toString(435), "Initialization failures for {0}" },
    { Integer.toString(436), "LOW MEMORY WARNING: total_mem = {0}, free_mem = {1}" },
    { Integer.toString(437), "Failed to access inbound log queue of the link {0}" },
    { Integer.toString(438), "Failed to access outbound log queue of the link {0}" },
    { Integer.toString(439), "Cleaning log records for job {0}" },
    { Integer.toString(440), "Failed to create durable subscriber for logging for job {0}" },
    { Integer.toString(441), "Failed to remove durable subscriber for logging for job {0}" },
    { Integer.toString(442), "Unable to access queue {0} for subscriber {1}" },
    { Integer.toString(443), "Duplicated messaging system link {0} ({1})" },
    { Integer.toString(444), "Duplicated foreign queue {0} ({1})" },


    // Oracle errors
    { Integer.toString(600), "Failed to read configuration information from database" },
    { Integer.toString(601), "Unable to update subscriber, {0}, information/statistics" },
    { Integer.toString(602), "Unable to update Agent state" },
    { Integer.toString(603), "Unable to delete subscriber, {0}" },
    { Integer.toString(604), "Unable to obtain database administration lock" },
    { Integer.toString(605), "Problem while attempting to release database administration lock" },
    { Integer.toString(607), "Problem decrypting string" },
    { Integer.toString(608), "Unable to get MGW component version" },
    { Integer.toString(609), "Agent status is BROKEN. Cannot set agent status." },

    // Shutdown messages
    { Integer.toString(680), "Shutdown message received: user has requested shutdown" },
    { Integer.toString(681), "Shutdown message received: database shutdown" },
    { Integer.toString(682), "Shutdown message received: rogue agent" },

    // AQ errors
    { Integer.toString(701), "Failed to retrieve information for AQ queue {0}" },
    { Integer.toString(702), "Failed to retrieve information for AQ queue table {0}" },
    { Integer.toString(703), "Failed to retrieve information for transformation {0}" },
    { Integer.toString(705), "Dequeue failed for {0}; SQL error: {1}" },
    { Integer.toString(706), "Enqueue failed for {0}; SQL error: {1}" },
    { Integer.toString(707), "Operation not supported for AQ single consumer queue: {0}" },
    { Integer.toString(708), "Operation not supported for AQ multiple consumer queue: {0}" },
    { Integer.toString(719), "No message recipients for AQ multiple consumer queue: {0}" },
    { Integer.toString(720), "AQ payload type {0} not supported; queue: {1}" },
    { Integer.toString(721), "Tranformation type {0} not supported; queue: {1}, transform: {2}" },
    { Integer.toString(722), "Message transformation failed; queue: {0}, transform: {1}" },
    { Integer.toString(724), "Message conversion not supported; to AQ payload type: {0}, from type: {1}" },
    { Integer.toString(725), "Text message not supported for RAW payload" },
    { Integer.toString(726), "Message size {0} too large for RAW payload; maximum size is {1}" },
    { Integer.toString(727), "Both a small and large value set for {0}; only one value is allowed" },
    { Integer.toString(728), "Message contains too many large raw (BLOB) fields" },
    { Integer.toString(729), "Message contains too many large text (CLOB) fields" },
    { Integer.toString(730), "Invalid value, {0}, for {1}" },
    { Integer.toString(731), "Field is missing or has an invalid type: {0}" },


    // MQSeries errors
    { Integer.toString(800), "MQSeries queue manager, {0}, creation failed" },
    { Integer.toString(801), "MQSeries queue manager, {0}, disconnect failed" },
    { Integer.toString(802), "MQSeries channel must be set for a client connection" },
    { Integer.toString(803), "MQSeries MQMessage.persistence must be one of MQC.MQPER_PERSISTENT, MQC.MQPER_NOT_PERSISTENT, MQC.MQPER_PERSISTENCE_AS_Q_DEF" },
    { Integer.toString(805), "MQSeries Message error while enqueueing to queue: {0}" },


    // Tibco RV
    { Integer.toString(900), "Failed to make Tibrv connection for message link {0}" },
    { Integer.toString(901), "Unsupported Tibrv datatype: {0}" },
    { Integer.toString(902), "Failed to create event queue on subject {0} for subscriber {1}" },
    { Integer.toString(903), "Failed to create listener on subject {0} for subscriber {1}" },
    { Integer.toString(904), "Failed to send a message to subject {0} for subscriber {1}" },
    { Integer.toString(905), "Failed to dispatch an event from subject {0} for subscriber {1}" },
    { Integer.toString(906), "Failed to get message count from subject {0} for subscriber {1}" },
    { Integer.toString(907), "Failed to add a field; name: {0}; id: {1};" },
    { Integer.toString(908), "Invalid limit policy parameters on subject {0} for subscriber {1}"},
    { Integer.toString(909), "Failed to set limit policy on subject {0} for subscriber {1}" },
    { Integer.toString(910), "Unsupported character encoding: {0}" },
    { Integer.toString(911), "Failed to create listener on advisory subject {0}" },
    { Integer.toString(912), "Invalid advisory message callback {0}" },
    { Integer.toString(913), "Tibrv advisory message {0}" },


    // Messaging errors
    { Integer.toString(1000), "JMS error: {0}" },
    { Integer.toString(1001), "Failed to create MessageProducer from {0}" },
    { Integer.toString(1002), "Failed to create MessageConsumer from {0}" },
    { Integer.toString(1003), "Failed to create {0}, {1}" },
    { Integer.toString(1004), "Failed to create Session from {0}" },
    { Integer.toString(1005), "Failed to create JMS Connection for link, {0}" },
    { Integer.toString(1006), "Failed to close {0}" },
    { Integer.toString(1007), "Failed to remove durable subscriber, {0}" },
    { Integer.toString(1008), "Error occurred in accessing JMS message" },
    { Integer.toString(1009), "Cannot create {0}, {1}, from JMS {2} connection" },

    { Integer.toString(1020), "Failed to publish to topic {0}" },
    { Integer.toString(1021), "Failed to receive from topic {0}" },

// End Messaging
  };

}
