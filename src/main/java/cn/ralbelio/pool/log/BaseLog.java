/*
 * Null-object wrapper for the Log interface: each call goes to the wrapped Log when one was given,
 * and otherwise does nothing. LogFactory returns new BaseLog(null) when it cannot build the
 * configured logger, so callers can keep logging without null checks.
 */
package cn.ralbelio.pool.log;

public class BaseLog implements Log {
	/**
	 * May be null, and it is never reassigned, so a BaseLog built with null stays silent for its
	 * whole life.
	 */
	private Log log;
	public BaseLog(Log log) {
		this.log = log;
	}
	
	/**
	 * With no delegate every is*Enabled check returns false, so callers that test first can skip
	 * building messages that would be dropped anyway.
	 */
	public boolean isDebugEnabled() {
		if(log != null) {
			return log.isDebugEnabled();
		}
		else {
			return false;
		}
		
	}

	public boolean isErrorEnabled() {
		if(log != null) {
			return log.isErrorEnabled();
		}
		else {
			return false;
		}
	}

	public boolean isFatalEnabled() {
		if(log != null) {
			return log.isFatalEnabled();
		}
		else {
			return false;
		}
	}

	public boolean isInfoEnabled() {
		if(log != null) {
			return log.isInfoEnabled();
		}
		else {
			return false;
		}
	}

	public boolean isTraceEnabled() {
		if(log != null) {
			return log.isTraceEnabled();
		}
		else {
			return false;
		}
	}

	public boolean isWarnEnabled() {
		if(log != null) {
			return log.isWarnEnabled();
		}
		else {
			return false;
		}
	}

	/**
	 * With no delegate every log* overload returns without doing anything, including the ones that
	 * take a Throwable.
	 */
	public void logDebug(Object msg) {
		if(log != null) {
			log.logDebug(msg);
		}
		
	}

	public void logDebug(Object msg, Throwable thrown) {
		if(log != null) {
			log.logDebug(msg, thrown);
		}
		
	}

	public void logError(Object msg) {
		if(log != null) {
			this.log.logError(msg);
		}
		
	}

	public void logError(Object msg, Throwable thrown) {
		if(log != null) {
			log.logError(msg, thrown);
		}
	}

	public void logFatal(Object msg) {
		if(log != null) {
			log.logFatal(msg);
		}
	}

	public void logFatal(Object msg, Throwable thrown) {
		if(log != null) {
			log.logFatal(msg, thrown);
		}
	}

	public void logInfo(Object msg) {
		if(log != null) {
			log.logInfo(msg);
		}
	}

	public void logInfo(Object msg, Throwable thrown) {
		if(log != null) {
			log.logInfo(msg, thrown);
		}
	}

	public void logTrace(Object msg) {
		if(log != null) {
			log.logTrace(msg);
		}
	}

	public void logTrace(Object msg, Throwable thrown) {
		if(log != null) {
			log.logTrace(msg, thrown);
		}
	}

	public void logWarn(Object msg) {
		if(log != null) {
			log.logWarn(msg);
		}
	}

	public void logWarn(Object msg, Throwable thrown) {
		if(log != null) {
			log.logWarn(msg, thrown);
		}
	}

}
