package oracle.mgw.engine;

import java.util.Enumeration;
import java.util.Hashtable;

import oracle.mgw.common.Event;
import oracle.mgw.common.EventHandler;
import oracle.mgw.common.FatalException;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgLink;
import oracle.mgw.common.MsgLinkParamsNFactory;
import oracle.mgw.drivers.aq.AQLinkMgr;

/**
 * The Link Manager owns the messaging system links of the agent: the foreign links, kept by name
 * and by GUID, and the AQ link manager that holds the links to the agent's own database.
 */
public class MsgLinkMgr implements EventHandler
{
    private Hashtable linksByName; // MsgLink keyed by link name
    private Hashtable linksByGuid; // MsgLink keyed by link GUID
    private AQLinkMgr aqLinkMgr;
    private MgwLog logger;

    private static final String FACILITY = "Engine";

    public MsgLinkMgr()
    {
        linksByName = new Hashtable();
        linksByGuid = new Hashtable();
        aqLinkMgr = null;
        logger = MgwLog.getMgwLogger();
    }

    /**
     * Creates a foreign link from its parameters and adds it. A name or GUID already in use is
     * fatal.
     */
    public synchronized void addLink(MsgLinkParamsNFactory lp, int maxThreads)
        throws FatalException
    {
        String name = lp.getName();
        String guid = lp.getGuid();
        if (linksByName.containsKey(name) || linksByGuid.containsKey(guid))
        {
            throw MgwUtil.FatalException(null, 443, name, guid);
        }

        // the factory logs the link description
        MsgLink link = lp.createMsgLink(maxThreads);
        linksByName.put(name, link);
        linksByGuid.put(guid, link);
        logger.logMsg(FACILITY, 4, name);
    }

    public synchronized void setAQLinkMgr(AQLinkMgr aqLinkMgr)
    {
        this.aqLinkMgr = aqLinkMgr;
    }

    public synchronized AQLinkMgr getAQLinkMgr()
    {
        return aqLinkMgr;
    }

    /**
     * Returns the foreign link or the AQ link of that name, or null when there is none.
     */
    public synchronized MsgLink getLinkByName(String name) throws FatalException
    {
        MsgLink link = (MsgLink) linksByName.get(name);
        if ((link == null) && (aqLinkMgr != null))
        {
            link = aqLinkMgr.getLinkByName(name);
        }
        return link;
    }

    /**
     * Applies altered parameters to the foreign link with the same GUID.
     */
    public synchronized void alterLink(MsgLinkParamsNFactory lp)
    {
        MsgLink link = (MsgLink) linksByGuid.get(lp.getGuid());
        if (link != null)
        {
            link.alterLinkParams(lp);
            logger.logMsg(FACILITY, 6, lp.getName());
        }
    }

    /**
     * Removes and closes the foreign link with this GUID.
     */
    public synchronized void delLink(String guid)
    {
        MsgLink link = (MsgLink) linksByGuid.remove(guid);
        if (link != null)
        {
            String name = link.getLinkParamsNFactory().getName();
            linksByName.remove(name);
            link.close();
            logger.logMsg(FACILITY, 5, name);
        }
    }

    /**
     * Hands the event to every foreign link and to the AQ link manager; the periodic event drives
     * the links' idle checks.
     */
    public void handleEvent(Event event)
    {
        MsgLink[] links;
        AQLinkMgr aqMgr;
        synchronized (this)
        {
            links = new MsgLink[linksByGuid.size()];
            int i = 0;
            Enumeration allLinks = linksByGuid.elements();
            while (allLinks.hasMoreElements())
            {
                links[i++] = (MsgLink) allLinks.nextElement();
            }
            aqMgr = aqLinkMgr;
        }

        for (int i = 0; i < links.length; i++)
        {
            links[i].handleEvent(event);
        }
        if (aqMgr != null)
        {
            aqMgr.handleEvent(event);
        }
    }

    /**
     * Closes the foreign links, then the AQ links.
     */
    public synchronized void shutdown()
    {
        Enumeration allLinks = linksByGuid.elements();
        while (allLinks.hasMoreElements())
        {
            ((MsgLink) allLinks.nextElement()).close();
        }
        linksByName.clear();
        linksByGuid.clear();

        if (aqLinkMgr != null)
        {
            aqLinkMgr.closeLinks();
        }
    }
}
