// Stand-in for the CA APM (Introscope) agent itself: created on first use with the system properties (and the
// profile file named by the system property "agent.profile", if any). It keeps what the extension hands it
// (log lines, metrics, error and fault events) so that the host can read them back.
package com.wily.introscope.agent;

import com.wily.introscope.agent.blame.ComponentTracer;
import com.wily.introscope.agent.blamestackfeature.BlameStackFeatureAdministrator;
import com.wily.introscope.agent.environment.EnvironmentAdministrator;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.util.IStringLocalizer;
import com.wily.util.adt.IGuaranteedCounter;
import com.wily.util.feedback.FeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.feedback.SeverityLevel;
import com.wily.util.heartbeat.Heartbeat;
import com.wily.util.properties.IndexedProperties;
import com.wily.util.properties.hot.ConfigurationManager;
import com.wily.util.resource.FileBasedResource;
import com.wily.util.resource.IResource;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

public final class Agent implements IAgent {

    private static final String PROFILE_PROPERTY = "agent.profile";
    private static final String LOG_LEVEL_PROPERTY = "agent.log.level";

    private static Agent instance;

    private final String profilePath;
    private final IndexedProperties properties;
    private final FeedbackChannel feedback;
    private final DataAccumulatorFactory dataAccumulatorFactory;
    private final Heartbeat heartbeat = new Heartbeat();
    private final EnvironmentAdministrator environmentAdministrator = new EnvironmentAdministrator();
    private final ConfigurationManager configurationManager;
    private final ComponentTracer componentTracer = new ComponentTracer();
    private final BlameStackFeatureAdministrator blameStackFeatureAdministrator = new BlameStackFeatureAdministrator();
    private final IStringLocalizer localizer = key -> key;
    private final List<String> events = new ArrayList<String>();

    private Agent() {
        profilePath = System.getProperty(PROFILE_PROPERTY, "agent.profile");
        Properties profile = new Properties();
        try (InputStream in = new FileInputStream(profilePath)) {
            profile.load(in);
        } catch (IOException e) {
            // no profile: the system properties and the callers' defaults apply
        }
        properties = new IndexedProperties(profile);
        feedback = new FeedbackChannel("Agent", new Module("Agent"),
                SeverityLevel.parse(properties.getProperty(LOG_LEVEL_PROPERTY)));
        dataAccumulatorFactory = new DataAccumulatorFactory(feedback);
        configurationManager = new ConfigurationManager(properties);
    }

    public static synchronized Agent instance() {
        if (instance == null) {
            instance = new Agent();
        }
        return instance;
    }

    /** Keeps an error, fault or snapshot event with its message. */
    public synchronized void addEvent(String event) {
        events.add(event);
    }

    /** The events kept so far, oldest first. */
    public synchronized List<String> getEvents() {
        return new ArrayList<String>(events);
    }

    /** The lines the agent has logged so far, oldest first. */
    public List<String> getLogLines() {
        return feedback.getLines();
    }

    public FeedbackChannel IAgent_getModuleFeedback() {
        return feedback;
    }

    public IndexedProperties IAgent_getIndexedProperties() {
        return properties;
    }

    public IStringLocalizer IAgent_getStringLocalizer() {
        return localizer;
    }

    public IResource IAgent_getConfigurationResource() {
        return new FileBasedResource(profilePath);
    }

    public DataAccumulatorFactory IAgent_getDataAccumulatorFactory() {
        return dataAccumulatorFactory;
    }

    public Heartbeat IAgent_getCommonHeartbeat() {
        return heartbeat;
    }

    public EnvironmentAdministrator IAgent_getEnvironmentAdministrator() {
        return environmentAdministrator;
    }

    public IGuaranteedCounter IAgent_getGuaranteedCounter() {
        final AtomicInteger count = new AtomicInteger();
        return new IGuaranteedCounter() {
            public int next() {
                return count.incrementAndGet();
            }

            public int prev() {
                return count.decrementAndGet();
            }
        };
    }

    public ConfigurationManager IAgent_getConfigurationManager() {
        return configurationManager;
    }

    public ComponentTracer IAgent_getComponentTracer() {
        return componentTracer;
    }

    public BlameStackFeatureAdministrator getBlameStackFeatureAdministrator() {
        return blameStackFeatureAdministrator;
    }
}
