// Stand-in for the CA APM (Introscope) agent's per-thread stack of traced calls. The host pushes each traced
// call on entry and pops it on exit; when a thread's stack starts, the blame-stack features are made for it.
package com.wily.introscope.agent.blame;

import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.trace.IStackElement;

import java.util.ArrayDeque;
import java.util.Deque;

public final class VirtualStack {

    private static final ThreadLocal<Deque<IStackElement>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    private VirtualStack() {
    }

    public static IStackElement peek() {
        return STACK.get().peek();
    }

    public static void push(IStackElement element) {
        if (STACK.get().isEmpty()) {
            Agent.instance().getBlameStackFeatureAdministrator().startStack();
        }
        STACK.get().push(element);
    }

    public static void pop() {
        STACK.get().pop();
    }

    public static TransactionCache getTransactionCache() {
        return new TransactionCache();
    }

    /** Stand-in for the agent's per-thread transaction cache: the thread it belongs to. */
    public static final class TransactionCache {
        private final Thread thread = Thread.currentThread();

        public Thread getThread() {
            return thread;
        }
    }
}
