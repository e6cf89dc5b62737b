package oracle.mgw.engine;

import java.util.Hashtable;

import oracle.mgw.admin.AdminMgr;
import oracle.mgw.common.DestData;
import oracle.mgw.common.DestParams;
import oracle.mgw.common.Event;
import oracle.mgw.common.EventHandler;
import oracle.mgw.common.FatalException;
import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgLink;
import oracle.mgw.drivers.aq.AQLinkMgr;

/**
 * 
 * The Destination Manager maintains destinations for foreign messages and 
 * AQ queues. Destinations are registered (and unregistered) by client code.
 * A single, reference counted, reference to an AQ queue destination 
 * is maintained.
 * 
 */

public class DestMgr implements EventHandler
{

    // HashTable Keyed by Destination ID(name) with value ForeignDestInfo objects
    private Hashtable dest_foreign;
    // Hashtable of foreign destination names keyed by GUID
    private Hashtable dest_foreignByGuid;
    // This is a Hashtable of AQDestInfo objects keyed by AQ queue name
    private Hashtable dest_aq;
    private AdminMgr adminMgr;
    private AQLinkMgr aqLinkMgr;
    private MsgLink aqLink, aqJmsLink;
    private Object sync_foreign;
    private Object sync_aq;
    private MgwLog logger;

    private final static String FACILITY = "Engine";

    /**
     * Foreign entries are guarded by sync_foreign and AQ entries by sync_aq, so foreign and AQ
     * lookups never wait on each other's lock.
     */
    public DestMgr(AdminMgr adminMgr, AQLinkMgr aqLinkMgr)
    {
        this.aqLinkMgr = aqLinkMgr;
        this.adminMgr = adminMgr;
        dest_foreign = new Hashtable();
        dest_foreignByGuid = new Hashtable();
        dest_aq = new Hashtable();
        sync_foreign = new Object();
        sync_aq = new Object();
        logger = MgwLog.getMgwLogger();
    }

    // Foreign destination methods
    public DestData getForeignDest(String name) throws FatalException
    {
        synchronized (sync_foreign)
        {
            // A missing entry means addForeignDest was never called for this name, and that is
            // treated as fatal rather than returned as null.
            ForeignDestInfo fqinfo = (ForeignDestInfo) dest_foreign.get(name);
            if (fqinfo == null)
            {
                // should not happen
                throw MgwUtil.FatalException(null, 
                                             424, name);
            }
            // Registration is retried on each lookup until it succeeds. A failure is only logged,
            // so the caller gets null back and must handle it.
            if (fqinfo.ddata == null)
            {
                // The request to register the destination was not successful
                // may be because the native destination was not available
                try
                {
                    fqinfo.ddata = 
                        fqinfo.dlink.registerDestination(fqinfo.dparams);
                }
                catch (GatewayException ge)
                {
                    logger.logMsgEx(FACILITY, 434, 
                                    name, fqinfo.dparams.getNativeName(), ge);
                }
            }
            return fqinfo.ddata;
        }
    }  // getForeignDest

    /** Create Destination Entry in MGW Domain
     * 
     * Create in the destination table an entry for a destination.
     *  
     * No native destination is associated with a destination until getForeignDest() is called.
     * @param lm - Link Manager
     * @param dp - Destination Parameters
     * @throws FatalException
     */
    public void addForeignDest(MsgLinkMgr lm, DestParams dp)
        throws FatalException
    {
        MsgLink dlink = lm.getLinkByName(dp.getLinkName());
        if (dlink == null)
        { 
            // the link doesn't exist in memory, error
            throw MgwUtil.FatalException(null,  423,
                                         dp.getLinkName());
        }
        synchronized (sync_foreign)
        {
            ForeignDestInfo fqinfo = 
                new ForeignDestInfo(dp, dlink, null);
            // Table key is destID@linkName, e.g. "Q1@LINK_A". getForeignDest and
            // getForeignDestLink must be given a name in this same form.
            String destName = dp.getDestID() + "@" + dp.getLinkName();
            // Each destination name and each GUID may be used only once, and reusing either is
            // fatal; the entries already there stay. dest_foreignByGuid maps a GUID to the name
            // key above.
            if (dest_foreign.containsKey(destName) || dest_foreignByGuid.containsKey(dp.getGuid()))
            {
                // GUID or destination name is already used.
                throw MgwUtil.FatalException(null, 
                                             444,
                                             destName, dp.getGuid());
            }
            dest_foreign.put(destName, fqinfo);
            dest_foreignByGuid.put(dp.getGuid(), destName);
        }
    }  // addForeignDest

    /** Remove Destination Entry in MGW Domain
     * 
     * Unregister (if necessary) and then remove an entry from the destination table
     * 
     * @param guid - globally unique entity ID
     * @return - Foreign Destination ID
     * @throws FatalException
     */
    public String removeForeignDest(String guid)
        throws FatalException
    {
        String destName = null;
        synchronized (sync_foreign)
        {
            // Lookup goes through the GUID. An unknown GUID returns null and leaves the name table
            // untouched.
            destName = (String) dest_foreignByGuid.remove(guid);
            if (destName != null)
            {
                ForeignDestInfo fqinfo = 
                    (ForeignDestInfo) dest_foreign.remove(destName);
                if (fqinfo == null)
                {
                    // should not happen
                    throw MgwUtil.FatalException(null, 
                                                 201, 
                                                 "unexpected null in DestMgr for " +
                                                 destName);
                }
                if (fqinfo.ddata != null)
                {
                    // if the destination were not registerd with the link
                    // DestData will be null and nothing should be unregistered
                    // with the MsgLink 
                    // Otherwise, unregister the destination with the MsgLink
                    fqinfo.dlink.unregisterDestination(fqinfo.ddata);
                }
            }
        }
        return destName;
    }  // removeForeignDest

    public MsgLink getForeignDestLink(String name) throws FatalException
    {
        synchronized (sync_foreign)
        {
            ForeignDestInfo fqinfo = (ForeignDestInfo) dest_foreign.get(name);
            if (fqinfo == null)
            {
                // should not happen
                throw MgwUtil.FatalException(null, 
                                             424, name);
            }
            return fqinfo.dlink;
        }
    }

    // AQ queue methods
    public MsgLink getAqLink()
    {
        // Fetched from the AQ link manager on first use and reused afterwards. getAqJmsLink works
        // the same way for the JMS link.
        if (null == this.aqLink)
        {
            this.aqLink = this.aqLinkMgr.getNativeLink();
        }
        return this.aqLink;
    }
    
    public MsgLink getAqJmsLink()
    {
        if (null == this.aqJmsLink)
        {
            this.aqJmsLink = this.aqLinkMgr.getJmsLink();
        }
        return this.aqJmsLink;
    }    
    
    // getAQDest will return a DestData for the queue name passed in,
    // registering the queue if needed.
    // This method maintains a reference count - the reference count is 
    // incremented on a successful return
    public DestData getAQDest(String name, boolean isJmsDest)
    {
        synchronized (sync_aq)
        {
            // There is one AQDestInfo per queue name, shared by all callers of that queue.
            AQDestInfo aqInfo = (AQDestInfo) dest_aq.get(name);
            if (aqInfo == null)
            {
                // the aq queue destination name is not present
                // this would be the first use of this queue
                // create it and add it to the destination table
                aqInfo = new AQDestInfo(name, null, 0);
                // The entry stays in the table even if the registration below fails, with refCount
                // 0 and no data. A later call retries the registration.
                dest_aq.put(name, aqInfo);
            }
            if (aqInfo.aqdata == null)
            {
                // the aq queue hasn't been registered
                // register it
                try
                {
                    // The AQ queue name serves as both the destination ID and the native name.
                    DestParams params = 
                        new DestParams(null, name, null, name, null, null);
                    if (isJmsDest)
                    {
                        aqInfo.aqdata = 
                            getAqJmsLink().registerDestination(params);
                    }
                    else
                    {
                        aqInfo.aqdata = 
                            getAqLink().registerDestination(params);
                    }
                }
                catch (GatewayException ge)
                {
                    logger.logMsgEx(FACILITY, 434, 
                                    name, name, ge);
                }
            }
            // only on successful return, increment the reference count
            if (aqInfo.aqdata != null)
            {
                // Example: three successful calls leave refCount at 3. The third matching
                // ungetAQDest brings it to 0 and unregisters the queue.
                aqInfo.refCount++;
            }
            return aqInfo.aqdata;
        }
    }

    // ungetAQDest is called when the reference to the destination is no 
    // longer needed
    // This will decrement the reference count 
    // If the reference count goes to zero, the queue is not in use any further 
    // the queue is unregistered
    public void ungetAQDest(String name, boolean isJmsDest) throws FatalException
    {
        synchronized (sync_aq)
        {

            AQDestInfo aqInfo = (AQDestInfo) dest_aq.get(name);
            if (aqInfo == null)
            {
                throw MgwUtil.FatalException(null, 
                                             201,
                                             "Missing AQ queue entry.");
            }
            // Every successful getAQDest must be matched by one call here with the same isJmsDest
            // value, because that flag picks the link the queue is unregistered from.
            aqInfo.refCount--;
            if (aqInfo.refCount <= 0)
            {
                // ref count is zero - unregister the queue 
                if (isJmsDest)
                {
                    getAqJmsLink().unregisterDestination(aqInfo.aqdata);
                }
                else
                {
                    getAqLink().unregisterDestination(aqInfo.aqdata);
                }
                // Clearing and removing the entry makes the next getAQDest create a fresh entry
                // and register the queue again.
                aqInfo.aqdata = null;
                dest_aq.remove(name);
            }
        }
    }

    public void handleEvent(Event event)
    {
    }

    // classes
    class ForeignDestInfo
    {
        ForeignDestInfo(DestParams dp, MsgLink dlk, DestData dd)
        {
            dparams = dp;
            dlink = dlk;
            ddata = dd;
        }

        DestParams dparams;
        MsgLink dlink;
        DestData ddata;
    }

    /**
     * A null aqdata means the queue is not registered. refCount is the number of getAQDest calls
     * that returned data and have no matching ungetAQDest yet.
     */
    class AQDestInfo
    {
        AQDestInfo(String name, DestData q, int ref)
        {
            aqname = name;
            aqdata = q;
            refCount = ref;
        }

        String aqname;
        DestData aqdata;
        int refCount;
    }

}
