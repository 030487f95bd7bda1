package cn.ralbelio.pool.constants;

/**
 * 
 * DEBUG模式的一些参数
 * 
 */
public class LOG_CONSTANTS {
	/**
	 * CURRENT_STATUS_ACTIVE_COUNT.
	 */
	public final static String CURRENT_STATUS_ACTIVE_COUNT = "CURRENT_STATUS_ACTIVE_COUNT";

	/**
	 * CURRENT_STATUS_NODE_ID.
	 */
	public final static String CURRENT_STATUS_NODE_ID = "CURRENT_STATUS_NODE_ID";

	/**
	 * CURRENT_STATUS_PARTITION_STATUS.
	 */
	public final static String CURRENT_STATUS_PARTITION_STATUS = "CURRENT_STATUS_PARTITION_STATUS";

	/**
	 * CURRENT_STATUS_AIDLE_COUNT.
	 */
	public final static String CURRENT_STATUS_AIDLE_COUNT = "CURRENT_STATUS_AIDLE_COUNT";

	/**
	 * CURRENT_STATUS_BUSY_COUNT.
	 */
	public final static String CURRENT_STATUS_BUSY_COUNT = "CURRENT_STATUS_BUSY_COUNT";

	/**
	 * CURRENT_STATUS_AIDLE_MIN.
	 */
	public final static String CURRENT_STATUS_AIDLE_MIN = "CURRENT_STATUS_AIDLE_MIN";

	/**
	 * CURRENT_STATUS_AIDLE_MAX.
	 */
	public final static String CURRENT_STATUS_AIDLE_MAX = "CURRENT_STATUS_AIDLE_MAX";

	/**
	 * CURRENT_STATUS_INIT_SIZE.
	 */
	public final static String CURRENT_STATUS_INIT_SIZE = "CURRENT_STATUS_INIT_SIZE";

	/**
	 * GLOBAL_CONF_XML_NODE_NAME.
	 */
	public final static String GLOBAL_CONF_XML_NODE_NAME = "ds-global";
}
