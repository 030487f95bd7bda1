package cn.ralbelio.pool.util;

/**
 * Process-wide settings held in static fields and shared by every pool in the JVM. A change made
 * through a setter is seen by all of them, and the setters do no synchronization.
 */
public class GBasePoolGlobalConfig {
	/** 数据库连接池是否启动jmx服务，供远程监控. */
	private static Boolean globalJmxMonitorEnable = Boolean.FALSE;
    /**
     * getGlobalJmxMonitorEnable
     * 
     * @return the globalJmxMonitorEnable
     */
    public static Boolean getGlobalJmxMonitorEnable() {
        return globalJmxMonitorEnable;
    }

    public static void setGlobalJmxMonitorEnable(Boolean globalJmxMonitorEnable) {
    	// The parameter shadows the static field, so the assignment must be class-qualified.
    	GBasePoolGlobalConfig.globalJmxMonitorEnable = globalJmxMonitorEnable;
    }
	/** 数据库连接池所启jmx服务的监听地址. */
	private static String globalJmxIP= "127.0.0.1";
	/** 数据库连接池所启jmx服务的监听端口. */
	private static String globalJmxPort = "6699";
	/** 数据库连接池所启jmx服务的名称. */
	private static String globalJmxServiceName = "dsJMX";
	/** 数据库连接池所启jmx服务的密码. */
	private static String globalJmxPwd = "dsJMXpwd";
	/** 全局日志设置. */
	private static String globalLogType = null;

    /**
     * getGlobalJmxIP
     * 
     * @return the globalJmxIP
     */
    public static String getGlobalJmxIP() {
        return globalJmxIP;
    }

    /**
     * setGlobalJmxIP
     * 
     * @param globalJmxIP the globalJmxIP to set
     */
    public static void setGlobalJmxIP(String globalJmxIP) {
        GBasePoolGlobalConfig.globalJmxIP = globalJmxIP;
    }

    /**
     * getGlobalJmxPort
     * 
     * @return the globalJmxPort
     */
    public static String getGlobalJmxPort() {
        // The port is held as a String, not a number.
        return globalJmxPort;
    }

    /**
     * setGlobalJmxPort
     * 
     * @param globalJmxPort the globalJmxPort to set
     */
    public static void setGlobalJmxPort(String globalJmxPort) {
        GBasePoolGlobalConfig.globalJmxPort = globalJmxPort;
    }

    /**
     * getGlobalJmxServiceName
     * 
     * @return the globalJmxServiceName
     */
    public static String getGlobalJmxServiceName() {
        return globalJmxServiceName;
    }

    /**
     * setGlobalJmxServiceName
     * 
     * @param globalJmxServiceName the globalJmxServiceName to set
     */
    public static void setGlobalJmxServiceName(String globalJmxServiceName) {
    	GBasePoolGlobalConfig.globalJmxServiceName = globalJmxServiceName;
    }

    /**
     * getGlobalLogType
     * 
     * @return the globalLogType
     */
    public static String getGlobalLogType() {
        // This is null unless set; there is no default log type.
        return globalLogType;
    }

    /**
     * setGlobalLogType
     * 
     * @param globalLogType the globalLogType to set
     */
    public static void setGlobalLogType(String globalLogType) {
    	GBasePoolGlobalConfig.globalLogType = globalLogType;
    }

    /**
     * getGlobalJmxPwd
     * 
     * @return the globalJmxPwd
     */
    public static String getGlobalJmxPwd() {
        return globalJmxPwd;
    }

    /**
     * setGlobalJmxPwd
     * 
     * @param globalJmxPwd the globalJmxPwd to set
     */
    public static void setGlobalJmxPwd(String globalJmxPwd) {
    	GBasePoolGlobalConfig.globalJmxPwd = globalJmxPwd;
    }
}
