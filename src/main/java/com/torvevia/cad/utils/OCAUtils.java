package com.torvevia.cad.utils;

import com.crystaldecisions.enterprise.ocaframework.ServiceMgrFactory;
import com.crystaldecisions.enterprise.ocaframework.idl.ImplServ.OSCAFactory;
import com.crystaldecisions.enterprise.ocaframework.idl.ImplServ.OSCAFactoryHelper;
import com.crystaldecisions.thirdparty.org.omg.CORBA.Any;
import com.crystaldecisions.thirdparty.org.omg.CORBA.ORB;
import com.crystaldecisions.thirdparty.org.omg.CORBA.Policy;
import com.crystaldecisions.thirdparty.org.omg.CORBA.SetOverrideType;
import com.crystaldecisions.thirdparty.org.omg.CORBA.TRANSIENT;

//--------------------------------------------------------------------------------

/**
 * miscellaneous things for dealing with BOE's OCA infrastructure
 */
public
class OCAUtils
{
    // ---------------------------------------------------------
    // static members
    
    public static final int DEFAULT_CORBA_TIMEOUT_MSEC = 10000;
    public static final int CORBA_NO_TIMEOUT           = -1;

    // ---------------------------------------------------------

    /**
     * Checks whether the server behind the given IOR is reachable,
     * using a short request timeout of 2 seconds.
     * 
     * If any error is raised, assume 'not alive'.
     */
    public static
    boolean isAlive(String ior)
    {
        if (ior == null || ior.length() == 0) {
            return false;
        }

        try {
            ORB orb = ServiceMgrFactory.getServiceMgr().getORB();
            com.crystaldecisions.thirdparty.org.omg.CORBA.Object corba_obj = orb.string_to_object(ior);
            if (corba_obj == null) {
                return false;
            }

            // Add a 2 second request timeout (policy type 1330577413).
            Any timeout = orb.create_any();
            timeout.insert_ulong(2000);
            Policy[] policies = new Policy[1];
            policies[0] = orb.create_policy(
                    1330577413,
                    timeout);
            corba_obj = corba_obj._set_policy_override(policies,
                    SetOverrideType.ADD_OVERRIDE);

            // _non_existent() makes a remote call, so it is bounded by the timeout above.
            return !corba_obj._non_existent();

        } catch (TRANSIENT e) {
            return false;
        } catch (Throwable e) {
            Logger.LOG.error(e.getLocalizedMessage());
            Logger.LOG.debug(e);
            return false;
        }
    }

    /**
     * Requests a remote shutdown of the server behind the given IOR.
     * 
     * Returns true if the server was reachable and the shutdown request
     * was sent; a TRANSIENT error after that still counts as success.
     */
    public static
    boolean killServer(String ior, int timeout_msec)
    {
        if (ior == null || ior.length() == 0) {
            return false;
        }

        // Do not assume success until the server has been reached.
        boolean succeeded = false;
        
        try {
            ORB orb = ServiceMgrFactory.getServiceMgr().getORB();
            com.crystaldecisions.thirdparty.org.omg.CORBA.Object corba_obj = orb.string_to_object(ior);

            if (corba_obj == null) {
                return false;
            }

            // If a timeout is given, add it as a request timeout policy.
            if (timeout_msec >= 0) {
                Any timeout = orb.create_any();
                timeout.insert_ulong(timeout_msec);
                Policy[] policies = new Policy[1];
                policies[0] = orb.create_policy(
                        1330577413, timeout);
                corba_obj = corba_obj
                        ._set_policy_override(
                                policies,
                                SetOverrideType.ADD_OVERRIDE);
            }

            OSCAFactory factory_obj = OSCAFactoryHelper.narrow(corba_obj);
            if (factory_obj == null) {
                return false;
            }
            
            succeeded = !factory_obj._non_existent();
            if (succeeded == false) {
                return false;
            }

            // A TRANSIENT error raised after this point returns true, since the server had been
            // reached; a TRANSIENT error raised earlier returns false.
            factory_obj.killServer((short) -1);
            return succeeded;

        } catch (TRANSIENT e) {
            return succeeded;
        } catch (Throwable e) {
            Logger.LOG.error(e.getLocalizedMessage());
            Logger.LOG.debug(e);
            return false;
        }
    }

} // EO class OCAUtils
