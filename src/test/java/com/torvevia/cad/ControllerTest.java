/*
 * Builds a ClusterAgent whose factory keeps the CADServant it creates, starts the process manager
 * with one /bin/sleep profile, and polls QueryServerStates until that server runs. It then checks
 * one known and one unknown CUID. The finally block stops the manager even when an assertion
 * fails.
 */
package com.torvevia.cad;

import static org.junit.Assert.assertEquals;

import com.crystaldecisions.sdk.plugin.desktop.server.ExpectedRunState;
import com.torvevia.cad.idl.CADServerStatesHolder;
import com.torvevia.cad.interfaces.ActualRunState;
import com.torvevia.cad.interfaces.ICADServant;
import com.torvevia.cad.interfaces.IProcessManager;
import com.torvevia.cad.utils.Logger;
import com.torvevia.smartservers.CommandLineConfig;
import com.torvevia.smartservers.ServerProfile;

import java.util.Collections;

import org.junit.Test;

/** The controller servant as the cluster agent sets it up, answering QueryServerStates. */
public class ControllerTest
{
    @Test
    public void queryServerStatesReportsEachServersStatesAndCommandLine() throws Exception
    {
        Logger.init(new String[] { "-loggingpath", System.getProperty("java.io.tmpdir") });
        SampleNode node = new SampleNode();
        // A one-element array lets the anonymous factory store the servant it creates where the
        // test can reach it.
        CADServant[] servant = new CADServant[1];
        ClusterAgent clusterAgent = new ClusterAgent(new CADFactory()
        {
            public ICADServant newCADServant()
            {
                return servant[0] = new CADServant();
            }
        });
        CommandLineConfig config = new CommandLineConfig();
        // The agent reads its CMS list from the sample node's bootstrap file.
        config.m_bootstrapFilePath = node.file("bootstrap.xml").getPath();
        assertEquals(0, clusterAgent.init(null, config));

        IProcessManager manager = clusterAgent.GetProcessManager();
        manager.start();
        ServerProfile sleeper = ManagerRulesTest.profile("SLEEP1", ExpectedRunState.RUNNING, 1, 1);
        sleeper.m_config.m_filepath = "/bin/sleep";
        // Gives the server the argument "30", so its full command line becomes "/bin/sleep 30".
        sleeper.m_config.addArgs("30", null);
        manager.AddNewServerProfiles(Collections.singletonList(sleeper), true, null);
        try
        {
            CADServerStatesHolder states = new CADServerStatesHolder();
            // Each query fills states.value anew. The args check waits for the command line, which
            // can lag behind the Running state.
            SampleNode.waitFor("the server to run", () -> {
                servant[0].QueryServerStates(new String[] { "SLEEP1", "NOSUCH" }, states);
                return states.value[0].actualState == ActualRunState.Running.toInteger() && states.value[0].args.length() > 0;
            });
            assertEquals(ExpectedRunState.RUNNING.toInteger(), states.value[0].expectedState);
            assertEquals("/bin/sleep 30", states.value[0].args);
            // An unknown CUID still gets an entry in its place: Invalid, UNMANAGED and empty args.
            assertEquals(ActualRunState.Invalid.toInteger(), states.value[1].actualState);
            assertEquals(ExpectedRunState.UNMANAGED.toInteger(), states.value[1].expectedState);
            assertEquals("", states.value[1].args);
        }
        finally
        {
            // finishnow asks the manager thread to end, and joinon waits for it.
            manager.finishnow();
            manager.joinon();
        }
    }
}
