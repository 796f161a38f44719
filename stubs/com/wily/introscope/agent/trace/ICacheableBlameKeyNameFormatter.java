// Stand-in for the CA APM (Introscope) agent's name formatter with a cache key, written from what the
// extension implements.
package com.wily.introscope.agent.trace;

import com.wily.util.feedback.IModuleFeedbackChannel;

public interface ICacheableBlameKeyNameFormatter extends INameFormatter {

    Object getObjectKey(IModuleFeedbackChannel feedback, int tracerIndex, InvocationData data);
}
