// The agent's part, played on the stand-in agent of stubs/: fires the bootstrap probe, constructs and starts
// each service the extension offers, and prints what the agent received.

import com.ca.apm.agent.extension.tibcobw.TibcoBWService;
import com.ca.apm.agent.extension.tibcobw.bootstrap.BootstrapTracer;
import com.ca.apm.agent.extension.tibcobw.clamp.TibcoBWClampService;
import com.ca.apm.agent.extension.tibcobw.hawk.HawkService;
import com.ca.apm.agent.extension.tibcobw.jobstatistics.tracer.JobWatchService;
import com.ca.apm.agent.extension.tibcobw.multithread.blame.tracer.MultiThreadBlameService;
import com.ca.apm.agent.extension.tibcobw.naming.BWNameService;
import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.service.IAgentService;
import com.wily.introscope.agent.trace.Probe;

import java.util.HashMap;
import java.util.Map;

public class Example {

    public static void main(String[] args) throws Exception {
        Agent agent = Agent.instance();

        new Probe("com.tibco.pe.core.Engine", "start", "()V").tracer(BootstrapTracer.class, null, null).call(null, null);

        IAgentService[] services = {new TibcoBWService(), new BWNameService(), new TibcoBWClampService(),
                new JobWatchService(), new HawkService(), new MultiThreadBlameService()};
        for (IAgentService service : services) {
            service.IAgentService_startService(agent, new HashMap());
        }

        System.out.println("--- metrics");
        for (Map.Entry<String, Object> metric : agent.IAgent_getDataAccumulatorFactory().getValues().entrySet()) {
            System.out.println(metric.getKey() + " = " + metric.getValue());
        }
        System.out.println("--- events");
        for (String event : agent.getEvents()) {
            System.out.println(event);
        }
    }
}
