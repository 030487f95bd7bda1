/*
 * Holds the constant values the pool shares: partition status codes, system separators,
 * configuration and message file names, counter operation names, and the balancer parameter keys
 * GBasePool uses. It also holds the default name for the node status judge.
 */
package cn.ralbelio.pool.constants;

/**
 * 
 * 常量类
 * 
 */
public class CmmConstants {
	/**
	 * GBasePoolPartition 活跃状态
	 */
	public static int PARTITION_STATUS_VALID = 1;
	/**
	 * Status codes for a partition: 1 for usable and 2 for not usable.
	 */
	public static int PARTITION_STATUS_INVALID = 2;

	/**
	 * 当前系统的分隔符.
	 */
	public static String SYSTEM_LINE_SEPARARATOR = System.getProperty(
			"line.separator");

	/**
	 * 文件分隔符.
	 */
	public static String SYSTEM_FILE_SEPARARATOR = System.getProperty(
			"file.separator");

	/**
	 * 配置文件名称。
	 */
	public static String CONF_FILE_NAME = "gbase-pool-conf";

	/**
	 * 配置文件后缀名称。
	 */
	public static String POSTFIX_XML = ".xml";
	
	/**
	 * 配置文件后缀名称。
	 */
	public static String POSTFIX_PROPERTIES = ".properties";

	/**
	 * 错误信息配置文件名称。
	 */
	public static String ERR_PROPERTIES_FILE = "message.properties";

	public static String DEFAULT_DS_NAME = "default";

	public static String METHED_TYPE_SET = "set";

	public static String METHED_TYPE_GET = "get";

	public static String HALF_ANGLE_POINT = ".";

	public static String HALF_ANGLE_COMMA = ",";

	/**
	 * GBasePool starts its error message from this value before choosing the real text.
	 */
	public static String BLANK = "";

	public static String SEMICOLON = ";";

	/**
	 * GBase DriverName
	 */
	public static String GBASE_JDBC_DRIVER_NAME = "com.gbase.jdbc.Driver";

	/**
	 * Operation names passed to Util.gbasePoolActiveMinusMinusOrPlusPlus. GBasePool uses PLUS_PLUS
	 * to reserve an active slot and MINUS_MINUS to give it back on failure.
	 */
	public static String OPTION_TYPE_PLUS_PLUS = "OPTION_TYPE_PLUS_PLUS";

	public static String OPTION_TYPE_MINUS_MINUS = "OPTION_TYPE_MINUS_MINUS";

	/**
	 * 负载均衡相关信息
	 */
	public static String LBS_INIT_ALL_NODE_BASIC_INFO_KEY = "LBS_INIT_ALL_NODE_BASIC_INFO_KEY";

	/**
	 * Keys of the params map GBasePool hands to the balancer factory; the first maps to the
	 * partition manager's FIFO queue, and this one maps to the manager itself.
	 */
	public static String LBS_INIT_ALL_PARTITIONS_INFO_INFO_KEY = "LBS_INIT_ALL_PARTITIONS_INFO_INFO_KEY";

	/**
	 * 负载均衡对应的实现类相关信息配置文件.
	 */
	public static final String LBS_CLASS_FULL_NAME_PROPERTIES_FILE_NAME = "LBSInfo.properties";

	/**
	 * 此项属性掌管一个节点如何去判断该节点为有效或无效的实现类相关信息配置文件。
	 */
	public static final String NODE_POOL_PARTITION_STATUS_JUDGE_CLASS_FULL_NAME_PROPERTIES_FILE_NAME = "nodePoolPartitionStatusJudge.properties";

	/**
	 * 如果没有在NODE_POOL_PARTITION_STATUS_JUDGE_CLASS_FULL_NAME_PROPERTIES_FILE_NAME
	 * 配置文件中设置相关属性。这个是默认。
	 */
	public static final String NPPSJ_DEFALUT = "TI";
	
	/**
	 * TI对应的参数
	 */
	public static final String NPPSJ_INIT_ARGS_PARTITION_KEY = "NPPSJ_INIT_ARGS_PARTITION_KEY";

	/**
	 * 连接超时时jdbc返回的错误信息。
	 */
	public static final String ERR_CONNECTION_TIMEOUT_MSGID = "connect timed out";
	
	/**
	 * 连接池的版本信息
	 */
	public static final String GBASE_POOL_VERSION = "8.3.1.5-buildx.y";
	
	/**
	 * gbase-pool全局配置文件前缀
	 */
	public final static String GBASE_GLOBAL_CONF_PREFIX = "cn.ralbelio.global.";

	// Constructor
	private CmmConstants() {
	}

}
