// Stand-in for the CA APM (Introscope) agent's blame-stack entry, written from what the extension names.
package com.wily.introscope.agent.blamestackfeature;

public class BlameStackFeatureStackEntry {
}
