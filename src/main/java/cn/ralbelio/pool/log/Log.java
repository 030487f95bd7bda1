/*
 * Declares the logging calls the pool makes: for each of six levels (trace, debug, info, warn,
 * error, fatal) an is...Enabled check and two log methods, one taking a message object alone and
 * one adding a Throwable.
 */
package cn.ralbelio.pool.log;

/**
 * The pool's logging interface. LogFactory creates it; Log4JLogger and BaseLog implement it.
 */
public interface Log {
	boolean isDebugEnabled();

	boolean isErrorEnabled();

	boolean isFatalEnabled();

	boolean isInfoEnabled();

	boolean isTraceEnabled();

	boolean isWarnEnabled();

	void logDebug(Object msg);

	void logDebug(Object msg, Throwable thrown);

	void logError(Object msg);

	void logError(Object msg, Throwable thrown);

	void logFatal(Object msg);

	void logFatal(Object msg, Throwable thrown);

	void logInfo(Object msg);

	void logInfo(Object msg, Throwable thrown);

	void logTrace(Object msg);

	void logTrace(Object msg, Throwable thrown);

	void logWarn(Object msg);

	void logWarn(Object msg, Throwable thrown);
}
