// Stand-in for the CA APM (Introscope) agent's trace-parameter callback, written from what the extension
// implements.
package com.wily.introscope.agent.trace;

import java.util.Map;

public interface IInvocationDataParameterCallback {

    void IInvocationDataParameterCallback_addParameters(InvocationData data, Map params);
}
