package oracle.mgw.engine;

import java.util.ArrayList;

import oracle.mgw.common.FatalException;
import oracle.mgw.common.GatewayException;
import oracle.mgw.common.LogMessage;
import oracle.mgw.common.MGWException;
import oracle.mgw.common.Message;
import oracle.mgw.common.MessageException;
import oracle.mgw.common.MessageID;
import oracle.mgw.common.MgwConstants;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgConsumer;
import oracle.mgw.common.MsgLink;
import oracle.mgw.common.MsgProducer;
import oracle.mgw.common.OPHandle;
import oracle.mgw.common.SkipJobException;

/**
 * <p>
 * Title: Worker class
 * </p>
 * <p>
 * Description: The Worker class - is the real working horse, its run method handles recovery and normal processing of
 * jobs
 * </p>
 */
public class Worker extends ManagedThr
{
	private Agent agent;
	private Scheduler scheduler;

	/**
	 * These batch buffers are reused across jobs. Entries at or beyond msgCount are stale and
	 * never read.
	 */
	private Message[] msgs = new Message[MgwConstants.MAX_BATCH_SIZE];
	private MessageID[] msgids = new MessageID[MgwConstants.MAX_BATCH_SIZE];
	private boolean[] isPers = new boolean[MgwConstants.MAX_BATCH_SIZE];
	private MessageID msgExDeqMsgid;
	private int msgExCount;
	private MessageID[] msgExids = new MessageID[MgwConstants.MAX_BATCH_SIZE];
	private MGWException msgExEx;
	private int msgCount;
	private int msgDeqCount;
	private int msgDupCount;
	private MsgLink srclink = null;
	private MsgLink targetlink = null;
	private OPHandle srchd = null;
	private OPHandle targethd = null;
	private MessageID deqLogid, enqLogid;
	private LogId[] logsToCommit = null;
	private int logsToCommitCount; // the valid number of items in the
	// array

	private int numExMsgsToCommit = 0;

	private MgwLog logger;

	private static final int MAX_BYTES = 2097152;

	private static final int LOG_CLEANING_THREADSHOLD = 256;

	private static final String FACILITY = "Engine";

	private static final int COMPONENT = 16;

	// package private ctor
	protected Worker(int id, Agent agent)
	{
		super("worker" + id);
		this.agent = agent;
		this.scheduler = agent.getScheduler();
		logger = MgwLog.getMgwLogger();
	}

	protected void myRun()
	{
		try
		{

			while (!getStop())
			{
				JobData job = null;
				msgCount = 0;
				msgDeqCount = 0;
				msgDupCount = 0;
				for (int i = 0; i < MgwConstants.MAX_BATCH_SIZE; i++)
				{
					msgs[i] = null;
				}

				srchd = null;
				targethd = null;
				msgExDeqMsgid = null;
				msgExCount = 0;
				msgExEx = null;

				if (logger.isTRACE_LITE(COMPONENT))
				{
					logger.trace(FACILITY, "looking for a job", MgwLog.TRACE_LITE, COMPONENT);
				}

				// A null result just goes round again and rechecks the stop flag.
				SchRet jobFound = scheduler.findReadyJob();

				if (jobFound == null)
					continue; // go back to loop

				// found a job
				job = jobFound.schJob;
				srclink = job.getSrcLink();
				targetlink = job.getTargetLink();

				// clean
				if (jobFound.action == 1)
				{
					cleanJob(job);
					continue;
				}

				// create an alternative sub for durables
				if (jobFound.action == 4)
				{
					createDurableSub(job);
					continue;
				}

				// normal processing
				if (jobFound.action == 3)
				{
					processJob(job);
					continue;
				}

				// recovery
				if (jobFound.action == 2)
				{
					recoverJob(job);
					continue;
				} // end if (jobFound)

				// invalid action
				throw MgwUtil.FatalException(null, 405,
						String.valueOf(jobFound.action));

			} // end while !stop

		}

		catch (FatalException fe)
		{
			// Any fatal, runtime or Error failure stops the whole agent, not only this worker.
			agent.shutdown(logger.getMsg(3), fe);
		}

		catch (RuntimeException rtEx)
		{
			agent.shutdown(logger.getMsg(3), rtEx);
		}

		catch (Error er)
		{
			agent.shutdown(logger.getMsg(3), er);
		}
	}

	private void moveDupMsgs(JobData job, DeqLogRec deRec, EnqLogRec enRec)
			throws GatewayException, FatalException
	{
		if (logger.isTRACE_LITE(COMPONENT))
		{
			logger.trace(FACILITY, "entering moveDupMsgs for job " + job.pid, MgwLog.TRACE_LITE,
					COMPONENT);
		}

		// Sources that cannot dequeue by msgid skip the per-message work. Their messages are
		// handled through the duplicate data during normal dequeue, and the log is still
		// registered below.
		for (int i = 0; !job.srcNotAllowDeqByMsgId() && i < deRec.msgCount; i++)
		{
			boolean foundMatchMsgId = false;

			// A message moves to the exception queue only if the enq record of the same seqno
			// lists it as an exception. Every other message was forwarded and is removed from the
			// source.
			if (deRec.logseqNo == enRec.logseqNo)
			{
				for (int j = 0; j < enRec.msgidCount && !foundMatchMsgId; j++)
				{
					if (deRec.msgids[i].equals(enRec.msgids[j]))
						foundMatchMsgId = true;
				}
			}

			if (foundMatchMsgId)
			{
				if (job.exQ == null)
				{
					// exception queue not specified.
					throw MgwUtil.GatewayException(null, 431, job.pid);
				}

				MessageID mid = srclink.moveToExceptionQueue(srchd, job.guid, job.exQ,
						deRec.msgids[i]);
				boolean incExCount = true;

				// A missing persistent message raises 415 unless ignoring was allowed for this
				// seqno. When it is ignored, it does not count toward the exception total.
				if (mid == null && deRec.isPers[i])
				{
					if (!job.toIgnoreMissingMsgs(deRec.logseqNo))
					{
						// Inconsistency found but not allowed to ignore missing messages.
						job.setMissingMsgReq(deRec.logseqNo);
						throw MgwUtil.GatewayException(null, 415,
								job.pid);
					}

					logger.logMsg(FACILITY, 49,
							deRec.msgids[i].getIDAsString(), job.pid);
					incExCount = false; // don't inc exception msg count
				}

				if (incExCount)
					numExMsgsToCommit++;

				if (mid != null)
				{
					logger.logMsg(FACILITY, 46, job.pid, deRec.msgids[i]
							.getIDAsString(), mid.getIDAsString());
				}
			}

			else
			{
				boolean existing = srclink.removeMsg(srchd, job.guid, deRec.msgids[i]);

				if (!existing && deRec.isPers[i])
				{
					if (!job.toIgnoreMissingMsgs(deRec.logseqNo))
					{
						// Inconsistency found but not allowed to ignore missing messages.
						job.setMissingMsgReq(deRec.logseqNo);
						throw MgwUtil.GatewayException(null, 415,
								job.pid);
					}

					logger.logMsg(FACILITY, 49,
							deRec.msgids[i].getIDAsString(), job.pid);
				}

				if (logger.isTRACE_LITE(COMPONENT))
				{
					logger.trace(FACILITY, "removed a message for " + job.pid, MgwLog.TRACE_LITE,
							COMPONENT);
				}
			}
		}

		// The log is registered again and the deq seqno set, so commitMessages can delete it by
		// seqno.
		job.addDeqLogRec(deRec);
		job.setDeqSeqNo(deRec.logseqNo);

		if (logger.isTRACE_LITE(COMPONENT))
		{
			logger
					.trace(FACILITY, "leaving moveDupMsgs for job " + job.pid, MgwLog.TRACE_LITE,
							COMPONENT);
		}

		return;
	}

	// used for dealing with duplicated dequeueRequests in recovery
	// dequeue every message and ignore it
	//
	private void avoidDupMsgs(JobData job, DeqLogRec deRec) throws GatewayException,
			FatalException
	{
		if (logger.isTRACE_LITE(COMPONENT))
		{
			logger.trace(FACILITY, "entering avoidDupMsgs for job " + job.pid, MgwLog.TRACE_LITE,
					COMPONENT);
		}

		// Removing by msgid is impossible for such sources, so reaching here is treated as fatal.
		if (job.srcNotAllowDeqByMsgId())
			throw MgwUtil.FatalException(null, 201,
					"avoidDupMsgs is called for topic src.");

		for (int i = 0; i < deRec.msgCount; i++)
		{
			boolean existing = srclink.removeMsg(srchd, job.guid, deRec.msgids[i]);

			if (!existing)
			{
				if (deRec.isPers[i])
				{
					// deqlog exists, but the persistent message is not there.
					if (!job.toIgnoreMissingMsgs(deRec.logseqNo))
					{
						// Inconsistency found but not allowed to ignore missing messages.
						job.setMissingMsgReq(deRec.logseqNo);
						throw MgwUtil.GatewayException(null, 415,
								job.pid);
					}

					logger.logMsg(FACILITY, 49,
							deRec.msgids[i].getIDAsString(), job.pid);
				}
				else
				{
					if (logger.isTRACE_LITE(COMPONENT))
					{
						logger.trace(FACILITY, "forwent an expired message for " + job.pid, MgwLog.TRACE_LITE,
								COMPONENT);
					}
				}
			}

			else
			{
				if (logger.isTRACE_LITE(COMPONENT))
				{
					logger.trace(FACILITY, "removed a message for " + job.pid, MgwLog.TRACE_LITE,
							COMPONENT);
				}
			}
		}

		job.addDeqLogRec(deRec);
		job.setDeqSeqNo(deRec.logseqNo);

		if (logger.isTRACE_LITE(COMPONENT))
		{
			logger
					.trace(FACILITY, "leaving avoidDupMsgs for job " + job.pid, MgwLog.TRACE_LITE,
							COMPONENT);
		}

		return;
	}

	private long deqMessages(JobData job) throws SkipJobException, GatewayException,
			FatalException
	{
		if (logger.isTRACE_LITE(COMPONENT))
		{
			logger.trace(FACILITY, "entering deqMessages for job " + job.pid, MgwLog.TRACE_LITE,
					COMPONENT);
		}

		// byteSizeMeter either size of items in bytes or
		// number of items for jms whose messages don't contain
		// size info
		//
		int byteSizeMeter = job.isJmsJob ? -1 : 0;
		boolean exceptionRecvd = false;

		try
		{
			MsgConsumer cons = srclink.getConsumer(job.guid, srchd);

			// byteSizeMeter starts at -1 for JMS jobs and never grows there, so only batch size
			// limits them. Otherwise it sums message sizes and stops once 2097152 is reached, so
			// the last message may overshoot. For example, three messages of 800000 bytes stop the
			// loop at 2400000.
			while (msgDeqCount < job.batchSize && // not reaching max batch size
					byteSizeMeter < MAX_BYTES && // not reaching max byte size
					msgExDeqMsgid == null // no dequeue-time exception
			)
			{
				Message message = null;
				try
				{
					message = srclink.receive(cons);
					if (message == null)
					{
						// no more messages available
						if (job.srcNotAllowDeqByMsgId() && job.dupData.numDupMsgs() > 0)
						{
							// When the source runs dry, all remaining duplicate requests become
							// removable.
							findAllRemovableLogs(job, null); // all remain ones
						}

						break;
					}

					DupMsg elem = null;

					if (job.srcNotAllowDeqByMsgId() && job.dupData.numDupMsgs() > 0)
					{
						elem = job.dupData.getDupMsg(message.getMsgId());
					}

					if (elem != null)
					{
						// this is a duplicated message carried over
						// from previous normal processing or recovery

						// msg body is there; action 1 moves it to the exception queue
						if (elem.m_action == 1)
						{
							if (job.exQ == null)
							{
								// exception queue not specified.
								throw MgwUtil.GatewayException(null, 431,
										job.pid);
							}

							MessageID exmid = srclink.sendToExceptionQueue(srchd, job.exQ,
									message);

							numExMsgsToCommit++;
							logger.logMsg(FACILITY, 46, job.pid, message
									.getMsgId().getIDAsString(), exmid.getIDAsString());
						}

						findAllRemovableLogs(job, elem);
						// Duplicates count toward msgDeqCount and the batch size, but take no slot
						// in msgs.
						msgDupCount++;
					}

					else
					{
						// a real, new message
						msgids[msgCount] = message.getMsgId();
						msgs[msgCount] = message;

						// A message counts as persistent only if it also does not expire. Recovery
						// tolerates a missing non-persistent message as expired.
						if (message.isPersistent() && !message.expires())
						{
							isPers[msgCount] = true;
						}

						else
						{
							isPers[msgCount] = false;
						}

						msgCount++;

						if (!job.isJmsJob)
							byteSizeMeter += message.size();
					} // end else if
				}

				catch (MessageException msge)
				{
					if (job.exQ == null)
					{
						// exception queue not specified.
						throw new GatewayException(msge.getCode(), msge.getReason(), msge);
					}

					if (msge.msgid == null)
					{
						// MessageID not set for MessageException.
						throw MgwUtil.GatewayException(msge, 201,
								"MessageException with null msgid.");
					}

					DupMsg elem = null;
					if (job.srcNotAllowDeqByMsgId() && job.dupData.numDupMsgs() > 0)
						elem = job.dupData.getDupMsg(msge.msgid);

					if (elem != null)
					{
						// a duplicated message carried over
						// from previous normal processing or recovery

						if (elem.m_action == 1)
						{
							// a message body is needed to move it
							if (message == null)
							{
								throw MgwUtil.GatewayException(msge, 201,
										"MessageException with null msg body.");
							}

							MessageID exmid = srclink.sendToExceptionQueue(srchd, job.exQ,
									message);

							numExMsgsToCommit++;
							logger.logMsg(FACILITY, 46, job.pid, message
									.getMsgId().getIDAsString(), exmid.getIDAsString());

						}

						findAllRemovableLogs(job, elem);

						msgDupCount++;

					}

					else
					{
						// a real new exception
						msgids[msgCount] = msge.msgid;
						msgs[msgCount] = null;
						isPers[msgCount] = false;
						msgCount++;

						// The failed message keeps its slot with a null body, so enqMessages skips
						// it and adds its id to the exception list.
						msgExDeqMsgid = msge.msgid;
						msgExEx = msge;
					}
				}

				msgDeqCount++;
			} // end while

			// handle the messages in the job unit, i.e. create
			// a new dequeue log and enqueue the messages
			//
			if (msgDeqCount == 0)
			{
				// no messages were processed at this time.
				job.setMsgCount(0);
				if (job.retryCount != 0)
				{
					job.retryCount = 0;
					job.writeFailureInfo(null); // to reset the retry count in
					// FAILURE_TABLE
				}

				// An empty dequeue only resets the retry count. SkipJobException makes processJob
				// release the handles without failing the job. A batch of only duplicates still
				// gets a seqno and a deq log with no messages.
				throw new SkipJobException();
			}

			// increment state for dequeue stage
			DeqLogRec deqRec = null;
			long nextDeqSeqNo;
			// Allocating the next dequeue sequence number and registering the record under
			// jobMutex gives concurrent workers on the same job distinct, consecutive numbers. For
			// example, a last deq seqno of 7 makes this batch 8. Enqueue and commit for batch 8
			// then wait in the scheduler until its turn.
			synchronized (job.jobMutex)
			{
				nextDeqSeqNo = job.getDeqSeqNo() + 1;
				deqRec = new DeqLogRec(job.pid, job.guid, nextDeqSeqNo, msgCount, msgids,
						isPers, LogRec.DEQ_LOG_REC);
				job.addDeqLogRec(deqRec);
				job.setDeqSeqNo(nextDeqSeqNo);
			}

			// write the dequeue log
			//
			if (srclink.loggingSupport() != 0)
			{
				// The deq log goes through writeDeqLog, which commits it on its own log operation
				// before anything is enqueued. It therefore persists even if srchd is later rolled
				// back, and recovery can find which batch was in flight.
				deqLogid = writeDeqLog(srclink, deqRec.toLogMessage(), job);
				// get the delog msg_id and add to the to-commit list
				logsToCommit[logsToCommitCount++] = new LogId(nextDeqSeqNo, deqLogid, null);
			}

			else
				deqLogid = null;

			// update the count of messages left
			//
			int msgsLeft = job.getMsgCount() - msgDeqCount;
			job.setMsgCount(msgsLeft < 0 ? 0 : msgsLeft);

			if (logger.isTRACE_LITE(COMPONENT))
			{
				logger.trace(FACILITY, "leaving deqMessages for job " + job.pid + " with seqno "
						+ nextDeqSeqNo + " deqMsgCount = " + msgCount, MgwLog.TRACE_LITE, COMPONENT);
			}

			return nextDeqSeqNo;
		}

		catch (GatewayException ge)
		{
			exceptionRecvd = true;
			throw ge;
		}

		catch (FatalException fae)
		{
			exceptionRecvd = true;
			throw fae;
		}

		finally
		{
			synchronized (job.jobMutex)
			{
				// mark this stage as finished
				job.jobStatus &= ~1;

				// Runs on every exit, including SkipJobException. It clears this stage's bit and
				// flags a failure unless the status is exactly 64.
				if (exceptionRecvd && (job.jobStatus != 64))
				{
					job.jobStatus |= 0x20;
				}

				if ((job.jobStatus & 0x10) != 0)
				{
					job.jobMutex.notifyAll();
				}

			}

			// Always called, so another worker can start the next batch even if this one failed.
			scheduler.notifyDeqWaiting();
		}
	}

	// enqueue messages
	// init the destination handle and commit after done
	private void enqMessages(JobData job, long seqno, boolean isRecovery)
			throws SkipJobException, GatewayException, FatalException
	{
		if (logger.isTRACE_LITE(COMPONENT))
		{
			logger.trace(FACILITY, "entering enqMessages for job " + job.pid
					+ " with request " + seqno, MgwLog.TRACE_LITE, COMPONENT);
		}

		boolean exceptionRecvd = false;
		int msgsProcessed = 0;
		boolean enqLogUpdated = false;

		try
		{
			// Recovery runs single-threaded and does not wait for its turn.
			if (!isRecovery && !scheduler.waitForEnqueue(job, seqno))
			{ // block till the right time to enq
				throw new SkipJobException(); // skip job if timed out
			}

			MsgProducer msgProd = targetlink.getProducer(job.guid, targethd);

			for (int i = 0; i < msgCount; i++)
			{
				if (msgs[i] != null)
				{ // real messages
					try
					{
						targetlink.send(msgs[i], msgProd);
					}

					catch (MessageException msge)
					{
						if (job.exQ == null)
						{ // exception queue not specified.
							throw new GatewayException(msge.getCode(), msge.getReason(), msge);
						}

						if (msge.msgid == null)
						{ // MessageID not set for MessageException.
							throw MgwUtil.GatewayException(msge, 201,
									"MessageException with null msgid.");
						}

						// A failed send is recorded by id, and its slot is nulled so it is not
						// counted as delivered. Only the first exception is kept for rethrowing.
						msgExids[msgExCount++] = msgs[i].getMsgId();
						msgs[i] = null; // mark this as exception message

						if (msgExEx == null) // first time come here
							msgExEx = msge;
					}

					msgsProcessed++;

				}
				// if msgs[i] == null, nothing to be done
			}

			// if dequeue Exception, message was not forwarded
			if (msgExDeqMsgid != null)
			{
				msgExids[msgExCount++] = msgExDeqMsgid;
				msgsProcessed++;
			}

			EnqLogRec enqRec = new EnqLogRec(job.pid, job.guid, seqno, msgCount, msgExCount,
					msgExids, LogRec.ENQ_LOG_REC);

			// write enq logs
			// write enqRecord for every enq call
			//
			if (targetlink.loggingSupport() != 0)
			{
				try
				{
					MsgProducer logProd = targetlink.getProducer(job.destLogProd, targethd);

					// A topic log cannot have one record removed, so the previous record (seqno -
					// 1) is cancelled by writing an end mark. A queue log removes it by id
					// instead, which keeps at most one live enq record; collectEnqLogRec rejects a
					// second one with 416.
					if (job.hasTopicAsDestLog())
					{
						EnqLogRec enqEndMark = new EnqLogRec(job.pid, job.guid, seqno - 1, 0, 0,
								null, LogRec.ENQ_END_REC);
						targetlink.send(enqEndMark.toLogMessage(), logProd);
						job.destTopicLogCount++;
					}

					else
					{
						// remove the last enq log
						if (!targetlink.removeMsg(targethd, job.destLogCons,
								job.enqLogRec.logmsgid))
						{
							// Failed to find the previous enqLog message from destination logs.
							throw MgwUtil.GatewayException(null, 416,
									job.pid);
						}
					}

					enqLogid = targetlink.send(enqRec.toLogMessage(), logProd);
					enqRec.setLogMsgid(enqLogid);
				}

				catch (MessageException me)
				{ // shall be limited to jms as dest
					throw MgwUtil.FatalException(me, 201, "unexpected MessageException");
				}
			}

			// One commit covers the forwarded messages and the new enq log, so the log never
			// claims more than was delivered.
			targetlink.commit(targethd);
			targethd = null;

			job.setEnqLogRec(enqRec);

			synchronized (job.jobMutex)
			{
				job.setEnqSeqNo(seqno);
			}

			job.incTotalNumMsgs(msgCount - msgExCount);
			enqLogUpdated = true;

			// The target commit has already happened, so messages that failed to send are rethrown
			// only after the good ones are durable. The job is then failed, and their ids are kept
			// in the enq record.
			if (msgExCount > 0)
			{
				throw new GatewayException(msgExEx.getCode(), msgExEx.getReason(), msgExEx);
			}
		}

		catch (GatewayException ge)
		{
			// Without destination logging the enq record lives only in memory. Partial progress is
			// recorded here so that recovery's completeSending resumes after the last processed
			// message. For example, a batch of 10 that fails after 4 sends or send exceptions
			// records numMsgEnqed 4. Skipped once the commit above has already set the record.
			if (!enqLogUpdated && targetlink.loggingSupport() == 0 && msgsProcessed > 0)
			{
				EnqLogRec enqRec = new EnqLogRec(job.pid, job.guid, seqno, msgsProcessed,
						msgExCount, msgExids, LogRec.ENQ_LOG_REC);
				job.incTotalNumMsgs(msgsProcessed - msgExCount);
				job.setEnqLogRec(enqRec);
				synchronized (job.jobMutex)
				{
					job.setEnqSeqNo(seqno);
				}
			}
			exceptionRecvd = true;
			throw ge;
		}

		catch (FatalException ffe)
		{
			exceptionRecvd = true;
			throw ffe;
		}

		finally
		{
			synchronized (job.jobMutex)
			{
				// mark this stage as finished
				job.jobStatus &= ~2;

				if (exceptionRecvd && job.jobStatus != 64)
				{
					job.jobStatus |= 0x20;
				}

				if ((job.jobStatus & 0x10) != 0)
				{
					job.jobMutex.notifyAll();
				}
			}

			scheduler.notifyEnqWaiting();
			scheduler.notifyDeqWaiting();

			if (logger.isTRACE_LITE(COMPONENT))
			{
				logger.trace(FACILITY, "leaving enqMessages for job " + job.pid + " with seqno "
						+ seqno, MgwLog.TRACE_LITE, COMPONENT);
			}
		}
	}

	// commit messages
	// no need to re-init the dest op handle, use it from enq phase
	private void commitMessages(JobData job, long seqno, boolean isRecovery, boolean updateSeq)
			throws SkipJobException, GatewayException, FatalException
	{
		if (logger.isTRACE_LITE(COMPONENT))
		{
			logger.trace(FACILITY, "entering commitMessages for job " + job.pid
					+ " with request " + seqno, MgwLog.TRACE_LITE, COMPONENT);
		}

		boolean exceptionRecvd = false;
		boolean unsetMissingMsg = false;

		try
		{
			if (!isRecovery && !scheduler.waitForCommit(job, seqno))
			{
				// block till the right time to commit
				throw new SkipJobException(); // skip job if timed out
			}

			if (srclink.loggingSupport() != 0)
			{
				if (job.hasTopicAsSrcLog())
				{
					MsgProducer logProd = srclink.getProducer(job.srcLogProd, srchd);

					for (int i = 0; i < logsToCommitCount; i++)
					{
						try
						{
							// deq log end mark
							DeqLogRec deqEndMark = new DeqLogRec(job.pid, job.guid,
									logsToCommit[i].m_seqno, 0, null, null,
									LogRec.DEQ_END_REC);
							srclink.send(deqEndMark.toLogMessage(), logProd);
							job.srcTopicLogCount++;

							if (logsToCommit[i].m_exqLogMsgid != null)
							{
								// exception log end mark
								DeqLogRec exqEndMark = new DeqLogRec(job.pid, job.guid,
										logsToCommit[i].m_seqno, 0, null, null,
										LogRec.EXQ_END_REC);
								srclink.send(exqEndMark.toLogMessage(), logProd);
								job.srcTopicLogCount++;
							}

							if (job.toIgnoreMissingMsgs(logsToCommit[i].m_seqno))
								unsetMissingMsg = true;
						}

						catch (MessageException me)
						{
							throw MgwUtil.FatalException(me, 201,
									"unexpected MessageException");
						}
					}
				}

				else
				{
					for (int i = 0; i < logsToCommitCount; i++)
					{
						if (!srclink.removeMsg(srchd, job.srcLogCons,
								logsToCommit[i].m_deqLogMsgid))
						{
							// Failed to find dequeue log message from source side.
							throw MgwUtil.GatewayException(null, 417,
									job.pid);
						}

						if (logsToCommit[i].m_exqLogMsgid != null)
						{
							if (!srclink.removeMsg(srchd, job.srcLogCons,
									logsToCommit[i].m_exqLogMsgid))
							{
								// Failed to find exception log message from source side.
								throw MgwUtil.GatewayException(null, 417,
										job.pid);
							}
						}

						if (job.toIgnoreMissingMsgs(logsToCommit[i].m_seqno))
							unsetMissingMsg = true;
					}
				}
			}

			// This commit both consumes the forwarded messages from the source and removes or
			// end-marks their logs. The missing-message flags below are cleared only after it
			// succeeds.
			srclink.commit(srchd); // commit at source side

			srchd = null;

			if (unsetMissingMsg)
			{
				job.unsetMissingMsgReq();
				job.unsetToIgnoreMissingMsgs();
			}

			job.incTotalNumExMsgs(numExMsgsToCommit);

			synchronized (job.jobMutex)
			{
				// update the scheduler's knowledge
				if (updateSeq)
				{
					job.delDeqLogRec(seqno);
					job.setComSeqNo(seqno);

					if (job.retryCount != 0)
					{
						job.retryCount = 0;
						job.writeFailureInfo(null); // to reset the retry count in
						// FAILURE_TABLE
					}
				}
			}
		}

		catch (GatewayException ge)
		{
			exceptionRecvd = true;
			throw ge;
		}

		catch (FatalException fae)
		{
			exceptionRecvd = true;
			throw fae;
		}

		finally
		{
			synchronized (job.jobMutex)
			{
				// mark this stage as finished
				job.jobStatus &= ~4;

				if (exceptionRecvd && job.jobStatus != 64)
				{
					job.jobStatus |= 0x20;
				}

				if ((job.jobStatus & 0x10) != 0)
				{
					job.jobMutex.notifyAll();
				}
			}

			scheduler.notifyComWaiting();
			scheduler.notifyDeqWaiting();

			if (logger.isTRACE_LITE(COMPONENT))
			{
				logger.trace(FACILITY, "leaving commitMessages for job " + job.pid + " with seqno "
						+ seqno, MgwLog.TRACE_LITE, COMPONENT);
			}
		}
	}

	// remove the log records for the job
	private void cleanJob(JobData job) throws FatalException
	{
		if (logger.isTRACE_LITE(COMPONENT))
		{
			logger.trace(FACILITY, "entering cleanJob for job " + job.pid, MgwLog.TRACE_LITE,
					COMPONENT);
		}

		boolean succeed = true;

		if (srclink.loggingSupport() != 0 && !job.hasTopicAsSrcLog())
		{
			// clean source side logs
			try
			{
				// Up to six attempts, yielding between them, to get an operation handle.
				for (int i = 0; i <= 5; i++)
				{
					srchd = srclink.startOperation();
					if (srchd != null)
						break;
					Thread.yield();
				}

				if (srchd == null)
				{
					// Cannot get connection to JMS server.
					throw MgwUtil.GatewayException(null, 421, job.pid);
				}

				DeqLogRec[] dlogs = getDeqLogRecsForClean(job);

				for (int i = 0; i < dlogs.length; i++)
				{
					DeqLogRec log = dlogs[i];
					boolean ret = srclink.removeMsg(srchd, job.srcLogCons, log.getLogMsgid());
					if (!ret)
					{
						logger.logMsg(FACILITY, 201, "a deqlog being removed gets lost.");
					}
				}

				srclink.commit(srchd);
				srchd = null;
			}

			catch (GatewayException ge)
			{
				try
				{
					if (srchd != null)
					{
						srclink.rollback(srchd);
						srchd = null;
					}
				}

				catch (GatewayException ex)
				{
					logger.logMsgEx(FACILITY, 428, job.pid, ex);
				}

				logger.logMsgEx(FACILITY, 429, job.pid, ge);
				succeed = false;
			}
		}

		if (targetlink.loggingSupport() != 0 && !job.hasTopicAsDestLog())
		{
			// clean dest side logs
			try
			{
				for (int i = 0; i <= 5; i++)
				{
					targethd = targetlink.startOperation();
					if (targethd != null)
						break;
					Thread.yield();
				}

				if (targethd == null)
				{
					// Cannot get connection to JMS server.
					throw MgwUtil.GatewayException(null, 421, job.pid);
				}

				EnqLogRec[] elogs = getEnqLogRecsForClean(job);

				for (int i = 0; i < elogs.length; i++)
				{
					EnqLogRec log = elogs[i];
					boolean ret = targetlink.removeMsg(targethd, job.destLogCons,
							log.getLogMsgid());

					if (!ret)
					{
						logger.logMsg(FACILITY, 201, "an enqlog being removed gets lost.");
					}
				}

				targetlink.commit(targethd);
				targethd = null;
			}

			catch (GatewayException ge)
			{
				try
				{
					if (targethd != null)
					{
						targetlink.rollback(targethd);
						targethd = null;
					}
				}

				catch (GatewayException ex)
				{
					logger.logMsgEx(FACILITY, 428, job.pid, ex);
				}

				if (ge.getCode() != 421)
					logger.logMsgEx(FACILITY, 429, job.pid, ge);

				succeed = false;
			}
		}

		// numWorkers is decremented and waiters notified even when cleaning failed. The status
		// becomes 256 only if both sides succeeded.
		synchronized (job.jobMutex)
		{
			// mark as cleaned
			if (succeed)
				job.jobStatus = 256;

			job.numWorkers--;
			job.jobMutex.notifyAll();
		}

		if (logger.isTRACE_LITE(COMPONENT))
		{
			logger.trace(FACILITY, "leaving cleanJob for job " + job.pid, MgwLog.TRACE_LITE,
					COMPONENT);
		}
	}

	private void recoverJob(JobData job) throws FatalException
	{
		if (logger.isTRACE_LITE(COMPONENT))
		{
			logger.trace(FACILITY, "entering recoverJob for job " + job.pid, MgwLog.TRACE_LITE,
					COMPONENT);
		}

		DeqLogRec[] deqLogs = null;

		try
		{
			// init the job
			if (!job.init())
			{
				// job to recover has been deleted.
				throw MgwUtil.GatewayException(null, 435, job.pid);
			}

			if (job.getDumpLogRecs())
			{
				dumpJobLogRecs(job);
				job.setDumpLogRecs(false);
			}

			if (job.getCleanLogRecs())
			{
				cleanJobLogRecs(job);
				job.setCleanLogRecs(false);
				job.setMissingLogs(false);
			}

			setHandles(job.isInbound);

			if (srchd == null || targethd == null)
			{
				if (job.retryCount > 0)
					job.retryCount--; // dont count initialization errors

				throw MgwUtil.GatewayException(null, 421, job.pid);
			}

			// collect log enqRec from destination

			EnqLogRec enqLog = null;
			if (targetlink.loggingSupport() != 0)
			{
				enqLog = collectEnqLogRec(job);
			} // end if log is persistent
			else // all enqrecords can be regarded in memory
			if (job.enqLogRec != null)
				enqLog = new EnqLogRec(job.enqLogRec.logpid, job.enqLogRec.logguid,
						job.enqLogRec.logseqNo, job.enqLogRec.numMsgEnqed,
						job.enqLogRec.msgidCount, job.enqLogRec.msgids, job.enqLogRec.logtype);

			// commit and release connections to destination
			targetlink.commit(targethd);
			targethd = null;

			// The destination must be read and committed first. collectDeqLogRecs needs the last
			// enqueued seqno to decide which topic deq logs to keep and which duplicates to
			// rebuild.
			if (srclink.loggingSupport() != 0)
			{
				deqLogs = collectDeqLogRecs(job, enqLog);
			}

			else
			{
				// figure out the smallest to recover
				deqLogs = new DeqLogRec[job.getNumLogs()];
				// Without source logging the deq logs exist only in memory. They start right after
				// the committed seqno and are copied out before cleanDeqLogRecs empties the store.
				long smallestSeqno = job.getComSeqNo() + 1;
				for (int i = 0; i < job.getNumLogs(); i++)
				{
					deqLogs[i] = job.getDeqLogRec(smallestSeqno + i);
					if (deqLogs[i] == null)
					{
						throw MgwUtil.GatewayException(null, 201,
								"inconsistent in-memory logs");
					}
				}
			}

			if (logger.isTRACE_LITE(COMPONENT))
			{
				logger.trace(FACILITY, "found " + (enqLog == null ? 0 : 1) + " enq logs, "
						+ deqLogs.length + " deq logs for job " + job.pid, MgwLog.TRACE_LITE,
						COMPONENT);
			}

			// commit and release connections to source
			srclink.commit(srchd);
			srchd = null;

			// check that the deq logs have consecutive seqnos,
			// otherwise some logs are missing

			if (deqLogs.length > 0 && !job.srcNotAllowDeqByMsgId())
			{
				// Queue-type deq logs must be consecutive. For example, 5, 6, 8 fails at index 2,
				// where 7 is expected, with missing logs (417).
				long firstSeqno = deqLogs[0].logseqNo;

				for (int k = 1; k < deqLogs.length; k++)
				{
					if (deqLogs[k].logseqNo != firstSeqno + k)
					{
						job.setMissingLogs(true);
						throw MgwUtil.GatewayException(null, 417, job.pid);
					}
				}
			}

			// up to now all logs were collected,
			// both from src & dest side
			job.cleanDeqLogRecs();

			setHandles(job.isInbound);

			if (srchd == null || targethd == null)
			{
				if (job.retryCount > 0)
					job.retryCount--; // dont count initialization errors

				throw MgwUtil.GatewayException(null, 421, job.pid);
			}

			if (enqLog == null)
			{
				if (deqLogs.length == 0)
				{
					// never started sending anything before
					// write an inital enqueue log
					writeInitialEnqLogRec(job);
					// A fresh start: the first dequeue will then use seqno 0.
					job.setDeqSeqNo(-1);
					job.setEnqSeqNo(-1);
					job.setComSeqNo(-1);
				}

				else
				{
					// in this status, it must be noLog

					if (targetlink.loggingSupport() != 0)
					{
						// no initial enq log appeared
						job.setMissingLogs(true);
						throw MgwUtil.GatewayException(null, 416, job.pid);
					}

					for (int i = 0; i < deqLogs.length; i++)
					{
						DeqLogRec log = deqLogs[i];
						deqLogid = log.getLogMsgid();

						logsToCommit = new LogId[1];
						logsToCommitCount = 0;
						numExMsgsToCommit = 0;
						logsToCommit[logsToCommitCount++] = new LogId(log.logseqNo, deqLogid,
								null);

						job.setDeqSeqNo(log.logseqNo - 1);
						job.setComSeqNo(log.logseqNo - 1);

						// commitMessages nulls srchd and the target handle is rolled back above,
						// so every log after the first needs fresh handles.
						if (i != 0)
						{
							setHandles(job.isInbound);

							if (srchd == null || targethd == null)
							{
								if (job.retryCount > 0)
									job.retryCount--; // not counting initialization errors

								throw MgwUtil.GatewayException(null, 421,
										job.pid);
							}
						}

						// Reached only when there is no enq record but deq logs exist, which
						// requires a destination without logging. The listed messages are removed
						// from the source without being forwarded. The target handle is then
						// rolled back because nothing was sent on it.
						avoidDupMsgs(job, log);

						targetlink.rollback(targethd);
						targethd = null;

						commitMessages(job, log.logseqNo, true, true);
					}

					// create an empty enq record to link up
					// with the latest good deqlog
					EnqLogRec enqRec = new EnqLogRec(job.pid, job.guid, job.getComSeqNo(), 0, 0,
							null, LogRec.ENQ_LOG_REC);
					job.setEnqLogRec(enqRec);
					job.setEnqSeqNo(job.getComSeqNo());
				}
			}// end if enqlog==null

			else
			{
				if (deqLogs.length == 0)
				{ // nothing to enq/commit
					job.setEnqLogRec(enqLog);
					job.setDeqSeqNo(enqLog.logseqNo);
					job.setEnqSeqNo(enqLog.logseqNo);
					job.setComSeqNo(enqLog.logseqNo);
				}

				else // has deqLogs

				{
					job.setEnqLogRec(enqLog);
					job.setEnqSeqNo(enqLog.logseqNo);

					for (int i = 0; i < deqLogs.length; i++)
					{
						DeqLogRec log = deqLogs[i];
						deqLogid = log.getLogMsgid();

						job.setDeqSeqNo(log.logseqNo - 1);
						job.setComSeqNo(log.logseqNo - 1);

						if (i != 0)
						{
							setHandles(job.isInbound);

							if (srchd == null || targethd == null)
							{
								if (job.retryCount > 0)
									job.retryCount--; // not counting initialization errors

								throw MgwUtil.GatewayException(null, 421,
										job.pid);
							}
						}

						if (logger.isTRACE_LITE(COMPONENT))
						{
							logger.trace(FACILITY, "recovering job " + job.pid + " deqseq="
									+ log.logseqNo + " enqseq=" + enqLog.logseqNo, MgwLog.TRACE_LITE,
									COMPONENT);
						}

						logsToCommit = new LogId[1];
						logsToCommitCount = 0;
						numExMsgsToCommit = 0;

						// Without destination logging, the in-memory enq record can show a partly
						// sent batch. For example, a deq log of 10 messages with numMsgEnqed 4
						// makes completeSending resend indices 4 to 9.
						if (targetlink.loggingSupport() == 0 && log.logseqNo == enqLog.logseqNo
								&& log.msgCount > enqLog.numMsgEnqed)
						{
							completeSending(job, log, enqLog);
							srclink.rollback(srchd); // release to halt
							// duplicating
							srchd = null;
							targetlink.rollback(targethd);
							targethd = null;

							setHandles(job.isInbound);

							if (srchd == null || targethd == null)
							{
								if (job.retryCount > 0)
									job.retryCount--; // dont count initialization errors

								throw MgwUtil.GatewayException(null, 421,
										job.pid);
							}
						}

						targetlink.rollback(targethd); // release to halt duplicating
						targethd = null;

						// A deq log at or below the enq log's seqno describes a batch that already
						// reached the destination. Its source messages are removed, or moved to
						// the exception queue, and the sequence numbers are advanced.
						if (log.logseqNo <= enqLog.logseqNo)
						{
							moveDupMsgs(job, log, enqLog);

							// For sources that cannot dequeue by msgid, the deq log is not
							// scheduled for removal here. It stays as duplicate data and is
							// released later by findAllRemovableLogs as the duplicates are met
							// during normal dequeue.
							if (!job.srcNotAllowDeqByMsgId()) // leave deqlogs remaining
								logsToCommit[logsToCommitCount++] = new LogId(log.logseqNo, // if
										// any
										deqLogid, null); // for topic-disabled sources
							commitMessages(job, log.logseqNo, true, true);
						}

						else
						{
							// A deq log newer than the enq log describes a batch that never
							// reached the destination and whose source commit never ran. Only its
							// log is removed, and updateSeq is false so the committed seqno does
							// not advance past it.
							logsToCommit[logsToCommitCount++] = new LogId(log.logseqNo, deqLogid,
									null);
							commitMessages(job, log.logseqNo, true, false);
						}

						// make sure the log is no longer used
						deqLogs[i] = null;
					}

					// update the loggingInfo as commited
					job.setDeqSeqNo(enqLog.logseqNo);
					job.setComSeqNo(enqLog.logseqNo);
				}
			}

			// release outstanding operation handles
			returnHandle(srclink, srchd, job);
			returnHandle(targetlink, targethd, job);

			// write remaining stats
			job.writeStatistics();

			synchronized (job.jobMutex)
			{
				// recovery finished. update job status.
				job.jobStatus &= ~8;
				job.jobStatus &= ~0x40;

				if ((job.jobStatus & 0x10) != 0)
				{
					job.jobMutex.notifyAll();
				}
			}

			agent.getPoller().notifyPollWaiting();
		}

		catch (SkipJobException se)
		{
			// Recovery never waits for its turn, so a SkipJobException here is unexpected and
			// treated as fatal.
			throw MgwUtil.FatalException(se, 201, "unexpected SkipJobException");
		}

		catch (GatewayException e)
		{
			logger.log(FACILITY, e.getReason());

			if (e.getCode() != 421)
			{
				logger.logMsgEx(FACILITY, 422, job.pid, e);
			}

			job.writeFailureInfo(e.getReason() + " errorcode = " + e.getCode());

			// restore the unprocessed deq logs to the in-memory structure
			if (srclink.loggingSupport() == 0 && deqLogs != null)
			{
				// Logs not yet processed are set to null as they finish. Only the remaining ones
				// are put back into memory, so a later recovery can retry them.
				for (int i = 0; i < deqLogs.length; i++)
				{
					if (deqLogs[i] != null)
					{
						job.setDeqSeqNo(deqLogs[i].logseqNo - 1);
						job.addDeqLogRec(deqLogs[i]);
					}
				}
			}

			returnHandle(srclink, srchd, job);
			returnHandle(targetlink, targethd, job);

			synchronized (job.jobMutex)
			{
				if ((job.jobStatus & 0x10) != 0)
				{
					job.jobMutex.notifyAll();
				}

				// Failure overwrites the whole status with 64. The stage finally blocks skip their
				// failure flag while the status is exactly 64.
				job.jobStatus = 64;
			}
		} // end of catch

		if (logger.isTRACE_LITE(COMPONENT))
		{
			logger.trace(FACILITY, "leaving recoverJob for job " + job.pid, MgwLog.TRACE_LITE,
					COMPONENT);
		}
	}

	// write an initial enq record to destination
	// side. only applies while starting new sending
	private EnqLogRec writeInitialEnqLogRec(JobData job) throws GatewayException, FatalException
	{
		EnqLogRec rec = new EnqLogRec(job.pid, job.guid, -1, 0, 0, null, LogRec.ENQ_LOG_REC);

		if (targetlink.loggingSupport() != 0)
		{
			MsgProducer logProd = targetlink.getProducer(job.destLogProd, targethd);
			try
			{
				enqLogid = targetlink.send(rec.toLogMessage(), logProd);
			}

			catch (MessageException me)
			{
				throw MgwUtil.FatalException(me, 201, "unexpected MessageException");
			}

			rec.setLogMsgid(enqLogid);
		}
		targetlink.commit(targethd);
		targethd = null;
		job.setEnqLogRec(rec);

		return rec;
	}

	private EnqLogRec collectEnqLogRec(JobData job) throws GatewayException, FatalException
	{
		MsgConsumer logCons = null;
		EnqLogRec enqlog = null;

		if (job.hasTopicAsDestLog())
			logCons = targetlink.getConsumer(job.destLogCons, targethd);

		else
			logCons = targetlink.getConsumer(job.destLogBrow, targethd);

		try
		{
			while (true)
			{
				LogMessage logmsg = (LogMessage) targetlink.receive(logCons);
				LogRec logrec;

				if (logmsg == null)
					break;

				logrec = LogRec.toLogRec(logmsg, targetlink, job.guid, srclink, true);

				if (logrec == null)
					continue;

				// enq log
				if (logrec.logtype == LogRec.ENQ_LOG_REC)
				{
					// Only one live enq record may exist. A second one means an earlier one was
					// never removed or end-marked.
					if (enqlog == null)
					{
						enqlog = (EnqLogRec) logrec; // retrieve one
					}

					else
					{
						// previous record won't be removed.
						job.setMissingLogs(true);
						throw MgwUtil.GatewayException(null, 416, job.pid);
					}
				}

				// enq log end mark
				else if (logrec.logtype == LogRec.ENQ_END_REC)
				{
					// remove all previously found enq logrec
					if (enqlog == null || enqlog.logseqNo != logrec.logseqNo)
					{
						// An end mark (type 5) cancels the live record of the same seqno. A mark
						// without such a record means logs are missing.
						job.setMissingLogs(true);
						throw MgwUtil.GatewayException(null, 416, job.pid);
					}

					else
						enqlog = null;
				}

				else
				{
					throw MgwUtil.GatewayException(null, 201,
							"unexpected destination log record type " + job.pid);
				}
			}
		}

		catch (MessageException me)
		{
			// shall be limited to jms dest
			throw MgwUtil.FatalException(me, 201, "unexpected MessageException");
		}

		// Receiving from a topic log consumes every record, and the commit that follows removes
		// them. The live record is therefore published again so it survives, and the end-log
		// counter restarts at 1.
		if (job.hasTopicAsDestLog() && enqlog != null)
		{
			try
			{
				MsgProducer logProd = targetlink.getProducer(job.destLogProd, targethd);
				MessageID logmid = targetlink.send(enqlog.toLogMessage(), logProd);
				enqlog.setLogMsgid(logmid);
			}

			catch (MessageException me)
			{
				// shall be limited to jms dest
				throw MgwUtil.FatalException(me, 201, "unexpected MessageException");
			}
		}

		job.destTopicLogCount = 1; // reset the end-log counter

		return enqlog;
	}

	private DeqLogRec[] collectDeqLogRecs(JobData job, EnqLogRec en_log) throws GatewayException,
			FatalException
	{
		MsgConsumer logCons = null;
		ArrayList tempdeqlogs = new ArrayList();
		ArrayList tempexqlogs = new ArrayList();
		// temp array are in the same order as they come from QUE

		if (job.hasTopicAsSrcLog())
			logCons = srclink.getConsumer(job.srcLogCons, srchd);

		else
			logCons = srclink.getConsumer(job.srcLogBrow, srchd);

		try
		{
			while (true)
			{
				LogMessage logmsg = (LogMessage) srclink.receive(logCons);
				LogRec logrec;

				if (logmsg == null)
					break;

				logrec = LogRec.toLogRec(logmsg, srclink, job.guid, srclink, false);

				if (logrec == null)
					continue;

				// deq log
				if (logrec.logtype == LogRec.DEQ_LOG_REC)
				{
					tempdeqlogs.add(logrec);
				}

				// exception log
				else if (logrec.logtype == LogRec.EXQ_LOG_REC)
				{
					if (job.srcNotAllowDeqByMsgId())
					{
						tempexqlogs.add(logrec);
					}

					else
					{
						throw MgwUtil.GatewayException(null, 201,
								"unexpected source log record type " + job.pid);
					}
				}

				// deq log end mark
				else if (logrec.logtype == LogRec.DEQ_END_REC)
				{
					// remove the previously found logrec for this seqno

					Object obj = null;
					// A deq end mark (type 4) cancels the deq log of the same seqno. It must
					// already have been seen, so a mark arriving before its log counts as missing
					// logs.
					for (int n = 0; n < tempdeqlogs.size(); n++)
					{
						DeqLogRec trec = (DeqLogRec) tempdeqlogs.get(n);
						if (trec.logseqNo == logrec.logseqNo)
						{
							obj = tempdeqlogs.remove(n); // should be only one
							break;
						}
					}

					if (obj == null)
					{
						job.setMissingLogs(true);
						throw MgwUtil.GatewayException(null, 417, job.pid);
					}

				}

				// exception log end mark
				else if (logrec.logtype == LogRec.EXQ_END_REC)
				{
					if (job.srcNotAllowDeqByMsgId())
					{
						Object obj = null;
						for (int n = 0; n < tempexqlogs.size(); n++)
						{
							DeqLogRec trec = (DeqLogRec) tempexqlogs.get(n);
							if (trec.logseqNo == logrec.logseqNo)
							{
								obj = tempexqlogs.remove(n); // should be only one
								break;
							}
						}

						if (obj == null)
						{
							job.setMissingLogs(true);
							throw MgwUtil.GatewayException(null, 417,
									job.pid);
						}

					}

					else
					{
						throw MgwUtil.GatewayException(null, 201,
								"unexpected source log record type " + job.pid);
					}

				}

				else
				{
					throw MgwUtil.GatewayException(null, 201,
							"unexpected source log record type " + job.pid);
				}

			}
		}

		catch (MessageException me)
		{
			throw MgwUtil.FatalException(me, 201, "unexpected MessageException");
		}

		// for topic source logs, re-send the deq logs with no end mark
		// that were already enqueued, and drop the others

		int logsToKeep = 0;
		DeqLogRec[] ret = new DeqLogRec[tempdeqlogs.size()];

		MsgProducer logProd = srclink.getProducer(job.srcLogProd, srchd);
		long lastEnqedSeq = -1;

		if (en_log != null)
		{
			lastEnqedSeq = en_log.logseqNo;
		}

		for (int i = 0; i < tempdeqlogs.size(); i++)
		{
			DeqLogRec deqTmp = (DeqLogRec) tempdeqlogs.get(i);

			// For topic source logs, every record read here is consumed. Deq logs up to the last
			// enqueued seqno are published again; newer ones are dropped and left to normal
			// processing. With no enq log, lastEnqedSeq is -1 and seqnos start at 0, so every
			// topic deq log is dropped.
			if (job.hasTopicAsSrcLog())
			{
				if (deqTmp.logseqNo <= lastEnqedSeq)
				{
					// those not yet enqueued are left to the main processing loop
					try
					{
						MessageID logmid = srclink.send(deqTmp.toLogMessage(), logProd);
						deqTmp.setLogMsgid(logmid);

						ret[logsToKeep++] = deqTmp; // ret only keeps good ones
					}

					catch (MessageException me)
					{
						throw MgwUtil.FatalException(me, 201,
								"unexpected MessageException");
					}
				}
			}

			else
				ret[logsToKeep++] = deqTmp;
		}

		job.srcTopicLogCount = logsToKeep;

		DeqLogRec[] res = new DeqLogRec[logsToKeep];
		for (int j = 0; j < logsToKeep; j++)
			res[j] = ret[j];

		// rebuild dupData if the source does not allow dequeue by msgid
		//
		if (job.srcNotAllowDeqByMsgId())
		{
			// The start value -2 lies below every seqno, including the -1 of an initial enq log.
			long largestExLogSeqno = -2;

			// if received exQ log recs
			if (tempexqlogs.size() > 0)
			{
				// The last exception log read is taken as the largest seqno, which relies on
				// records arriving in seqno order.
				if (job.exQ == null)
					throw MgwUtil.GatewayException(null, 431, job.pid);

				DeqLogRec lrec = (DeqLogRec) tempexqlogs.get(tempexqlogs.size() - 1); // get last
				largestExLogSeqno = lrec.logseqNo;
			}

			// write the missing exlog for the enqueue log's exception messages
			if (en_log != null && en_log.msgidCount > 0 && en_log.logseqNo > largestExLogSeqno)
			{
				// If the enq log lists exception messages but no exception log covers its seqno,
				// one is written now with every message marked persistent. Those messages then get
				// action 1 below.
				if (job.exQ == null)
					throw MgwUtil.GatewayException(null, 431, job.pid);

				boolean[] persStatus = new boolean[en_log.msgidCount];
				for (int i = 0; i < en_log.msgidCount; i++)
					persStatus[i] = true;

				DeqLogRec exqLog = new DeqLogRec(en_log.logpid, en_log.logguid, en_log.logseqNo,
						en_log.msgidCount, en_log.msgids, persStatus, LogRec.EXQ_LOG_REC);
				try
				{
					MessageID logmid = srclink.send(exqLog.toLogMessage(), logProd);
					exqLog.setLogMsgid(logmid);
				}

				catch (MessageException me)
				{
					// should be limited to jms src
					throw MgwUtil.FatalException(me, 201, "unexpected MessageException");
				}
				tempexqlogs.add(exqLog);
			}

			// now fill up the dups data structure in order
			for (int i = 0; i < logsToKeep; i++)
			{ // sanity not checked
				// Each message of an enqueued batch becomes a duplicate entry. Action 1 applies
				// when the exception log of the same seqno lists it, and action 2 otherwise.
				DeqLogRec lrec = res[i];

				if (lrec.logseqNo <= lastEnqedSeq)
				{
					boolean reqHasExRec = false;
					DeqLogRec erec = null;

					// find the exqlog of same seqno
					for (int j = 0; j < tempexqlogs.size() && !reqHasExRec; j++)
					{
						erec = (DeqLogRec) tempexqlogs.get(j);
						if (lrec.logseqNo == erec.logseqNo)
							reqHasExRec = true;
					}

					// action 1 moves the message to the exception queue, 2 removes it
					for (int k = 0; k < lrec.msgCount; k++)
					{
						if (reqHasExRec)
						{
							boolean foundMatchMsgId = false;
							for (int m = 0; m < erec.msgCount && !foundMatchMsgId; m++)
							{
								if (lrec.msgids[k].equals(erec.msgids[m]))
									foundMatchMsgId = true;
							}

							if (foundMatchMsgId)
								job.dupData.addDupMsg(lrec, k, 1, erec.logmsgid);

							else
								// nevertheless the log exists, the msgid doesn't appear on it.
								job.dupData.addDupMsg(lrec, k, 2, null);
						}

						else
							// no exlog of this seqid
							job.dupData.addDupMsg(lrec, k, 2, null);
					} // end for k
				}
			} // end for i
		}

		return res;
	}

	// pass-through one job after successful scheduling
	private void processJob(JobData job) throws FatalException
	{
		if (logger.isTRACE_LITE(COMPONENT))
		{
			logger.trace(FACILITY, "entering processJob for job " + job.pid, MgwLog.TRACE_LITE,
					COMPONENT);
		}

		try
		{
			try
			{
				setHandles(job.isInbound); // assign op hds based on scheduled job type
			}

			catch (GatewayException gge)
			{
				// deqMessages never ran, so its dequeue-stage bit is cleared here instead.
				unScheduleProcessingJob(job);
				throw gge;
			}

			if (srchd == null || targethd == null)
			{
				// fails to get connection to the JMS server
				if (logger.isTRACE_LITE(COMPONENT))
				{
					logger.trace(FACILITY, "failed to get opHandles for job " + job.pid, MgwLog.TRACE_LITE,
							COMPONENT);
				}

				unScheduleProcessingJob(job);

				// release the outstanding operation handles if any
				returnHandle(srclink, srchd, job);
				returnHandle(targetlink, targethd, job);

				return;
			}

			// assign an array to schedule logs to commit/remove
			if (job.dupData.numDupReqs() == 0)
				logsToCommit = new LogId[1];

			else
				// make room for the remaining duplicate requests
				logsToCommit = new LogId[job.dupData.numDupReqs() + 1];

			// logsToCommit has one slot for this batch's deq log, plus one for each duplicate
			// request findAllRemovableLogs may release during dequeue.
			logsToCommitCount = 0;
			numExMsgsToCommit = 0;

			// The three stages run in order on the same handles. Each stage waits in the scheduler
			// for its seqno's turn, so batches from different workers enqueue and commit in
			// dequeue order.
			long seqno = deqMessages(job);
			enqMessages(job, seqno, false);
			commitMessages(job, seqno, false, true);
			// write statistics
			job.writeStatistics();

			// Topic logs grow with every end mark. Once either count passes 256, the job is marked
			// failed with code 439.
			if (job.srcTopicLogCount > LOG_CLEANING_THREADSHOLD
					|| job.destTopicLogCount > LOG_CLEANING_THREADSHOLD)
			{
				// topic log count passed the cleaning threshold
				job.setFailed(439, null);
			}
		}

		catch (SkipJobException se)
		{
			returnHandle(srclink, srchd, job);
			returnHandle(targetlink, targethd, job);
			if (logger.isTRACE_LITE(COMPONENT))
			{
				logger.trace(FACILITY, "caught SkipJobException.", MgwLog.TRACE_LITE, COMPONENT);
			}
		}

		catch (GatewayException ex)
		{
			returnHandle(srclink, srchd, job);
			returnHandle(targetlink, targethd, job);
			job.setFailed(ex.getCode(), ex.getReason());
			logger.logMsgEx(FACILITY, 410, job.pid, ex);
			job.writeFailureInfo(ex.getReason());
		}

		finally
		{
			synchronized (job.jobMutex)
			{
				job.numWorkers--;
				job.jobMutex.notifyAll();
			}

			scheduler.notifyDeqWaiting();

			if (logger.isTRACE_LITE(COMPONENT))
			{
				logger.trace(FACILITY, "leaving processJob for job " + job.pid, MgwLog.TRACE_LITE,
						COMPONENT);
			}
		}
	}

	private void unScheduleProcessingJob(JobData job)
	{
		synchronized (job.jobMutex)
		{
			job.jobStatus &= ~1;
			if ((job.jobStatus & 0x10) != 0)
			{
				job.jobMutex.notifyAll();
			}
		}
	}

	private void returnHandle(MsgLink link, OPHandle hd, JobData job) throws FatalException
	{
		try
		{
			// Rolls back only outstanding work, since callers null a handle once committed.
			// Failures are logged as 428 and never thrown.
			if (link != null && hd != null)
				link.rollback(hd);
		}

		catch (GatewayException ex)
		{
			String errid = (job == null) ? " " : job.pid;
			logger.logMsgEx(FACILITY, 428, errid, ex);
		}
	}

	// set the op handles to JMS sides
	private void setHandles(boolean inbound) throws GatewayException
	{
		// Inbound jobs take the target handle first. If the second call throws, the first handle
		// stays in its field for the caller's returnHandle. Either handle may be null, and callers
		// check.
		if (inbound)
		{
			targethd = targetlink.startOperation();
			srchd = srclink.startOperation();

		}

		else
		{
			srchd = srclink.startOperation();
			targethd = targetlink.startOperation();
		}

		return;
	}

	// write the deqlog at source side over a separate logging operation
	private MessageID writeDeqLog(MsgLink loglink, Message logrec, JobData job)
			throws GatewayException, FatalException
	{
		MessageID retMsgid = null;

		// Log operations on one link are serialized, and each commits independently of the job's
		// source handle.
		synchronized (loglink)
		{
			OPHandle loghd = null;
			loghd = loglink.startLogOperation();

			if (loghd == null)
			{
				// Cannot obtain connection to JMS server.
				throw MgwUtil.GatewayException(null, 201,
						"failed to get a logging connection from "
								+ loglink.getLinkParamsNFactory().getName());
			}

			try
			{
				MsgProducer lProd = loglink.getProducer(job.srcLogProd, loghd);
				try
				{
					retMsgid = loglink.send(logrec, lProd);
				}

				catch (MessageException me)
				{
					throw MgwUtil.FatalException(me, 201,
							"unexpected MessageException");
				}

				loglink.commit(loghd);
			}

			catch (GatewayException ge)
			{
				// On failure the log operation is rolled back and the topic log counter is not
				// incremented.
				loglink.rollback(loghd);
				throw ge;
			}

			if (job.hasTopicAsSrcLog())
				job.srcTopicLogCount++;

			return retMsgid;
		}
	}

	public void forceStop()
	{
		// no rush force stopping
	}

	private void findAllRemovableLogs(JobData job, DupMsg currElem)
	{
		long lastSeqno;

		// The bound sets how far duplicate requests are released. Null releases all that remain. A
		// last element releases up to its own seqno. Otherwise the bound stops one below, because
		// that request still has duplicates to come; for example, seqno 12 not last releases
		// requests 11 and below.
		if (currElem == null)
			// if null is passed, and ...
			lastSeqno = Long.MAX_VALUE; // iterate remained dupmsgs

		else if (currElem.m_isLast)
			// will be removed anyway
			lastSeqno = currElem.m_seqno;

		else
			// need keep track of this seqno
			lastSeqno = (currElem.m_seqno - 1);

		// The released logs go into logsToCommit, whose size processJob sets to the remaining
		// duplicate requests plus one.
		LogId lids[] = job.dupData.removeDupMsgsNReqs(lastSeqno);

		for (int i = 0; i < lids.length; i++)
		{
			logsToCommit[logsToCommitCount++] = lids[i];
		}

		return;
	}

	private void completeSending(JobData job, DeqLogRec deRec, EnqLogRec enRec)
			throws GatewayException, FatalException
	{

		if (logger.isTRACE_LITE(COMPONENT))
		{
			logger.trace(FACILITY, "entering completeSending for job " + job.pid, MgwLog.TRACE_LITE,
					COMPONENT);
		}

		MsgConsumer msgCons = srclink.getConsumer(job.guid, srchd);
		MsgProducer msgProd = targetlink.getProducer(job.guid, targethd);

		// Sending resumes at the first message not yet processed by the enq record.
		int startingIdx = enRec.numMsgEnqed;

		for (int i = startingIdx; i < deRec.msgCount; i++)
		{
			try
			{
				Message msgToSend;
				msgToSend = srclink.receive(msgCons, deRec.msgids[i]);
				if (msgToSend != null)
				{
					targetlink.send(msgToSend, msgProd);
					job.incTotalNumMsgs(1);
				}

				else if (deRec.isPers[i])
				{
					// persistent message is missing although the deqlog exists
					if (!job.toIgnoreMissingMsgs(deRec.logseqNo))
					{
						// Inconsistency found but not allowed to ignore missing messages.
						job.setMissingMsgReq(deRec.logseqNo);
						throw MgwUtil.GatewayException(null, 415,
								job.pid);
					}

					logger.logMsg(FACILITY, 49,
							deRec.msgids[i].getIDAsString(), job.pid);
				}

				// The updated enq record is stored after every message, so a later failure resumes
				// after it.
				enRec.incProcessedCount();
				job.setEnqLogRec(enRec); // move it along
			}

			catch (MessageException msge)
			{
				if (job.exQ == null)
				{ // exception queue not specified.
					throw new GatewayException(msge.getCode(), msge.getReason(), msge);
				}

				if (msge.msgid == null)
				{ // MessageID not set for MessageException.
					throw MgwUtil.GatewayException(msge, 201,
							"MessageException with null msgid.");
				}

				enRec.incProcessedCount();
				enRec.incExMsgsCount(msge.msgid);
				job.setEnqLogRec(enRec); // move it along
			}
		}

		if (logger.isTRACE_LITE(COMPONENT))
		{
			logger.trace(FACILITY, "leaving completeSending for job " + job.pid, MgwLog.TRACE_LITE,
					COMPONENT);
		}
	}

	private DeqLogRec[] getDeqLogRecsForClean(JobData job) throws GatewayException, FatalException
	{
		MsgConsumer logCons = null;
		ArrayList tempdeqlogs = new ArrayList();
		// Logs are read through the browser, so they stay in place until removed one by one
		// through srcLogCons.
		logCons = srclink.getConsumer(job.srcLogBrow, srchd);

		try
		{
			while (true)
			{
				LogMessage logmsg = (LogMessage) srclink.receive(logCons);
				LogRec logrec;

				if (logmsg == null)
					break;

				logrec = LogRec.toLogRec(logmsg, srclink, job.guid, srclink, false);

				if (logrec == null)
					continue;

				tempdeqlogs.add(logrec);
			}
		}

		catch (MessageException me)
		{
			throw MgwUtil.FatalException(me, 201, "unexpected MessageException");
		}

		DeqLogRec[] ret = new DeqLogRec[tempdeqlogs.size()];

		for (int i = 0; i < tempdeqlogs.size(); i++)
			ret[i] = (DeqLogRec) tempdeqlogs.get(i);

		return ret;
	}

	private EnqLogRec[] getEnqLogRecsForClean(JobData job) throws GatewayException, FatalException
	{
		MsgConsumer logCons = null;
		ArrayList tempenqlogs = new ArrayList();
		logCons = targetlink.getConsumer(job.destLogBrow, targethd);

		try
		{
			while (true)
			{
				LogMessage logmsg = (LogMessage) targetlink.receive(logCons);
				LogRec logrec;

				if (logmsg == null)
					break;

				logrec = LogRec.toLogRec(logmsg, targetlink, job.guid, srclink, true);

				if (logrec == null)
					continue;

				tempenqlogs.add(logrec);
			}
		}

		catch (MessageException me)
		{
			throw MgwUtil.FatalException(me, 201, "unexpected MessageException");
		}

		EnqLogRec[] ret = new EnqLogRec[tempenqlogs.size()];

		for (int i = 0; i < tempenqlogs.size(); i++)
			ret[i] = (EnqLogRec) tempenqlogs.get(i);

		return ret;
	}

	// dump all log records for job to the log
	// do not clean the logs
	private void dumpJobLogRecs(JobData job) throws FatalException
	{
		try
		{
			MsgConsumer logCons = null;
			LogMessage logmsg = null;
			LogRec logrec = null;

			logger.log(FACILITY, "Dumping sending log records for " + job.pid);

			if (srclink.loggingSupport() != 0)
			{
				srchd = srclink.startOperation();

				if (srchd == null)
				{
					throw MgwUtil.GatewayException(null, 200,
							"failed to get source side connection for dumping logs of " + job.pid);
				}

				if (job.hasTopicAsSrcLog())
					logCons = srclink.getConsumer(job.srcLogCons, srchd);

				else
					logCons = srclink.getConsumer(job.srcLogBrow, srchd);

				while (true)
				{
					try
					{
						logmsg = (LogMessage) srclink.receive(logCons);
					}

					catch (MessageException me)
					{
						throw MgwUtil.GatewayException(me, 201,
								"unexpected MessageException");
					}

					if (logmsg == null)
						break;

					logrec = LogRec.toLogRec(logmsg, srclink, job.guid, srclink, false);

					if (logrec == null)
						continue;

					logger.log(FACILITY, logrec.toString());
				}

				// The rollback leaves every record in place, including those received from a topic
				// log consumer.
				srclink.rollback(srchd);
				srchd = null;
			}

			else
			{
				long smallestSeqno = job.getComSeqNo() + 1;

				for (int i = 0; i < job.getNumLogs(); i++)
				{
					logrec = job.getDeqLogRec(smallestSeqno + i);

					if (logrec == null)
					{
						throw MgwUtil.GatewayException(null, 201,
								"inconsistent in-memory logs");
					}

					logger.log(FACILITY, logrec.toString());
				}
			}

			logger.log(FACILITY, "Dumping receiving log records for job " + job.pid);

			if (targetlink.loggingSupport() != 0)
			{
				targethd = targetlink.startOperation();
				if (targethd == null)
				{
					throw MgwUtil.GatewayException(
							null,
							200,
							"failed to get destination side connection for dumping logs of "
									+ job.pid);
				}

				if (job.hasTopicAsDestLog())
					logCons = targetlink.getConsumer(job.destLogCons, targethd);

				else
					logCons = targetlink.getConsumer(job.destLogBrow, targethd);

				while (true)
				{
					try
					{
						logmsg = (LogMessage) targetlink.receive(logCons);
					}

					catch (MessageException me)
					{
						throw MgwUtil.FatalException(me, 201,
								"unexpected MessageException");
					}

					if (logmsg == null)
						break;

					logrec = LogRec.toLogRec(logmsg, targetlink, job.guid, srclink, true);

					if (logrec == null)
						continue;

					logger.log(FACILITY, logrec.toString());
				}
				targetlink.rollback(targethd);
				targethd = null;
			}

			else
			{
				if (job.enqLogRec != null)
					logger.log(FACILITY, job.enqLogRec.toString());
			}
		}

		catch (GatewayException ge)
		{
			logger.logMsgEx(FACILITY, 200, job.pid, ge);
		}

		// take care of op handles
		finally
		{
			returnHandle(srclink, srchd, job);
			returnHandle(targetlink, targethd, job);
			srchd = null;
			targethd = null;
		}
	}

	private void cleanJobLogRecs(JobData job) throws GatewayException, FatalException
	{
		try
		{
			// clean all logs
			if (targetlink.loggingSupport() != 0)
			{
				// clean dest side
				if (job.hasTopicAsDestLog())
				{
					// Topic logs are cleaned by unsubscribing. Queue logs are removed record by
					// record, and any record that cannot be removed aborts the clean, whereas
					// cleanJob only logs it. resetLoggingInfo runs only if both sides succeed.
					if (!job.unsubDestLog())
						throw MgwUtil.GatewayException(null, 441, job.pid);
				}

				else
				{
					targethd = targetlink.startOperation();
					if (targethd == null)
					{
						throw MgwUtil.GatewayException(
								null,
								201,
								"failed to get destination side connections for cleaning logs of "
										+ job.pid);
					}

					EnqLogRec[] elogs = getEnqLogRecsForClean(job);
					for (int i = 0; i < elogs.length; i++)
					{
						EnqLogRec log = elogs[i];
						boolean ret = targetlink.removeMsg(targethd, job.destLogCons, log
								.getLogMsgid());

						if (!ret)
						{
							throw MgwUtil.GatewayException(null, 201,
									"an enqlog being removed gets lost. " + job.pid);
						}
					}
					targetlink.commit(targethd);
					targethd = null;
				}
			}

			if (srclink.loggingSupport() != 0)
			{
				// clean source side log
				if (job.hasTopicAsSrcLog())
				{
					if (!job.unsubSrcLog())
						throw MgwUtil.GatewayException(null, 441, job.pid);
				}

				else
				{
					srchd = srclink.startOperation();
					if (srchd == null)
					{
						throw MgwUtil.GatewayException(
								null,
								201,
								"failed to get source side connections for cleaning logs of "
										+ job.pid);
					}

					DeqLogRec[] dlogs = getDeqLogRecsForClean(job);

					for (int i = 0; i < dlogs.length; i++)
					{
						DeqLogRec log = dlogs[i];
						boolean ret = srclink.removeMsg(srchd, job.srcLogCons, log.getLogMsgid());
						if (!ret)
						{
							throw MgwUtil.GatewayException(null, 201,
									"an deqlog being removed gets lost. " + job.pid);
						}
					}
					srclink.commit(srchd);
					srchd = null;
				}
			} // end source cleaning

			// reset logging info
			job.resetLoggingInfo();

		}

		finally
		{
			// take care of op handles
			returnHandle(srclink, srchd, job);
			returnHandle(targetlink, targethd, job);
			srchd = null;
			targethd = null;
		}
	}

	// create an alternative durable subscription for the job
	private void createDurableSub(JobData job) throws FatalException
	{
		if (logger.isTRACE_LITE(COMPONENT))
		{
			logger.trace(FACILITY, "entering createDurableSub for job " + job.pid, MgwLog.TRACE_LITE,
					COMPONENT);
		}

		job.createAlterNativeSub();

		// update status
		synchronized (job.jobMutex)
		{
			// Clears the status bit, notifies anyone waiting on the job, then wakes dequeue
			// waiters so the job can be scheduled again.
			job.jobStatus &= ~8;
			job.jobMutex.notifyAll();
		}

		scheduler.notifyDeqWaiting();

		if (logger.isTRACE_LITE(COMPONENT))
		{
			logger.trace(FACILITY, "leaving createDurableSub for job " + job.pid, MgwLog.TRACE_LITE,
					COMPONENT);
		}
	}
}
