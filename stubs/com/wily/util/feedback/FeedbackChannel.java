// Stand-in for the CA APM (Introscope) agent's log: prints one line per message with its level and module,
// and keeps the lines so that the host can read back what the extension logged.
package com.wily.util.feedback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FeedbackChannel implements IModuleFeedbackChannel {

    private final String applicationName;
    private final Module defaultModule;
    private final SeverityLevel defaultLevel;
    private final Map<String, SeverityLevel> levels = new ConcurrentHashMap<String, SeverityLevel>();
    private final List<String> lines = new ArrayList<String>();

    public FeedbackChannel(String applicationName, Module defaultModule, SeverityLevel defaultLevel) {
        this.applicationName = applicationName;
        this.defaultModule = defaultModule;
        this.defaultLevel = defaultLevel;
    }

    /** The lines logged so far, oldest first. */
    public synchronized List<String> getLines() {
        return new ArrayList<String>(lines);
    }

    public void debug(Module module, String what) {
        log(SeverityLevel.DEBUG, module, what);
    }

    public void debug(Module module, String what, Throwable throwable) {
        log(SeverityLevel.DEBUG, module, what, throwable);
    }

    public void debug(String what) {
        log(SeverityLevel.DEBUG, defaultModule, what);
    }

    public void debug(String what, Throwable throwable) {
        log(SeverityLevel.DEBUG, defaultModule, what, throwable);
    }

    public void debug(Throwable throwable) {
        log(SeverityLevel.DEBUG, defaultModule, throwable.getMessage(), throwable);
    }

    public void error(Module module, String what) {
        log(SeverityLevel.ERROR, module, what);
    }

    public void error(Module module, String what, Throwable throwable) {
        log(SeverityLevel.ERROR, module, what, throwable);
    }

    public void error(String what) {
        log(SeverityLevel.ERROR, defaultModule, what);
    }

    public void error(String what, Throwable throwable) {
        log(SeverityLevel.ERROR, defaultModule, what, throwable);
    }

    public void error(Throwable throwable) {
        log(SeverityLevel.ERROR, defaultModule, throwable.getMessage(), throwable);
    }

    public String getApplicationName() {
        return applicationName;
    }

    public SeverityLevel getEffectiveLevel(Module module) {
        SeverityLevel level = getLevel(module);
        return level == null ? defaultLevel : level;
    }

    public SeverityLevel getLevel(Module module) {
        return levels.get(module.getName());
    }

    public String getModuleName() {
        return defaultModule.getName();
    }

    public void info(Module module, String what) {
        log(SeverityLevel.INFO, module, what);
    }

    public void info(Module module, String what, Throwable throwable) {
        log(SeverityLevel.INFO, module, what, throwable);
    }

    public void info(String what) {
        log(SeverityLevel.INFO, defaultModule, what);
    }

    public void info(String what, Throwable throwable) {
        log(SeverityLevel.INFO, defaultModule, what, throwable);
    }

    public boolean isDebugEnabled() {
        return isDebugEnabled(defaultModule);
    }

    public boolean isDebugEnabled(Module module) {
        return isLogEnabled(SeverityLevel.DEBUG, module);
    }

    public boolean isErrorEnabled(Module module) {
        return isLogEnabled(SeverityLevel.ERROR, module);
    }

    public boolean isInfoEnabled(Module module) {
        return isLogEnabled(SeverityLevel.INFO, module);
    }

    public boolean isLogEnabled(SeverityLevel severityLevel, Module module) {
        return getEffectiveLevel(module).includes(severityLevel);
    }

    public boolean isTraceEnabled(Module module) {
        return isLogEnabled(SeverityLevel.TRACE, module);
    }

    public boolean isVerboseEnabled() {
        return isVerboseEnabled(defaultModule);
    }

    public boolean isVerboseEnabled(Module module) {
        return isLogEnabled(SeverityLevel.VERBOSE, module);
    }

    public boolean isWarningEnabled(Module module) {
        return isLogEnabled(SeverityLevel.WARN, module);
    }

    public void log(SeverityLevel severityLevel, Module module, String what) {
        log(severityLevel, module, what, null);
    }

    public void log(SeverityLevel severityLevel, Module module, String what, Throwable throwable) {
        if (isLogEnabled(severityLevel, module)) {
            logImmediate(severityLevel, module, what, throwable);
        }
    }

    public void logImmediate(SeverityLevel severityLevel, Module module, String what) {
        logImmediate(severityLevel, module, what, null);
    }

    public synchronized void logImmediate(SeverityLevel severityLevel, Module module, String what, Throwable throwable) {
        String line = "[" + severityLevel + "] [" + module + "] " + what + (throwable == null ? "" : " (" + throwable + ")");
        lines.add(line);
        System.out.println(line);
    }

    public void setLevel(SeverityLevel level, Module module) {
        levels.put(module.getName(), level);
    }

    public void trace(Module module, String what) {
        log(SeverityLevel.TRACE, module, what);
    }

    public void trace(Module module, String what, Throwable throwable) {
        log(SeverityLevel.TRACE, module, what, throwable);
    }

    public void verbose(Module module, String what) {
        log(SeverityLevel.VERBOSE, module, what);
    }

    public void verbose(Module module, String what, Throwable throwable) {
        log(SeverityLevel.VERBOSE, module, what, throwable);
    }

    public void verbose(String what) {
        log(SeverityLevel.VERBOSE, defaultModule, what);
    }

    public void verbose(String what, Throwable throwable) {
        log(SeverityLevel.VERBOSE, defaultModule, what, throwable);
    }

    public void warn(Module module, String what) {
        log(SeverityLevel.WARN, module, what);
    }

    public void warn(Module module, String what, Throwable throwable) {
        log(SeverityLevel.WARN, module, what, throwable);
    }

    public void warn(String what) {
        log(SeverityLevel.WARN, defaultModule, what);
    }

    public void warn(String what, Throwable throwable) {
        log(SeverityLevel.WARN, defaultModule, what, throwable);
    }
}
