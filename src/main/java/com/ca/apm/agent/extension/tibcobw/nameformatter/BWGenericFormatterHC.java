/*
 * Fills the {namespace}, {servicename} and {operationname} placeholders of a blame-key name
 * template with values for one invocation. For each placeholder present in the name, the code
 * first reads a value cached in the InvocationData map. If that value is missing or is the
 * "Unknown…" default, it calls an overridable getter. It then makes the value resource-safe,
 * writes it back to the map for later formatting of the same invocation, and substitutes it into
 * the name. The base getters only log and return defaults, so subclasses must override them to
 * supply real values.
 */
package com.ca.apm.agent.extension.tibcobw.nameformatter;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.ICacheableBlameKeyNameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.StringUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;

public abstract class BWGenericFormatterHC implements ICacheableBlameKeyNameFormatter
{
    private final IAgent fAgent;

    public BWGenericFormatterHC(final IAgent agent)
    {
        fAgent = agent;

    }

    public IAgent getAgent()
    {
        return fAgent;
    }

    /**
     * Default is not null, so it passes the null check below and "UnknownNamespace" ends up
     * substituted and cached; on the next formatting the cached default triggers another call to
     * this getter.
     */
    public String getNamespace(final InvocationData data)
    {
        TibcoBWUtils.getLogger().debug(data.toString());
        return "UnknownNamespace";
    }

    /**
     * The instrumented object itself serves as the key under which this formatter's result is
     * cached.
     */
    @Override
    public Object getObjectKey(final IModuleFeedbackChannel feedbackchannel, final int backendTracerIndex, final InvocationData data)
    {

        return data.getInvocationObject();
    }

    public String getOperationName(final InvocationData data)
    {
        TibcoBWUtils.getLogger().debug(data.toString());
        return "UnknownOperationName";

    }

    public String getWebServiceURI(final InvocationData data)
    {
        TibcoBWUtils.getLogger().debug(data.toString());
        return "UnknownServiceName";

    }

    /**
     * A null template is returned unchanged as null.
     */
    public String INameFormatter_format(String name, final InvocationData data)
    {

        if (name != null)
            name = whenNameExist(name, data);

        return name;
    }

    private String namespaceExist(final InvocationData data, final boolean isDebugEnabled, String name)
    {
        String namespace = null;
        namespace = (String) data.get("com.ca.apm.agent.extension.tibcobw.NamespaceKey");
        // A cached "UnknownNamespace" counts as absent, so the getter gets another chance to
        // produce a real name.
        if ((namespace == null) || namespace.equals("UnknownNamespace"))
        {
            namespace = getNamespace(data);

            // Returns the bare default instead of the template, dropping the rest of the name;
            // e.g. "{namespace}|{servicename}" becomes just "UnknownNamespace".
            if (namespace == null)
                return "UnknownNamespace";

        }

        namespace = TibcoBWUtils.formatToBeResourceSafe(namespace);

        if (isDebugEnabled)
            TibcoBWUtils.getLogger().debug("Found Namespace: " + namespace);

        // Caching the formatted value lets later calls for the same invocation skip getNamespace
        // and reformatting.
        data.put("com.ca.apm.agent.extension.tibcobw.NamespaceKey", namespace);

        name = StringUtils.replace(name, "{namespace}", namespace);

        return name;
    }

    private String serviceExist(final InvocationData data, final boolean isDebugEnabled, String name)
    {
        String webServiceURI = null;
        webServiceURI = (String) data.get("com.ca.apm.agent.extension.tibcobw.ServiceNameKey");
        if ((webServiceURI == null) || webServiceURI.equals("UnknownServiceName"))
        {
            webServiceURI = getWebServiceURI(data);

            // Same rule as for the namespace: a null service URI replaces the whole name with
            // "UnknownServiceName".
            if (webServiceURI == null)
                return "UnknownServiceName";
        }

        webServiceURI = TibcoBWUtils.formatToBeResourceSafe(webServiceURI);
        if (isDebugEnabled)
            TibcoBWUtils.getLogger().debug("Found WebService URI: " + webServiceURI);

        data.put("com.ca.apm.agent.extension.tibcobw.ServiceNameKey", webServiceURI);
        name = StringUtils.replace(name, "{servicename}", webServiceURI);

        return name;
    }

    private String whenNameExist(String name, final InvocationData data)
    {
        String operationName = null;
        final boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();

        // Placeholders are resolved in a fixed order. If an earlier step returns an "Unknown…"
        // default, the later placeholders are no longer in the name, so their checks find nothing
        // and their getters are never called.
        if (name.indexOf("{namespace}", 0) >= 0)
            name = namespaceExist(data, isDebugEnabled, name);

        if (name.indexOf("{servicename}", 0) >= 0)
            name = serviceExist(data, isDebugEnabled, name);

        if (name.indexOf("{operationname}", 0) >= 0)
        {

            operationName = (String) data.get("com.ca.apm.agent.extension.tibcobw.OperationNameKey");
            if ((operationName == null) || operationName.equals("UnknownOperationName"))
            {

                operationName = getOperationName(data);
                // A null operation name discards the template and any substitutions already made,
                // returning only the default.
                if (operationName == null)
                    return "UnknownOperationName";
            }
            operationName = TibcoBWUtils.formatToBeResourceSafe(operationName);
            if (isDebugEnabled)
                TibcoBWUtils.getLogger().debug("Found OperationName: " + operationName);

            data.put("com.ca.apm.agent.extension.tibcobw.OperationNameKey", operationName);

            name = StringUtils.replace(name, "{operationname}", operationName);
        }

        return name;

    }

}
