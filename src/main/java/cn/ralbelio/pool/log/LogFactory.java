/*
 * Builds Log instances by reflection from a class name that has a public constructor taking one
 * String, the logger name. Any failure switches the static hasConfedLogClass off for the rest of
 * the run. After that, every call returns a silent BaseLog without trying reflection again.
 */
package cn.ralbelio.pool.log;

import java.lang.reflect.Constructor;

public class LogFactory {
	private static boolean hasConfedLogClass = true;// 默认为true
	private static String log_class_name = "cn.ralbelio.pool.log.Log4JLogger";// 默认log4j打印日志
	
	/**
	 * Only affects loggers created afterwards; classes that fetch their logger in a static field
	 * initializer keep whatever class was set when they were loaded.
	 */
	public static void initLogClassName(String log_cn_name) {
		log_class_name = log_cn_name;
	}
	
	public static String getLogClassName() {
		return log_class_name;
	}

    /**
     * 允许其它项目提供默认日志类，否则，返回不输出日志的BaseLog
     * @param loggerName name
     * @return Log
     */
	public static Log getLogger(String loggerName) {
		return  getLogger(log_class_name, loggerName);
	}

	public static Log getLogger(String loggerClassName, String name) {
		Log log = null;
		if (hasConfedLogClass) {
			try {
				Class c = null;
				try {
					c = Class.forName(loggerClassName);
				} catch(ClassNotFoundException e) {
					// A simple name falls back to this package, e.g. "Log4JLogger" becomes
					// cn.ralbelio.pool.log.Log4JLogger.
					c = Class.forName(Log.class.getPackage().getName() + "." + loggerClassName);
				}
				
				Constructor consturctor = c.getConstructor(new Class []{String.class});
				log = (Log) consturctor.newInstance(new Object [] {name});				
			} catch (Exception e) {
				hasConfedLogClass = false;
				// 加载失败时不再尝试，后续返回不输出日志的BaseLog，不影响使用
				String otherMessage = "";
				// A null name makes Class.forName throw NullPointerException, which bypasses the
				// package fallback and ends here with the null message.
				if (loggerClassName != null && loggerClassName.trim().length() != 0){
					otherMessage = "Logger class '" + loggerClassName + "' does not implement the '" + Log.class.getName() + "' interface";
					e.printStackTrace();
				}else{
					otherMessage = "log class is null!";
				}
				System.err.println(otherMessage);
			}
		}
		if (log == null) {
			log = new BaseLog(log);
		}
		return log;
	}
}
