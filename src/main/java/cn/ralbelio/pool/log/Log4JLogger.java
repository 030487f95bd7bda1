/*
 * Adapts a log4j Logger, looked up by name in the constructor, to the Log interface. Level checks
 * map onto log4j levels, and each message goes through Logger.log with this class's name, so log4j
 * reports the calling code, not this adapter, as the source location.
 */
package cn.ralbelio.pool.log;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Log4JLogger implements Log{
	private Logger logger;

	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	public boolean isErrorEnabled() {
		return logger.isEnabledFor(Level.ERROR);
	}

	public boolean isFatalEnabled() {
		return logger.isEnabledFor(Level.FATAL);
	}

	public boolean isInfoEnabled() {
		return logger.isInfoEnabled();
	}

	public boolean isTraceEnabled() {
		return logger.isDebugEnabled();
	}

	public boolean isWarnEnabled() {
		return logger.isEnabledFor(Level.WARN);
	}

	public void logDebug(Object msg) {
		// Passing Log4JLogger's class name as the caller's fully qualified name lets log4j skip
		// this frame when it records location; the null Throwable means no stack trace is
		// attached.
		logger.log(Log4JLogger.class.getName(), Level.DEBUG, msg, null);
	}

	public void logDebug(Object msg, Throwable thrown) {
		logger.log(Log4JLogger.class.getName(), Level.DEBUG, msg, thrown);
	}

	public void logError(Object msg) {
		logger.log(Log4JLogger.class.getName(), Level.ERROR, msg, null);
	}

	public void logError(Object msg, Throwable thrown) {
		logger.log(Log4JLogger.class.getName(), Level.ERROR, msg, thrown);
	}

	public void logFatal(Object msg) {
		logger.log(Log4JLogger.class.getName(), Level.FATAL, msg, null);
	}

	public void logFatal(Object msg, Throwable thrown) {
		logger.log(Log4JLogger.class.getName(), Level.FATAL, msg, thrown);
	}

	public void logInfo(Object msg) {
		logger.log(Log4JLogger.class.getName(), Level.INFO, msg, null);
	}

	public void logInfo(Object msg, Throwable thrown) {
		logger.log(Log4JLogger.class.getName(), Level.INFO, msg, thrown);
	}

	/**
	 * Both trace overloads have empty bodies, so trace messages are dropped.
	 */
	public void logTrace(Object msg) {
	}

	public void logTrace(Object msg, Throwable thrown) {
	}

	public void logWarn(Object msg) {
		logger.log(Log4JLogger.class.getName(), Level.WARN, msg, null);
	}

	public void logWarn(Object msg, Throwable thrown) {
		logger.log(Log4JLogger.class.getName(), Level.WARN, msg, thrown);
	}
	
	/**
	 * LogFactory finds this constructor by reflection through its single String parameter, so that
	 * signature must stay as it is.
	 */
	public Log4JLogger(String name) {
		logger = Logger.getLogger(name);
	}

}
