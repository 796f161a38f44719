// Stand-in for the CA APM (Introscope) agent's logging channel: exactly the methods that the extension's
// TibcoBWUtils.ProtectedLogger overrides.
package com.wily.util.feedback;

public interface IModuleFeedbackChannel {

    void debug(Module module, String what);

    void debug(Module module, String what, Throwable throwable);

    void debug(String what);

    void debug(String what, Throwable throwable);

    void debug(Throwable throwable);

    void error(Module module, String what);

    void error(Module module, String what, Throwable throwable);

    void error(String what);

    void error(String what, Throwable throwable);

    void error(Throwable throwable);

    String getApplicationName();

    SeverityLevel getEffectiveLevel(Module module);

    SeverityLevel getLevel(Module module);

    String getModuleName();

    void info(Module module, String what);

    void info(Module module, String what, Throwable throwable);

    void info(String what);

    void info(String what, Throwable throwable);

    boolean isDebugEnabled();

    boolean isDebugEnabled(Module module);

    boolean isErrorEnabled(Module module);

    boolean isInfoEnabled(Module module);

    boolean isLogEnabled(SeverityLevel severityLevel, Module module);

    boolean isTraceEnabled(Module module);

    boolean isVerboseEnabled();

    boolean isVerboseEnabled(Module module);

    boolean isWarningEnabled(Module module);

    void log(SeverityLevel severityLevel, Module module, String what);

    void log(SeverityLevel severityLevel, Module module, String what, Throwable throwable);

    void logImmediate(SeverityLevel severityLevel, Module module, String what);

    void logImmediate(SeverityLevel severityLevel, Module module, String what, Throwable throwable);

    void setLevel(SeverityLevel level, Module module);

    void trace(Module module, String what);

    void trace(Module module, String what, Throwable throwable);

    void verbose(Module module, String what);

    void verbose(Module module, String what, Throwable throwable);

    void verbose(String what);

    void verbose(String what, Throwable throwable);

    void warn(Module module, String what);

    void warn(Module module, String what, Throwable throwable);

    void warn(String what);

    void warn(String what, Throwable throwable);
}
