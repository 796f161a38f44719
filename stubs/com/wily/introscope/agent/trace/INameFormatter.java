// Stand-in for the CA APM (Introscope) agent's name formatter: fills a metric-name template for a traced call.
package com.wily.introscope.agent.trace;

public interface INameFormatter {

    String INameFormatter_format(String name, InvocationData data);
}
