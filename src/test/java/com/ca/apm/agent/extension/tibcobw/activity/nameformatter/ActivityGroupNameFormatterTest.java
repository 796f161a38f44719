/*
 * Checks how group activities are named when a blame-point probe fires on their eval method:
 * loops, transactions, critical sections and process groups, with each of three formatters. Also
 * checks that the cached name key differs between a group's start and its end. Each helper sets
 * the group's start flag before calling the probe, so one group object gives both names. Each
 * group gets its type from a small config element holding one schema entry.
 */
package com.ca.apm.agent.extension.tibcobw.activity.nameformatter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.tibco.pe.core.ActivityGroup;
import com.tibco.pe.core.CriticalSectionGroup;
import com.tibco.pe.core.LoopGroup;
import com.tibco.pe.core.ProcessGroup;
import com.tibco.pe.core.TransactionGroup;
import com.tibco.pe.load.ProcessModelSchema;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiNode;
import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.Probe;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;

import org.junit.jupiter.api.Test;

class ActivityGroupNameFormatterTest {

    /**
     * Builds a config element in the process model namespace with one child entry, which supplies
     * the group type these tests vary.
     */
    private static XiNode config(ExpandedName entry, String value) {
        return new XiNode(ExpandedName.makeName(ProcessModelSchema.NAMESPACE, "config"), null)
                .appendChild(new XiNode(entry, value));
    }

    /** The name a group activity gets when the engine enters it at its start or end. */
    private static String name(ActivityGroup group, boolean start, Class<? extends INameFormatter> formatter,
            String template) {
        // The Start or End part of the name follows this flag, so it has to be set before the
        // probe fires.
        group.setStartOfGroup(start);
        return new Probe(group.getClass().getName(), "eval", "(Lcom/tibco/pe/core/Job;)V")
                .tracer(BlamePointTracer.class, template, formatter).call(group, null).getComponentNameAt(0);
    }

    @Test
    void namesLoopTransactionCriticalSectionAndProcessGroupsAtStartAndEnd() {
        LoopGroup loop = new LoopGroup("Each Order", config(ProcessModelSchema.GROUP_TYPE, "inputLoop"));
        TransactionGroup transaction = new TransactionGroup("Save",
                config(ProcessModelSchema.TRANSACTION_TYPE, "JDBCTransaction"));
        // One template serves all the group kinds, and {groupaction} expands differently for each.
        // For example, an inputLoop loop at its start becomes iterate|Start, and a JDBCTransaction
        // group at its end becomes JDBC Transaction|End.
        String group = "Tibco|Groups|{groupaction}";

        assertEquals("Tibco|Groups|iterate|Start", name(loop, true, ActivityGroupNameFormatterHC.class, group));
        assertEquals("Tibco|Groups|iterate|End", name(loop, false, ActivityGroupNameFormatterHC.class, group));
        assertEquals("Tibco|Groups|JDBC Transaction|End",
                name(transaction, false, ActivityGroupNameFormatterHC.class, group));
        // Critical sections name the lock scope and an action instead of Start/End. lock1 gives
        // Single Group and sharedLock1 gives Multiple Group, and the start flag picks lock or
        // unlock.
        assertEquals("Tibco|Groups|Critical Section|Single Group|lock", name(new CriticalSectionGroup("Stock", null,
                "lock1"), true, ActivityGroupNameFormatterHC.class, group));
        assertEquals("Tibco|Groups|Critical Section|Multiple Group|unlock", name(new CriticalSectionGroup("Stock",
                null, "sharedLock1"), false, ActivityGroupNameFormatterHC.class, group));
        // A process group uses its own {processgroupaction} placeholder, which here expands to
        // just Start or End.
        assertEquals("Tibco|Groups|Start", name(new ProcessGroup("Flow", null), true,
                ActivityGroupNameFormatterHC.class, "Tibco|Groups|{processgroupaction}"));
    }

    /** The blame key the agent caches the group's name under, at its start or end. */
    private static Object key(ActivityGroup group, boolean start) {
        // No tracer is attached here; the probe call only supplies the invocation data that getKey
        // reads.
        group.setStartOfGroup(start);
        InvocationData data = new Probe(group.getClass().getName(), "eval", "(Lcom/tibco/pe/core/Job;)V")
                .call(group, null);
        // Both calls use the same template, so the key must depend on the start flag. If it did
        // not, start and end would share one cached name.
        return new ActivityGroupNameFormatterHC(Agent.instance()).getKey(null, "Tibco|Groups|{groupaction}", data);
    }

    @Test
    void loopAndTransactionGroupsAreCachedApartAtStartAndEnd() {
        LoopGroup loop = new LoopGroup("Each Order", config(ProcessModelSchema.GROUP_TYPE, "inputLoop"));
        TransactionGroup transaction = new TransactionGroup("Save",
                config(ProcessModelSchema.TRANSACTION_TYPE, "JDBCTransaction"));

        assertNotEquals(key(loop, true), key(loop, false));
        assertNotEquals(key(transaction, true), key(transaction, false));
    }

    @Test
    void theExtendedFormatterAddsTheActivityName() {
        // The pipe in the activity name would split the metric path, and the expected Each-Order
        // shows it replaced by a dash. A while loop expands to While_true.
        LoopGroup loop = new LoopGroup("Each|Order", config(ProcessModelSchema.GROUP_TYPE, "while"));

        assertEquals("Tibco|Groups|While_true|Start|Each-Order",
                name(loop, true, ActivityExtendedFormatter.class, "Tibco|Groups|{groupaction}|{activityname}"));
    }

    @Test
    void theFieldFormatterNamesGroupsToo() {
        LoopGroup loop = new LoopGroup("Each Order", config(ProcessModelSchema.GROUP_TYPE, "repeat"));

        // With the field formatter, a repeat loop expands to Repeat_until_True and a process group
        // at its end to just End.
        assertEquals("Tibco|Groups|Repeat_until_True|End",
                name(loop, false, ActivityGroupNameFormatterField.class, "Tibco|Groups|{groupaction}"));
        assertEquals("Tibco|Groups|End", name(new ProcessGroup("Flow", null), false,
                ActivityGroupNameFormatterField.class, "Tibco|Groups|{processgroupaction}"));
    }
}
