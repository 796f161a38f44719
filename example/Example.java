// The agent's part, played on the stand-in agent of stubs/: fires the bootstrap probe, constructs and starts
// each service the extension offers, runs one small business process and fires a few probes on stand-in TIBCO
// objects, lets the heartbeat run once, and prints what the agent received.

import com.ca.apm.agent.extension.tibcobw.TibcoBWService;
import com.ca.apm.agent.extension.tibcobw.activity.nameformatter.ActivityExtendedFormatter;
import com.ca.apm.agent.extension.tibcobw.backend.nameformatter.EMSBackendFormatter;
import com.ca.apm.agent.extension.tibcobw.backend.tracer.EMSBackendTracer;
import com.ca.apm.agent.extension.tibcobw.bootstrap.BootstrapTracer;
import com.ca.apm.agent.extension.tibcobw.clamp.TibcoBWClampService;
import com.ca.apm.agent.extension.tibcobw.correlation.tracer.HttpClientCorrelationTracer;
import com.ca.apm.agent.extension.tibcobw.correlation.tracer.HttpServerCorrelationTracer;
import com.ca.apm.agent.extension.tibcobw.correlation.tracer.JMSClientCorrelationTracer;
import com.ca.apm.agent.extension.tibcobw.correlation.tracer.JMSServerCorrelationTracer;
import com.ca.apm.agent.extension.tibcobw.correlation.tracer.JobCreatorCorrelationTracer;
import com.ca.apm.agent.extension.tibcobw.correlation.tracer.ProcessCorrelationTracer;
import com.ca.apm.agent.extension.tibcobw.correlation.tracer.SOAPClientCorrrelationTracer;
import com.ca.apm.agent.extension.tibcobw.correlation.tracer.SOAPServerCorrelationTracer;
import com.ca.apm.agent.extension.tibcobw.hawk.HawkService;
import com.ca.apm.agent.extension.tibcobw.hawk.TibcoHawkTracer;
import com.ca.apm.agent.extension.tibcobw.jobstatistics.tracer.JobCreatorTracer;
import com.ca.apm.agent.extension.tibcobw.jobstatistics.tracer.JobPoolCreatorTracer;
import com.ca.apm.agent.extension.tibcobw.jobstatistics.tracer.JobWatchService;
import com.ca.apm.agent.extension.tibcobw.multithread.blame.nameformatter.FrontendNameFormatter;
import com.ca.apm.agent.extension.tibcobw.multithread.blame.tracer.CalledBackendErrorTracer;
import com.ca.apm.agent.extension.tibcobw.multithread.blame.tracer.CalledBackendTracer;
import com.ca.apm.agent.extension.tibcobw.multithread.blame.tracer.FrontendRemoveTracer;
import com.ca.apm.agent.extension.tibcobw.multithread.blame.tracer.MultiThreadBlameService;
import com.ca.apm.agent.extension.tibcobw.multithread.blame.tracer.TibcoFrontendTracer;
import com.ca.apm.agent.extension.tibcobw.naming.BWNameService;
import com.ca.apm.agent.extension.tibcobw.processes.nameformatter.ProcessNameFormatterHC;
import com.ca.apm.agent.extension.tibcobw.processes.nameformatter.SubprocessNameFormatter;
import com.ca.apm.agent.extension.tibcobw.processes.tracer.JobCourierTracerEnhanced;
import com.ca.apm.agent.extension.tibcobw.processes.tracer.JobRemoveTracer;
import com.ca.apm.agent.extension.tibcobw.processes.tracer.SubprocessFinishTracer;
import com.ca.apm.agent.extension.tibcobw.processes.tracer.SubprocessStartTracer;
import com.ca.apm.agent.extension.tibcobw.rv.nameformatter.QueueNameFormatter;
import com.ca.apm.agent.extension.tibcobw.rv.nameformatter.TransportNameFormatter;
import com.ca.apm.agent.extension.tibcobw.tasks.nameformatter.TaskNameFormatterHC;
import com.ca.apm.agent.extension.tibcobw.tasks.tracer.TaskBlamePointTracer;
import com.ca.apm.agent.extension.tibcobw.tasks.tracer.TaskTracer;
import com.ca.apm.agent.extension.tibcobw.transport.tracer.TibcoBlamePointTracer;
import com.ca.apm.agent.extension.tibcobw.transport.tracer.RequestExecuterCreationTracer;
import com.ca.apm.agent.extension.tibcobw.webservice.nameformatter.WebServiceBackendNameFormatter;
import com.ca.apm.agent.extension.tibcobw.webservice.nameformatter.WebServicesClientOPFormatterHC;
import com.ca.apm.agent.extension.tibcobw.webservice.nameformatter.WebServicesServerFormatter;
import com.ca.apm.agent.extension.tibcobw.webservice.nameformatter.WebServicesServerFormatterHC;
import com.ca.apm.agent.extension.tibcobw.webservice.tracer.SOAPFaultTracer;
import com.ca.apm.agent.extension.tibcobw.webservice.tracer.WebServiceConsumerTracer;
import com.ca.apm.agent.extension.tibcobw.webservice.tracer.WebServiceDetectionTracer;
import com.ca.apm.agent.extension.tibcobw.webservice.tracer.WebServicesBlamePointTracer;
import com.tibco.bw.soap.share.config.SoapEndpointConfiguration;
import com.tibco.bw.soap.share.config.SoapServiceConfig;
import com.tibco.bw.soap.share.reqrep.SoapHttpRequestor;
import com.tibco.bw.soap.share.reqrep.SoapRequestor;
import com.tibco.pe.core.CallProcessActivity;
import com.tibco.pe.core.Engine;
import com.tibco.pe.core.EngineProperties;
import com.tibco.pe.core.Job;
import com.tibco.pe.core.JobCreator;
import com.tibco.pe.core.JobPool;
import com.tibco.pe.core.LoopGroup;
import com.tibco.pe.core.Task;
import com.tibco.pe.core.Workflow;
import com.tibco.pe.hawk.GetExecInfoMethod;
import com.tibco.pe.hawk.GetMemoryUsageMethod;
import com.tibco.pe.hawk.GetStatusMethod;
import com.tibco.pe.hawk.HawkMicroAgent;
import com.tibco.pe.load.ProcessModelSchema;
import com.tibco.plugin.http.HttpEventSource;
import com.tibco.plugin.http.HttpRequest;
import com.tibco.plugin.soap.SoapSendReceiveActivity;
import com.tibco.tibjms.TibjmsConnection;
import com.tibco.tibjms.TibjmsQueue;
import com.tibco.tibjms.TibjmsTextMessage;
import com.tibco.tibjms.TibjmsxSessionImp;
import com.tibco.tibrv.TibrvCmQueueTransport;
import com.tibco.tibrv.TibrvImplQueueC;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;
import com.tibco.xml.soap.api.MessageContext;
import com.tibco.xml.soap.api.SoapMessage;
import com.tibco.xml.soap.impl.transport.JakartaTransportContext;
import com.tibco.xml.soap.impl.transport.RequestExecutor;
import com.tibco.xml.soap.server.DefaultSoapApplication;
import com.tibco.xml.soap.server.XDataAdapterSoaplet;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiNode;
import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.blame.ComponentTracer;
import com.wily.introscope.agent.service.IAgentService;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.Probe;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;

import COM.TIBCO.hawk.ami.AmiParameter;
import COM.TIBCO.hawk.ami.AmiParameterList;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;

public class Example {

    /**
     * Runs every step in a fixed order on the main thread, except for the hops and the frontend
     * and backend work, which run on threads of their own. The order is: properties, the bootstrap
     * probe, the services, the Orders job, the clamped Invoices job, the pool and its creators,
     * the Hawk methods, one heartbeat, the correlation hops, the frontends and backends, and web
     * services. Printing comes last, so the output reflects everything fired before it.
     */
    public static void main(String[] args) throws Exception {
        // Both system properties are set before Agent.instance() and before any service is
        // constructed, so anything that reads them while starting already sees these values.
        System.setProperty("com.ca.apm.agent.extension.tibcobw.hawkmonitor.enabled", "true");
        System.setProperty("introscope.agent.tibcobw.processes.clamp", "2");
        Agent agent = Agent.instance();
        // Engine.props is a static field. It is replaced with fresh properties that carry the
        // domain and the engine name before the bootstrap probe fires and the services start.
        Engine.props = new EngineProperties();
        Engine.props.setProperty("tibco.domain", "Prod");
        Engine.props.setProperty("name", "OrderEngine");

        // Engine.start is fired with null as the receiver and with no arguments. It fires before
        // any service is started.
        new Probe("com.tibco.pe.core.Engine", "start", "()V").tracer(BootstrapTracer.class, null, null).call(null, null);

        // All six services get the same agent, and each gets a fresh, empty, raw HashMap as its
        // properties. They start in array order.
        IAgentService[] services = {new TibcoBWService(), new BWNameService(), new TibcoBWClampService(),
                new JobWatchService(), new HawkService(), new MultiThreadBlameService()};
        for (IAgentService service : services) {
            service.IAgentService_startService(agent, new HashMap());
        }

        // one business process: a job with a task, a loop group and a subprocess call
        String process = "Tibco|Processes|{processname}";
        // The courier probe is entered at one point and exited at another instead of being called,
        // so the task, group, subprocess and remove probes all fire inside its open invocation on
        // the same thread. The {processname} placeholder is left for ProcessNameFormatterHC.
        Probe courier = new Probe("com.tibco.pe.core.JobCourier", "run", "(Lcom/tibco/pe/core/Job;)V")
                .tracer(JobCourierTracerEnhanced.class, process, ProcessNameFormatterHC.class);
        Probe remove = new Probe("com.tibco.pe.core.JobPool", "removeJob", "(Lcom/tibco/pe/core/Job;)V")
                .tracer(JobRemoveTracer.class, process, ProcessNameFormatterHC.class);
        String task = "Tibco|Processes|{processname}|Tasks|{taskname}";
        // tracer() returns the probe, so two tracers stack on one probe here. Both use the same
        // task pattern, the same formatter and the option string "showMetric=true".
        Probe eval = new Probe("com.tibco.pe.core.Task", "eval", "(Lcom/tibco/pe/core/Job;)V")
                .tracer(TaskBlamePointTracer.class, task, TaskNameFormatterHC.class, "showMetric=true")
                .tracer(TaskTracer.class, task, TaskNameFormatterHC.class, "showMetric=true");
        // The group is named "Each Line". Its config node has one child of type
        // ProcessModelSchema.GROUP_TYPE with the text "inputLoop".
        LoopGroup loop = new LoopGroup("Each Line", new XiNode(ExpandedName.makeName(ProcessModelSchema.NAMESPACE,
                "config"), null).appendChild(new XiNode(ProcessModelSchema.GROUP_TYPE, "inputLoop")));
        Probe group = new Probe("com.tibco.pe.core.LoopGroup", "eval", "(Lcom/tibco/pe/core/Job;)V")
                .tracer(BlamePointTracer.class, "Tibco|Groups|{groupaction}|{activityname}", ActivityExtendedFormatter.class);
        String subprocess = "Tibco|Processes|Subprocesses|{subprocessname}";
        Probe callProcess = new Probe("com.tibco.pe.core.Job", "callProcess", "(Ljava/lang/String;)V")
                .tracer(SubprocessStartTracer.class, subprocess, SubprocessNameFormatter.class);
        Probe subprocessEnd = new Probe("com.tibco.pe.core.CallProcessActivity", "postEval", "(Lcom/tibco/pe/core/Job;)V")
                .tracer(SubprocessFinishTracer.class, subprocess, SubprocessNameFormatter.class);

        Workflow orders = new Workflow("Orders");
        Job job = new Job(orders);
        InvocationData run = courier.enter(null, job);
        eval.call(new Task("Receive Order", orders), null, job);
        // The same loop object is fired twice, first with start-of-group set and then cleared. The
        // flag is toggled around each call, so each firing sees a different state of the same
        // group.
        loop.setStartOfGroup(true);
        group.call(loop, null, job);
        loop.setStartOfGroup(false);
        group.call(loop, null, job);
        // The job is the receiver and "Credit Check" is the argument. The finish probe below gets
        // a CallProcessActivity with that same name, so the start and finish of the subprocess
        // pair up.
        callProcess.call(job, null, "Credit Check");
        subprocessEnd.call(new CallProcessActivity("Credit Check"), null, job);
        // The job is removed from the pool while the courier invocation is still open. The exit
        // that follows closes it.
        remove.call(null, null, job);
        courier.exit(run, null, null);

        // a process past the clamp of 2 (Orders and the Subprocesses node hold it)
        Job invoice = new Job(new Workflow("Invoices"));
        // The second job goes through the same courier and remove probes but runs no task. Its
        // InvocationData is kept so that its component name and "Actual Path" trace parameter can
        // be printed at the end.
        InvocationData clamped = courier.enter(null, invoice);
        remove.call(null, null, invoice);
        courier.exit(clamped, null, null);

        // a job pool with two process starters
        JobPool pool = new JobPool("Pool1", 1, 3, 8, 2, 0L);
        // The pool's start probe fires with the pool as receiver, before any job creator is
        // constructed for it.
        new Probe("com.tibco.pe.core.JobPool", "start", "()V").tracer(JobPoolCreatorTracer.class, null, null)
                .call(pool, null);
        Probe creators = new Probe("com.tibco.pe.core.JobCreator", "<init>",
                "(Lcom/tibco/pe/core/JobPool;Ljava/lang/String;)V").tracer(JobCreatorTracer.class, null, null);
        // The JobCreator constructor probe is fired twice against the same pool, once for the
        // Orders process and once for the Invoices process. Each creator has its own set of
        // numbers.
        creators.call(new JobCreator(1, 2, 10, 12, 30, 100), null, pool, "Orders");
        creators.call(new JobCreator(2, 0, 4, 4, 6, 4), null, pool, "Invoices");

        // the engine's Hawk methods
        Probe hawk = new Probe("com.tibco.pe.hawk.HawkMethod", "<init>", "()V").tracer(TibcoHawkTracer.class, null, null);
        // list() turns the alternating names and values into AMI parameters. For example,
        // Name/OrderEngine, Uptime/3600 and Total Errors/1 become three parameters.
        hawk.call(new GetStatusMethod(list("Name", "OrderEngine", "Uptime", "3600", "Total Errors", "1")), null);
        hawk.call(new GetMemoryUsageMethod(list("TotalBytes", "1048576", "FreeBytes", "524288")), null);
        hawk.call(new GetExecInfoMethod(list("Status", "ACTIVE", "Threads", "8"), new HawkMicroAgent(pool)), null);

        // The heartbeat beats after the pool, the creators and the Hawk methods have been fired,
        // and before anything is printed.
        agent.IAgent_getCommonHeartbeat().beat();

        // correlation from one thread to another
        System.out.println("--- correlation ids (sending side -> receiving side)");
        // Each hop hands one shared carrier object to both sides: the request, the message, the
        // SOAP message or the created job. The two sides never run on the same thread.
        HttpRequest request = new HttpRequest();
        // Each side builds its own Probe inside its Runnable, so the probe is created on the
        // thread that fires it.
        hop("HTTP", () -> new Probe("com.tibco.plugin.http.HttpClient", "execute", "(Lcom/tibco/plugin/http/HttpRequest;)V")
                .tracer(HttpClientCorrelationTracer.class, null, null).call(null, null, request),
                () -> new Probe("com.tibco.plugin.http.HttpServlet", "service", "(Lcom/tibco/plugin/http/HttpRequest;)V")
                .tracer(HttpServerCorrelationTracer.class, null, null).call(null, null, request));
        TibjmsTextMessage message = new TibjmsTextMessage();
        // The sending side sends to the queue "orders.in". The receiving side fires onMessage with
        // a null listener and the same message object.
        hop("JMS", () -> new Probe("com.tibco.tibjms.TibjmsxSessionImp", "send", "(Ljavax/jms/Destination;Ljavax/jms/Message;)V")
                .tracer(JMSClientCorrelationTracer.class, null, null).call(null, null, new TibjmsQueue("orders.in"), message),
                () -> new Probe("com.tibco.plugin.jms.JMSListener", "onMessage", "(Ljava/lang/Object;Ljavax/jms/Message;)V")
                .tracer(JMSServerCorrelationTracer.class, null, null).call(null, null, null, message));
        SoapMessage soapMessage = new SoapMessage();
        // The client side wraps the shared SOAP message in a MessageContext on a fresh
        // SoapRequestor. The server side passes the same message with a plain Object as receiver.
        hop("SOAP", () -> new Probe("com.tibco.bw.soap.share.reqrep.SoapRequestor", "sendReceive",
                "(Lcom/tibco/xml/soap/api/MessageContext;)V").tracer(SOAPClientCorrrelationTracer.class, null, null)
                .call(new SoapRequestor(), null, new MessageContext(soapMessage)),
                () -> new Probe("com.tibco.xml.soap.SoapServer", "service", "(Ljava/lang/Object;Lcom/tibco/xml/soap/api/SoapMessage;)V")
                .tracer(SOAPServerCorrelationTracer.class, null, null).call(new Object(), null, null, soapMessage));
        // The receiving side opens and closes a JobCourier run invocation for the created job with
        // nothing in between. The job itself is the only link to the sending side's createJob.
        Job created = new Job(orders);
        hop("Job", () -> new Probe("com.tibco.pe.core.JobCreator", "createJob", "()Lcom/tibco/pe/core/Job;")
                .tracer(JobCreatorCorrelationTracer.class, null, null).call(created, null),
                () -> {
                    Probe engine = new Probe("com.tibco.pe.core.JobCourier", "run", "(Lcom/tibco/pe/core/Job;)V")
                            .tracer(ProcessCorrelationTracer.class, null, null);
                    engine.exit(engine.enter(null, created), null, null);
                });

        frontendAndBackends();
        webServices();

        System.out.println("--- agent name: " + agent.IAgent_getEnvironmentAdministrator().getAgentName());
        // Index 0 of the clamped job's component names is printed next to its "Actual Path" trace
        // parameter, so the reported path and the real one can be compared.
        System.out.println("--- clamped path: " + clamped.getComponentNameAt(0) + " (Actual Path "
                + clamped.getTraceParameters().get("Actual Path") + ")");
        System.out.println("--- metrics");
        // Every value from the data accumulator factory is printed as key = value, in the map's
        // own iteration order.
        for (Map.Entry<String, Object> metric : agent.IAgent_getDataAccumulatorFactory().getValues().entrySet()) {
            System.out.println(metric.getKey() + " = " + metric.getValue());
        }
        System.out.println("--- events");
        for (String event : agent.getEvents()) {
            System.out.println(event);
        }
    }

    /** One web-service call from a client activity to a provider, and one SOAP fault there; prints their names. */
    private static void webServices() throws Exception {
        System.out.println("--- web services");
        // The same address is used for the client endpoint, for the client transport context and
        // for the context of the message the provider receives.
        String address = "http://orders.example:8080/Orders/submit";
        SoapServiceConfig service = new SoapServiceConfig("urn:orders");
        SoapSendReceiveActivity activity = new SoapSendReceiveActivity(new SoapHttpRequestor(service, "submitOrder",
                new SoapEndpointConfiguration(address)));
        // This context has a null second argument. The server message below gets the quoted
        // "urn:submitOrder" there instead.
        JakartaTransportContext context = new JakartaTransportContext(address, null);
        RequestExecutor executor = new RequestExecutor(context);
        // The client activity's eval carries the detection tracer first and then a blame point
        // tracer named from namespace, service and operation.
        Probe eval = new Probe("com.tibco.plugin.soap.SoapSendReceiveActivity", "eval", "()V")
                .tracer(WebServiceDetectionTracer.class, null, null).tracer(BlamePointTracer.class,
                        "WebServices|Client|{namespace}|{servicename}|{operationname}", WebServicesClientOPFormatterHC.class);
        // The executor's constructor probe has a fixed metric path and no name formatter.
        Probe create = new Probe("com.tibco.xml.soap.impl.transport.RequestExecutor", "<init>", "(Ljava/lang/Object;)V")
                .tracer(RequestExecuterCreationTracer.class, "WebServices|Request Executers", null);
        Probe run = new Probe("com.tibco.xml.soap.impl.transport.RequestExecutor", "run", "()V").tracer(
                WebServiceConsumerTracer.class, "WebServices|Backends|{URI}|{namespace}|{operation}",
                WebServiceBackendNameFormatter.class);
        // Lambdas cannot assign to local variables, so the two invocations are passed out through
        // the slots of this array. Slot 0 holds the client eval and slot 1 holds the executor run.
        InvocationData[] calls = new InvocationData[2];
        // Inside the sending thread, the executor creation fires while eval's invocation is still
        // open. Its run happens later, on a separate receiving thread.
        hop("SOAP request", () -> {
            calls[0] = eval.enter(activity);
            create.call(executor, null, context);
            eval.exit(calls[0], null, null);
        }, () -> calls[1] = run.call(executor, null));

        // The same soaplet is passed as both constructor arguments of the application.
        XDataAdapterSoaplet soaplet = new XDataAdapterSoaplet(service, "submitOrder");
        DefaultSoapApplication application = new DefaultSoapApplication(soaplet, soaplet);
        InvocationData served = new Probe("com.tibco.xml.soap.server.DefaultSoapApplication", "service",
                "(Ljava/lang/Object;Lcom/tibco/xml/soap/api/SoapMessage;)V").tracer(WebServicesBlamePointTracer.class,
                "WebServices|Server|{namespace}|{servicename}|{operationname}", WebServicesServerFormatterHC.class)
                .call(application, null, null, new SoapMessage(new JakartaTransportContext(address, "\"urn:submitOrder\"")));
        // The fault probe fires on the same application with an XiNode that has no name and
        // carries the fault text.
        InvocationData fault = new Probe("com.tibco.xml.soap.server.DefaultSoapApplication", "fault",
                "(Lcom/tibco/xml/datamodel/XiNode;)V").tracer(SOAPFaultTracer.class,
                "WebServices|Server|{namespace}|{operationname}", WebServicesServerFormatter.class)
                .call(application, null, new XiNode(null, "Credit limit exceeded"));
        // The client name is read at index 1, while every other line here reads index 0.
        System.out.println("client: " + calls[0].getComponentNameAt(1));
        System.out.println("consumer: " + calls[1].getComponentNameAt(0) + " " + calls[1].getTraceParameters());
        System.out.println("provider: " + served.getComponentNameAt(0) + " " + served.getTraceParameters());
        System.out.println("fault: " + fault.getComponentNameAt(0));
    }

    /** Runs the sending and the receiving side on threads of their own and prints the id each holds after. */
    private static void hop(String name, Runnable send, Runnable receive) throws Exception {
        // Java evaluates the concatenation from left to right and each onOtherThread call blocks,
        // so the receiving side starts only after the sending side's thread has finished.
        System.out.println(name + ": " + onOtherThread(send) + " -> " + onOtherThread(receive));
    }

    /**
     * An HTTP request starts a job; on an engine thread the job queries a database (once failing) and sends to EMS,
     * then the job ends. Rendezvous dispatches on a queue and on a distributed-queue transport.
     */
    private static void frontendAndBackends() throws Exception {
        // One job is shared by the frontend thread and the engine thread. The frontend thread must
        // finish first, because onOtherThread blocks until it is done.
        Job job = new Job(new Workflow("Orders"));
        Probe frontend = new Probe("com.tibco.plugin.http.HttpEventSource", "onEvent", "()V")
                .tracer(TibcoFrontendTracer.class, "Frontends|Apps|{frontendurl}", FrontendNameFormatter.class);
        // The frontend invocation stays open around createJob, so the job is created while the
        // HTTP event is being handled.
        onOtherThread(() -> {
            InvocationData request = frontend.enter(new HttpEventSource("Orders"));
            new Probe("com.tibco.pe.core.JobCreator", "createJob", "()Lcom/tibco/pe/core/Job;")
                    .tracer(JobCreatorCorrelationTracer.class, null, null).call(job, null);
            frontend.exit(request, null, null);
        });
        Probe engine = new Probe("com.tibco.pe.core.JobCourier", "run", "(Lcom/tibco/pe/core/Job;)V")
                .tracer(ProcessCorrelationTracer.class, null, null);
        // Two tracers sit on the database probe: one for the backend metric and one for errors.
        // The probe is called once normally and then once through thrown().
        Probe database = new Probe("com.tibco.plugin.jdbc.JDBCQueryActivity", "eval", "()V")
                .tracer(CalledBackendTracer.class, "Backends|Orders DB", null)
                .tracer(CalledBackendErrorTracer.class, "Orders DB", null);
        Probe ems = new Probe("com.tibco.tibjms.TibjmsxSessionImp", "send", "(Ljavax/jms/Destination;Ljavax/jms/Message;)V")
                .tracer(EMSBackendTracer.class, "Backends|{emsserver}", EMSBackendFormatter.class);
        Probe jobEnd = new Probe("com.tibco.pe.core.JobPool", "removeJob", "(Lcom/tibco/pe/core/Job;)V")
                .tracer(FrontendRemoveTracer.class, null, null);
        TibjmsTextMessage message = new TibjmsTextMessage();
        // The message ID is set before the send, so the EMS tracer sees the message with its ID in
        // place.
        message.setJMSMessageID("ID:EMS-SERVER.6A1F2B.1");
        // This side runs on a thread named "JobCourier-1" rather than the default "example".
        onOtherThread("JobCourier-1", () -> {
            InvocationData run = engine.enter(null, job);
            database.call(null, null);
            // The failure is reported through the same probe right after the successful call, so
            // one query succeeds and one fails.
            database.thrown(new IllegalStateException("Deadlock on ORDERS"), null);
            ems.call(new TibjmsxSessionImp(new TibjmsConnection("tcp://ems1:7222")), null,
                    new TibjmsQueue("orders.out"), message);
            // As in main, the job is removed before the courier invocation exits.
            jobEnd.call(null, null, job);
            engine.exit(run, null, null);
        });

        // The queue pattern and the transport pattern share this prefix.
        String rv = "Tibco|Transports|RV|";
        // The dispatch receiver is a TibrvImplQueueC wrapping the queue "orders.rv". The queue
        // name and type come from that object.
        new Probe("com.tibco.tibrv.TibrvQueue", "dispatch", "()V")
                .tracer(TibcoBlamePointTracer.class, rv + "{queuetype}|{queuename}", QueueNameFormatter.class)
                .call(new TibrvImplQueueC(new TibrvQueue("orders.rv")), null);
        // One send probe is fired twice: first on a certified-messaging queue transport, then on a
        // plain rvd transport.
        Probe send = new Probe("com.tibco.tibrv.TibrvTransport", "send", "(Lcom/tibco/tibrv/TibrvMsg;)V")
                .tracer(TibcoBlamePointTracer.class, rv + "{transport}", TransportNameFormatter.class);
        // The cast makes null a single argument rather than a null argument array.
        send.call(new TibrvCmQueueTransport(), null, (Object) null);
        send.call(new TibrvRvdTransport(), null, (Object) null);
    }

    /**
     * Threads started through this overload are all named "example".
     */
    private static String onOtherThread(Runnable side) throws Exception {
        return onOtherThread("example", side);
    }

    /**
     * Each call starts a new thread, so nothing one side leaves in thread-local state can reach
     * the other side.
     */
    private static String onOtherThread(String thread, Runnable side) throws Exception {
        // The correlation ID is read from the cross-process data cache on the same thread that ran
        // the side, after it finishes. It is the value that thread holds.
        FutureTask<String> task = new FutureTask<String>(() -> {
            side.run();
            return ComponentTracer.staticGetCrossProcessDataCache().getCorrelationID();
        });
        new Thread(task, thread).start();
        // get() blocks until the side finishes. An exception in the side comes back wrapped in an
        // ExecutionException.
        return task.get();
    }

    /**
     * The arguments must come in name/value pairs, and each parameter gets an empty string as its
     * middle argument. An odd count makes namesAndValues[i + 1] throw
     * ArrayIndexOutOfBoundsException on the last name.
     */
    private static AmiParameterList list(String... namesAndValues) {
        AmiParameterList list = new AmiParameterList();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            list.add(new AmiParameter(namesAndValues[i], "", namesAndValues[i + 1]));
        }
        return list;
    }
}
