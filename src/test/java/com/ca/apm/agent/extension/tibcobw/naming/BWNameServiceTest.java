/*
 * Checks that BWNameService renames the agent from the TIBCO engine properties through a heartbeat
 * behavior. The name is the domain, an underscore, then the engine name, or the deployment when
 * the engine has no name. The behavior removes itself on the next beat.
 */
package com.ca.apm.agent.extension.tibcobw.naming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.apm.agent.extension.tibcobw.bootstrap.BootstrapTracer;
import com.tibco.pe.core.Engine;
import com.tibco.pe.core.EngineProperties;
import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.trace.Probe;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

class BWNameServiceTest {

    private final Agent agent = Agent.instance();

    /**
     * Each call replaces Engine.props with a fresh set, so values from an earlier test do not
     * carry over. A null name leaves the property unset instead of storing an empty value.
     */
    private void startEngine(String domain, String name, String deployment) throws Exception {
        new Probe("com.tibco.pe.core.Engine", "start", "()V").tracer(BootstrapTracer.class, null, null).call(null, null);
        Engine.props = new EngineProperties();
        Engine.props.setProperty("tibco.domain", domain);
        if (name != null) {
            Engine.props.setProperty("name", name);
        }
        Engine.props.setProperty("tibco.deployment", deployment);
        // The service only registers the namer behavior; the agent name is not set until a
        // heartbeat runs it.
        new BWNameService().IAgentService_startService(agent, new HashMap());
    }

    @Test
    void namesTheAgentAfterDomainAndEngineThenStopsLooking() throws Exception {
        startEngine("Prod", "OrderEngine", "OrderDeployment");
        assertTrue(agent.IAgent_getCommonHeartbeat().getBehaviorNames().contains("BW Agent Namer"));

        // The first beat sets the name, which here is Prod and OrderEngine joined as
        // Prod_OrderEngine.
        agent.IAgent_getCommonHeartbeat().beat();
        assertEquals("Prod_OrderEngine", agent.IAgent_getEnvironmentAdministrator().getAgentName());

        // The second beat finds the name already set, and the behavior is no longer registered.
        agent.IAgent_getCommonHeartbeat().beat();
        assertFalse(agent.IAgent_getCommonHeartbeat().getBehaviorNames().contains("BW Agent Namer"));
    }

    @Test
    void namesTheAgentAfterTheDeploymentWhenTheEngineHasNoName() throws Exception {
        // With no engine name, the deployment takes its place, giving Test_InvoiceDeployment.
        startEngine("Test", null, "InvoiceDeployment");

        agent.IAgent_getCommonHeartbeat().beat();
        assertEquals("Test_InvoiceDeployment", agent.IAgent_getEnvironmentAdministrator().getAgentName());
    }
}
