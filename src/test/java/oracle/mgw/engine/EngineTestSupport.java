package oracle.mgw.engine;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import oracle.mgw.admin.AdminMgr;
import oracle.mgw.admin.MgwAdminException;
import oracle.mgw.common.DestData;
import oracle.mgw.common.DestParams;
import oracle.mgw.common.LogIdSet;
import oracle.mgw.common.MessageID;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.MsgLink;
import oracle.mgw.common.MsgLinkParamsNFactory;
import oracle.mgw.common.SubParams;

/**
 * Test doubles for the engine tests: an agent that hands out a job manager, a scheduler, a
 * destination manager and an admin manager made here; links that record the calls made on them;
 * message ids compared by their bytes.
 */
class EngineTestSupport
{
    static void createLogger() throws Exception
    {
        if (MgwLog.getMgwLogger() == null)
        {
            File log = File.createTempFile("mgw-engine-test", ".log");
            log.deleteOnExit();
            MgwLog.createLogger(log.getPath(), 0, 0, null);
        }
    }

    static SubParams sub(String id, boolean inbound)
    {
        return new SubParams("GUID_" + id, id, inbound ? "FQ@LINK" : "SCOTT.Q", inbound ? "SCOTT.Q" : "FQ@LINK",
                             null, null, inbound, null, true, false, null);
    }

    static JobData onlyJob(JobMgr jobMgr)
    {
        Enumeration jobs = jobMgr.getJobs();
        return (JobData) jobs.nextElement();
    }

    /** Agent whose managers are set by the test. */
    static class TestAgent extends Agent
    {
        JobMgr jobMgr;
        Scheduler scheduler;
        DestMgr destMgr;
        TestAdminMgr adminMgr;

        TestAgent()
        {
            super("db", "user", "pw", 2, 0, null, 64);
        }

        /** Agent with a job manager and a scheduler (no memory floor) over the given destinations. */
        static TestAgent create(DestMgr destMgr) throws Exception
        {
            TestAgent agent = new TestAgent();
            agent.destMgr = destMgr;
            agent.adminMgr = TestAdminMgr.create();
            agent.jobMgr = new JobMgr(agent);
            agent.scheduler = new Scheduler(agent, 0);
            return agent;
        }

        public JobMgr getJobMgr() { return jobMgr; }
        public Scheduler getScheduler() { return scheduler; }
        public DestMgr getDestMgr() { return destMgr; }
        public AdminMgr getAdminMgr() { return adminMgr; }
    }

    /** Admin manager without a database: records the subscribers removed. */
    static class TestAdminMgr extends AdminMgr
    {
        List removed;

        private TestAdminMgr() throws MgwAdminException
        {
            super(null, null); // never run, see create()
        }

        // The real constructor connects to the repository, so the instance is made without it.
        static TestAdminMgr create() throws Exception
        {
            Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            f.setAccessible(true);
            Object unsafe = f.get(null);
            Method alloc = unsafe.getClass().getMethod("allocateInstance", Class.class);
            TestAdminMgr mgr = (TestAdminMgr) alloc.invoke(unsafe, TestAdminMgr.class);
            mgr.removed = new ArrayList();
            return mgr;
        }

        public void removeSubscriber(String guid) { removed.add(guid); }
        public void setSubInfo(String guid, int numErrs, String errMsg) { }
        public void setSubStatistic(String guid, int numMsgs, int numExceptionMsgs) { }
    }

    /** Destination manager over one foreign link and one AQ link, without registries. */
    static class TestDestMgr extends DestMgr
    {
        MsgLink foreignLink;
        MsgLink aqLink;
        boolean topics;

        TestDestMgr(MsgLink foreignLink, MsgLink aqLink, boolean topics)
        {
            super(null, null);
            this.foreignLink = foreignLink;
            this.aqLink = aqLink;
            this.topics = topics;
        }

        public MsgLink getForeignDestLink(String name) { return foreignLink; }
        public MsgLink getAqLink() { return aqLink; }
        public MsgLink getAqJmsLink() { return aqLink; }

        public DestData getForeignDest(String name)
        {
            return new DestData(new DestParams(null, name, "LINK", name, null, null), foreignLink, true, topics);
        }

        public DestData getAQDest(String name, boolean isJmsDest)
        {
            return new DestData(new DestParams(null, name, null, name, null, null), aqLink, true, topics);
        }

        public void ungetAQDest(String name, boolean isJmsDest) { }
    }

    /**
     * A link that records the names of the methods called on it. loggingSupport answers
     * logging, makeMessageID builds a TestMsgId, registerLogSet a LogIdSet, and other methods
     * return null, 0 or false.
     */
    static MsgLink link(final String name, final int logging, final List calls)
    {
        final MsgLinkParamsNFactory params =
            new MsgLinkParamsNFactory("G_" + name, name, null, null, 1, null, null)
            {
                public MsgLink createMsgLink(int maxThreads) { return null; }
                public String msgLinkDescription(boolean alter) { return name; }
            };
        InvocationHandler h = new InvocationHandler()
        {
            public Object invoke(Object proxy, Method m, Object[] args)
            {
                String n = m.getName();
                calls.add(args != null && args.length == 1 && args[0] instanceof String ? n + " " + args[0] : n);
                if (n.equals("loggingSupport")) return new Integer(logging);
                if (n.equals("makeMessageID")) return new TestMsgId((byte[]) args[0]);
                if (n.equals("getLinkParamsNFactory")) return params;
                if (n.equals("registerLogSet"))
                    return new LogIdSet(name + args[0], "prod" + args[0], "cons" + args[0], "brow" + args[0]);
                if (n.equals("hashCode")) return new Integer(System.identityHashCode(proxy));
                if (n.equals("equals")) return Boolean.valueOf(proxy == args[0]);
                if (m.getReturnType() == Boolean.TYPE) return Boolean.FALSE;
                if (m.getReturnType() == Integer.TYPE) return new Integer(0);
                return null;
            }
        };
        return (MsgLink) Proxy.newProxyInstance(MsgLink.class.getClassLoader(), new Class[] { MsgLink.class }, h);
    }

    static class TestMsgId implements MessageID
    {
        byte[] id;

        TestMsgId(byte[] id) { this.id = id; }
        TestMsgId(String id) { this.id = id.getBytes(); }

        public byte[] getIDAsBytes() { return id; }
        public String getIDAsString() { return new String(id); }
        public boolean equals(Object o) { return (o instanceof TestMsgId) && Arrays.equals(id, ((TestMsgId) o).id); }
        public int hashCode() { return Arrays.hashCode(id); }
    }
}
