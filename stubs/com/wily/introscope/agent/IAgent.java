// Stand-in for the CA APM (Introscope) agent's API, written from what the extension calls.
package com.wily.introscope.agent;

import com.wily.introscope.agent.blame.ComponentTracer;
import com.wily.introscope.agent.blamestackfeature.BlameStackFeatureAdministrator;
import com.wily.introscope.agent.environment.EnvironmentAdministrator;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.util.IStringLocalizer;
import com.wily.util.adt.IGuaranteedCounter;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.heartbeat.Heartbeat;
import com.wily.util.properties.IndexedProperties;
import com.wily.util.properties.hot.ConfigurationManager;
import com.wily.util.resource.IResource;

public interface IAgent {

    IModuleFeedbackChannel IAgent_getModuleFeedback();

    IndexedProperties IAgent_getIndexedProperties();

    IStringLocalizer IAgent_getStringLocalizer();

    IResource IAgent_getConfigurationResource();

    DataAccumulatorFactory IAgent_getDataAccumulatorFactory();

    Heartbeat IAgent_getCommonHeartbeat();

    EnvironmentAdministrator IAgent_getEnvironmentAdministrator();

    IGuaranteedCounter IAgent_getGuaranteedCounter();

    ConfigurationManager IAgent_getConfigurationManager();

    ComponentTracer IAgent_getComponentTracer();

    BlameStackFeatureAdministrator getBlameStackFeatureAdministrator();
}
