/*
 * Exposes the daemon as a CORBA servant. init keeps the process manager and info store agent,
 * activates the root POA and registers itself there. It then stores its object reference as a
 * string for GetIOR and logs a listening-port report. Remote calls then arrive: Notify queues an
 * info-store read, and QueryServerStates reports each requested server's state from the process
 * manager. finishnow deactivates the POA and shuts down the ORB from the service manager. init
 * must run first, because the remote calls depend on the stored references.
 */
package com.torvevia.cad;

import com.torvevia.cad.idl.CADServerState;
import com.torvevia.cad.idl.CADServerStatesHolder;
import com.torvevia.cad.idl.EnvNameValuePair_struct;
import com.torvevia.cad.interfaces.ICADServant;
import com.torvevia.cad.interfaces.IInfoStoreAgent;
import com.torvevia.cad.interfaces.IProcessManager;
import com.torvevia.cad.utils.Logger;
import com.torvevia.sdk.utils.internal.ListeningPortReport;
import com.torvevia.smartservers.CommandLineConfig;
import com.crystaldecisions.enterprise.ocaframework.IServiceMgr;
import com.crystaldecisions.enterprise.ocaframework.ServiceMgrFactory;
import com.crystaldecisions.sdk.exception.internal.ServerMsgResourcesBundle;
import com.crystaldecisions.thirdparty.org.omg.CORBA.ORB;
import com.crystaldecisions.thirdparty.org.omg.CORBA.ORBPackage.InvalidName;
import com.crystaldecisions.thirdparty.org.omg.CORBA.SystemException;
import com.crystaldecisions.thirdparty.org.omg.PortableServer.POA;
import com.crystaldecisions.thirdparty.org.omg.PortableServer.POAHelper;
import com.crystaldecisions.thirdparty.org.omg.PortableServer.POAManager;
import com.crystaldecisions.thirdparty.org.omg.PortableServer.POAManagerPackage.AdapterInactive;

import java.util.Locale;

public class CADServant extends ICADServant {

    // ivars
    private IProcessManager m_processManager = null;
    /**
     * Receives Notify calls; it is null until init runs.
     */
    private IInfoStoreAgent m_infoStoreAgent = null;
    /**
     * The stringified object reference, null until init gets past object_to_string.
     */
    private String          m_ior = null;

    public boolean
    _non_existent()
    {
        Logger.LOG.debug("CADServant::_non_existent()");
        return super._non_existent();
    }
    
    // Initialize CORBA and port reporting.
    public int
    init(
            IProcessManager processManager,
            IInfoStoreAgent infoStoreAgent,
        CommandLineConfig config
            )
    {
        m_processManager = processManager;
        m_infoStoreAgent = infoStoreAgent;
        
        Locale                locale;
        ListeningPortReport   portReport;
        locale = Locale.getDefault();
        // The report's title text comes from the server message bundle for the default locale.
        portReport = new ListeningPortReport(ServerMsgResourcesBundle.getString(65284, locale));
        // config is used here without a null check, so init needs a non-null config.
        portReport.setServerDisplayName(config.m_name);

        try
        {
            IServiceMgr             serviceMgr =
                    ServiceMgrFactory.getServiceMgr();

            // Uses the ORB owned by the shared service manager, the same one finishnow later shuts
            // down.
            ORB                     orb = serviceMgr.getORB();

            POA                     poa = POAHelper.narrow(
                orb.resolve_initial_references("RootPOA"));

            // The POA manager is activated so the POA dispatches requests; this servant is then
            // activated on it and given a reference.
            poa.the_POAManager().activate();
            poa.activate_object(this);

            // Get an object reference for the servant.
            com.crystaldecisions.thirdparty.org.omg.CORBA.Object    cadCorbaObj = poa.servant_to_reference(this);

            // Convert object reference into a string.
            m_ior = orb.object_to_string(cadCorbaObj);


            // Write the listeningport report for this server process
            portReport.addPortAllocationFromPOA(poa);
            emitPortReport(portReport);

        } catch (AdapterInactive e)
        {
            // An inactive adapter is logged as an init failure and gives -1, with no port report
            // written.
            e.printStackTrace();
            String s = e.getLocalizedMessage();
            Logger.LOG.error(Logger.TEXT.CAD_FAILED_TO_INIT_SERVANT, s);
            return -1;
        } catch (SystemException e)
        {
            e.printStackTrace();
            String s = e.getLocalizedMessage();
            Logger.LOG.fatal(s);
            // A CORBA system failure is added to the port report, which is still emitted, so the
            // log records the failed port allocation.
            portReport.addPortAllocation(e);

            emitPortReport(portReport);
            return -1;
        } catch (Throwable e)
        {
            // Any other failure goes to the system log as fatal and gives -1, with no report.
            e.printStackTrace();
            String s = e.getLocalizedMessage();
            Logger.SYSLOG.fatal(Logger.TEXT.CAD_FAILED_TO_INIT_SERVANT, s);
            return -1;
        }

        return 0;
    }

    public int
    finishnow()
    {
        try {
            IServiceMgr         serviceMgr = 
                ServiceMgrFactory.getServiceMgr();

            ORB                 orb = serviceMgr.getORB();
            if (orb != null) {
                POA             poa = POAHelper.narrow(
                    orb.resolve_initial_references("RootPOA"));

                if (poa != null) {
                    // deactivate(true, true) etherealizes the POA's objects and waits for requests
                    // already running to finish.
                    POAManager      poaManager = poa.the_POAManager();
                    if (poaManager!=null)
                        poaManager.deactivate(true, true);
                }
                // shutdown(false) returns without waiting for the ORB to finish shutting down.
                orb.shutdown(false);
            }
        } catch (AdapterInactive e) {
            // Only AdapterInactive and InvalidName are caught; other exceptions leave this method.
            Logger.LOG.debug(e);
        } catch (InvalidName e) {
            Logger.LOG.debug(e);
        }

        return 0;
    }

    public void
    Notify(
            int             i_reserved
            )
    {
        Logger.LOG.debug("Notified");
        // Hands the work to the info store agent's queue, so the remote call returns without
        // waiting for the read.
        m_infoStoreAgent.AddJob_ReadInfoStore();
    }

    public void
    QueryServerStates(
            String[]                i_cuids,
            CADServerStatesHolder   o_results
            )
    {
        try {
            // Gives one result per CUID, in the same order as i_cuids.
            o_results.value = new CADServerState[i_cuids.length];

            for (int i=0; i < i_cuids.length; i++) {
                
                // If a lookup throws, the catch below ends the loop, and that entry and all later
                // ones stay null.
                IProcessManager.IQueryServerStateResult queryResult = m_processManager.QueryServerState(i_cuids[i]);
                
                o_results.value[i] = new CADServerState();
                o_results.value[i].actualState = queryResult.GetActualState();
                o_results.value[i].expectedState = queryResult.GetExpectedState();
                // CORBA strings cannot be null, so fields not known here get empty strings, empty
                // arrays and a zero exit code.
                o_results.value[i].filepath = "";
                o_results.value[i].workingdir = "";
                
                String commandLine = queryResult.GetCommandLine();
                if (commandLine == null) {
                    commandLine = "";
                }
                o_results.value[i].args = commandLine;
                o_results.value[i].argv = new String[0];
                o_results.value[i].hasExitCode = false;
                o_results.value[i].exitCode = 0;
                o_results.value[i].env = new EnvNameValuePair_struct[0];
                o_results.value[i].resId = queryResult.GetResId();
                o_results.value[i].substStrings = queryResult.GetSubstStrings();
                if (o_results.value[i].substStrings == null) {
                    o_results.value[i].substStrings = new String[0];
                } else {
                    // Null entries become "", so {"a", null} goes out as {"a", ""}.
                    for (int j = 0; j < o_results.value[i].substStrings.length; j++) {
                        if (o_results.value[i].substStrings[j] == null) {
                            o_results.value[i].substStrings[j] = "";
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Logger.LOG.debug("QueryServerStates - caught throwable");
            e.printStackTrace();
        }
    }

    public java.lang.String
    GetIOR()
    {
        return m_ior;
    }

    private void
    emitPortReport(
            ListeningPortReport     portReport
            )
    {
        // The report text and level are read only after generateReport has run.
        portReport.generateReport();
        
        String report = portReport.getReport();
        int loglevel = portReport.getLogLevel();
        
        // Level 0 logs as info and 1 as warning; any other value logs as error, to both the system
        // log and the process log.
        if (loglevel == 0) {
            Logger.SYSLOG.info(report);
            Logger.LOG.info(report);
        } else if (loglevel == 1) {
            Logger.SYSLOG.warn(report);
            Logger.LOG.warn(report);
        } else {
            Logger.SYSLOG.error(report);
            Logger.LOG.error(report);
        }                
        

    }


}
