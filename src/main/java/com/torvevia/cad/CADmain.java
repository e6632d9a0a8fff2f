/*
 * Starts the agent process from the command line. After native and logging setup, it logs the
 * arguments, system properties and environment, and parses the command line into a
 * CommandLineConfig. It then turns that config's bind, IPv6, numeric-address, thread and SSL
 * options into JVM system properties. Finally it creates the CAD through CADFactory, initializes
 * it, registers a shutdown hook, starts it and blocks until it shuts down. The static s_cad is
 * shared by main, stop and the hook, and stop only acts once main has assigned it.
 */
package com.torvevia.cad;

import com.torvevia.cad.interfaces.ICAD;
import com.torvevia.cad.interfaces.ICADFactory;
import com.torvevia.cad.utils.Logger;
import com.torvevia.jxlib.jxlib;
import com.torvevia.smartservers.CommandLineConfig;
import com.crystaldecisions.enterprise.ocaframework.EnterpriseConfig;
import com.crystaldecisions.enterprise.ocaframework.IEnterpriseConfig;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class CADmain
{    
    /**
     * Assigned in main when the factory returns. A call to stop before that point logs an
     * assertion message instead of shutting anything down.
     */
    static ICAD s_cad = null;
    
    public static void main(String args[])
    {
        //  Initialize the jxlib
        if (jxlib.init(args) < 0)
            return;
        
        //  Initialize the Logger
        Logger.init(args);

        // Null is replaced by an empty array so the logging loop and config.init get a real array;
        // jxlib.init and Logger.init above still received the value as passed.
        if (args == null)
        {
            args = new String[0];
        }

        //  Print the command line args
        Logger.LOG.debug("Command Line Arguments");
        for (int i = 0; i < args.length; i++)
        {
            Logger.LOG.info("args[" + i + "] = " + args[i]);
        }
        
        //  Print the Java properties
        Logger.LOG.debug("\n\nJava System Properties");
        Properties sysprops = System.getProperties();
        Iterator iter = sysprops.keySet().iterator();
        while (iter.hasNext())
        {
            String key = (String)iter.next();
            String value = sysprops.getProperty(key);
            Logger.LOG.debug(key + " = " + value);
        }
        
        //  Print the environment variables
        Logger.LOG.debug("\n\nEnvironment Variables");
        Map<String, String> env = System.getenv();
        Iterator<String> envIter = env.keySet().iterator();
        while (envIter.hasNext())
        {
            String key = envIter.next();
            String value = env.get(key);
            Logger.LOG.debug(key + " = " + value);
        }

        //  Print the PID info
        Logger.LOG.debug("\n");
        Logger.LOG.debug(Logger.TEXT.CAD_PID, com.torvevia.jxlib.Process.GetPID());
        
        //  Setup the Command line Configuration properties and pass them into the CAD
        CommandLineConfig config = new CommandLineConfig();
        // Parsed before any property is written, because the bind spec, IPv6, numeric-IP, thread
        // count and SSL fields used below all come from this object. The same object is later
        // handed to the CAD's init.
        config.init(args);
        
        //  Setup the Java system properties
        //  These will be used by the Java classes underneath the CADServer
        Properties props = System.getProperties();

        //  Setup:
        //      1)  The ocaframework serverMode properties
        //      2)  The ORB bindspec properties
        //      3)  The ORB IPV6 properties
        //      4)  The POA thread pool properties

        //  Tell ocaframework we are currently on the server side
        //  ClientMode:= False <=> We are currently on the server side
        //  ClientMode:= True <=> We are currently on the client side
        IEnterpriseConfig ec = EnterpriseConfig.getEnterpriseConfig();
        // From here on main writes JVM system properties, and all of them are in place before the
        // CAD is created near the end.
        ec.setClientMode(false);
        
        //  Setup ORB bind spec
        String bindSpec = config.m_bindspec;
        // A missing or empty bind spec leaves both the ORB port and bind-interface properties
        // unset.
        if (bindSpec != null && bindSpec.length() > 0)
        {
            String networkInterface = null;
            String portSpec = null;
            
            // The last colon splits interface from port, so "host:6410" gives interface "host" and
            // port "6410", and "host:" gives interface "host" with an empty port. Without a colon,
            // "6410" is all digits and becomes the port, while "eth0" becomes the interface.
            int pos = bindSpec.lastIndexOf(':');
            if (pos == -1)
            {
                boolean bAllDigits = true;
                // Stops at the first non-digit; the spec is non-empty here, so the flag always
                // reflects at least one character.
                for (int j = 0; j < bindSpec.length(); j++)
                {
                    char ch = bindSpec.charAt(j);
                    bAllDigits = Character.isDigit(ch);
                    if (bAllDigits == false)
                        break;
                }
                
                if (bAllDigits == true)
                {
                    portSpec = bindSpec;
                }
                else
                {
                    networkInterface = bindSpec;
                }
            }
            else
            {
                networkInterface = bindSpec.substring(0, pos);
                portSpec = bindSpec.substring(pos+1);
            }
        
            try
            {
                // An empty port, or one that parses to zero or less, sets no port property. A port
                // with non-digits such as "host:abc" makes parseInt throw, and main returns before
                // the CAD is created.
                int port = 0;
                if (portSpec != null && portSpec.length() > 0)
                    port = Integer.parseInt(portSpec);
                if (port > 0)
                    props.setProperty("businessobjects.enterprise.orb.port", portSpec);
            }
            catch (NumberFormatException e)
            {
                Logger.LOG.fatal(Logger.TEXT.UNACCEPTED_VALUE, "port", portSpec);
                Logger.LOG.debug(e);
                Logger.LOG.fatal(Logger.TEXT.FATAL_CANT_START);
                Logger.SYSLOG.fatal(Logger.TEXT.CAD_FAILED_TO_INIT_BAD_BINDSPEC, bindSpec);
                return;
            }
            
            // The interface is written even when the port part was empty.
            if (networkInterface != null)
                props.setProperty("businessobjects.enterprise.orb.bind", networkInterface);
        }
        if (config.m_ipv6 != null && config.m_ipv6.length() > 0)
        {
            props.setProperty("ooc.iiop.bindipv6", config.m_ipv6);
        }
        
        // Always written, so a numeric setting already given with -D is overwritten by the
        // config's value, unlike the thread settings below.
        String numericip = "false";
        if (config.m_numericip)
        {
            numericip = "true";
        }
        props.setProperty("ooc.iiop.numeric", numericip);
        
        //  Setup ORB Thread settings
        String poaThreadModel = props.getProperty("ooc.orb.oa.conc_model");
        // Each thread setting is filled only when absent, so a value already given as a system
        // property wins over both the config and the default.
        if (poaThreadModel == null)
            props.setProperty("ooc.orb.oa.conc_model", "thread_pool");
        String poaThreadPoolSize = props.getProperty("ooc.orb.oa.thread_pool");
        if (poaThreadPoolSize == null)
        {
            int poolSize = config.m_threads;
            // Without a positive configured count, the pool is twice the processor count clamped
            // to 4..64. With 1 processor, 2 is raised to 4; with 8 the pool is 16; with 40, 80 is
            // cut to 64.
            if (poolSize <= 0)
            {
                poolSize = Runtime.getRuntime().availableProcessors() * 2;
                if (poolSize > 64)
                    poolSize = 64;
                else if (poolSize < 4)
                    poolSize = 4;
            }
            props.setProperty("ooc.orb.oa.thread_pool", Integer.toString(poolSize));
        }
        
        //  Setup ocaframework Thread settings
        String orb_thread_model = props.getProperty("businessobjects.enterprise.orb.threadmodel");
        if (orb_thread_model == null)
            props.setProperty("businessobjects.enterprise.orb.threadmodel", "thread_pool");
        String orb_thread_pool = props.getProperty("businessobjects.enterprise.orb.thread_pool_size");
        if (orb_thread_pool == null)
            props.setProperty("businessobjects.enterprise.orb.thread_pool_size", "2");

        //  Setup protocol
        if ((config.m_protocol != null && config.m_protocol.length() > 0) && props != null)
        {
            Logger.LOG.info(Logger.TEXT.SSL_USING_PROTOCOL, config.m_protocol);
            props.setProperty("businessobjects.orb.oci.protocol", config.m_protocol);
            
            String certDir = config.m_ssl_certdir;
            if (certDir != null && certDir.length() > 0)
            {
                props.setProperty("certDir", certDir);
                Logger.LOG.info(Logger.TEXT.SSL_USING_CERTDIR, certDir);
            }
                
            String cert = config.m_ssl_cert;
            if (cert != null && cert.length() > 0)
            {
                props.setProperty("sslCert", cert);
                Logger.LOG.info(Logger.TEXT.SSL_USING_CERT, cert);
            }

            String trustedCert = config.m_ssl_trustedcert;
            if (trustedCert != null && trustedCert.length() > 0)
            {
                props.setProperty("trustedCert", trustedCert);
                Logger.LOG.info(Logger.TEXT.SSL_USING_TRUSTED_CERT, trustedCert);
            }
                
            String key = config.m_ssl_key;
            if (key != null && key.length() > 0)
            {
                props.setProperty("sslKey", key);
                Logger.LOG.info(Logger.TEXT.SSL_USING_KEY, key);
            }

            String keyPassphrase = config.m_ssl_key_passphrase;
            if (keyPassphrase != null && keyPassphrase.length() > 0)
            {
                props.setProperty("passphrase", keyPassphrase);
                //  Never write the passphrase itself to the log
                Logger.LOG.info(Logger.TEXT.SSL_USING_KEY_PASSPHRASE, "********");
            }
        }
        
        //  Create the CAD
        ICADFactory cadFactory = new CADFactory();
        // Created only after every property above is set. If init returns a negative value, no
        // hook is registered and main just logs and returns.
        s_cad = cadFactory.newCAD();
        
        //  Initialize everything
        Logger.LOG.info(Logger.TEXT.INITIALIZING, "Server Intelligence Agent");
        int result = s_cad.init(config);
        if (result >= 0)
        {
            // When the JVM exits, the hook runs the same finish, join and shutdown sequence as
            // stop.
            ShutdownHook shutdownHook = new ShutdownHook(s_cad);
            Runtime.getRuntime().addShutdownHook(shutdownHook);

            //  Start the CAD
            Logger.LOG.info(Logger.TEXT.STARTING, "Server Intelligence Agent");
            s_cad.start();
            
            //  Wait for shutdown
            Logger.LOG.info(Logger.TEXT.WAITING, "Server Intelligence Agent");
            // Blocks the main thread until the CAD reports it has shut down; main then logs and
            // returns.
            s_cad.waitForShutdown();
            
            Logger.LOG.info(Logger.TEXT.STOPPED, "Server Intelligence Agent");            
        }
        else
        {
            //  Initialization failed
            Logger.LOG.fatal(Logger.TEXT.FATAL_CANT_START);
        }
        
        Logger.LOG.debug("Exiting main()...");
    }

    /**
     * Runs three steps in order: tell every part to finish, wait for them, then shut down. Any
     * Throwable is logged at debug level only, so the caller gets no sign of failure.
     */
    public static void stop(String args[])
    {
        if (args == null)
        {
            args = new String[0];
        }
        
        if (s_cad != null)
        {
            try
            {
                //  Finish and shut down the CAD
                Logger.LOG.info(Logger.TEXT.STOPPING, "Server Intelligence Agent");
                s_cad.finishnow();
                s_cad.joinon();
                s_cad.shutdownNow();
            
                Logger.LOG.debug("stop() finished.");
            }
            catch (Throwable e)
            {
                Logger.LOG.debug(e.getLocalizedMessage());
                Logger.LOG.debug(e);                
            }
        }
        else
        {
            Logger.LOG.assertTrue(false, "s_cad == null. Unable to terminate the Server Intelligence Agent.");
        }
    }
    
    
    /**
     * The entry count makes any run after the first return at once, without repeating the shutdown
     * sequence.
     */
    static private class ShutdownHook extends Thread
    {
        private ICAD m_cad = null;
        private int m_entrycount = 0;
        
        public ShutdownHook(ICAD cad)
        {
            m_cad = cad;
        }
        
        public void run()
        {
            m_entrycount += 1;
            
            Logger.LOG.debug("Server shutdown hook invoked!");
            
            if (m_entrycount > 1)
            {
                Logger.LOG.debug("Server shutdown hook invoked too many times: m_entrycount = " + m_entrycount);
                return;
            }
            
            try
            {
                //  Shut down the CAD
                m_cad.finishnow();
                m_cad.joinon();
                m_cad.shutdownNow();
            
                Logger.LOG.debug("Server shutdown hook finished.");
            }
            catch (Throwable e)
            {
                Logger.LOG.debug(e.getLocalizedMessage());
                Logger.LOG.debug(e);
            }
        }        
    }
    
}
