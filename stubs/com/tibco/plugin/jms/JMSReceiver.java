// Stand-in for TIBCO BusinessWorks' JMS receiver: its configured destination name.
package com.tibco.plugin.jms;

public class JMSReceiver {

    private final Configuration configuration;

    public JMSReceiver(String destinationName) {
        this.configuration = new Configuration(destinationName);
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    /** The receiver's configuration. */
    public static class Configuration {
        private final String destinationName;

        Configuration(String destinationName) {
            this.destinationName = destinationName;
        }

        public String getDestinationName() {
            return destinationName;
        }
    }
}
