/*
 * Loads a properties resource whose keys are short status-check type names and whose values are
 * full class names. The entries go into a shared Hashtable once, when the class is initialised.
 * getNPPSJClassFullNameByNPPSJType answers lookups from that table, and NPPSJudgesFactory uses it
 * to pick the class to build. If the resource can't be read, the error is logged and the table
 * stays empty, so every later lookup throws.
 */
package cn.ralbelio.pool.nodeStatus;

import cn.ralbelio.pool.constants.CmmConstants;
import cn.ralbelio.pool.log.Log;
import cn.ralbelio.pool.log.LogFactory;
import cn.ralbelio.pool.util.ErrMessage;
import cn.ralbelio.pool.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * gbase 节点池检查实现类管理
 */
public class NodePoolPartitionStstusJudgesManager {
	private static Log log = LogFactory.getLogger(NodePoolPartitionStstusJudgesManager.class.getName());
	/**
	 * Holds short type name to full class name, with values trimmed of surrounding spaces.
	 * Hashtable synchronizes each call.
	 */
	private static Map judges = new Hashtable();

	static {
		if(log.isDebugEnabled()){
			log.logDebug("gbase-pool: init gbase pool load all NodePoolPartitionStstusJudges class start");			
		}
		classFullName();
		if(log.isDebugEnabled()){
			log.logDebug("gbase-pool: init gbase pool load all NodePoolPartitionStstusJudges class  end");			
		}
	}

	/**
	 * 加载节点池状态检查实现类全路径
	 */
	public static void classFullName() {
		Properties p = new Properties();
		InputStream docStream = null;
		try {
			// If the resource is missing, getResource returns null and the openStream call fails.
			// The catch logs it and p stays empty.
			docStream = NodePoolPartitionStstusJudgesManager.class
					.getResource(CmmConstants.NODE_POOL_PARTITION_STATUS_JUDGE_CLASS_FULL_NAME_PROPERTIES_FILE_NAME)
					.openStream();
			p.load(docStream);
		} catch (Exception e1) {
			log.logError("NodePoolPartitionStstusJudgesManager.classFullName: "+e1.getMessage(),e1);
		} finally {
			if (docStream != null)
				try {
					docStream.close();
				} catch (IOException e2) {				
				}
		}
		String key = null;
		String value = null;
		// A second call to this public method reloads the file and overwrites existing keys
		// without removing others.
		for (Iterator it = p.keySet().iterator(); it.hasNext();) {
			key = (String) it.next();
			value = p.getProperty(key).trim();
			judges.put(key, value);
		}
	}

	private NodePoolPartitionStstusJudgesManager() {

	}

	/**
	 * 得到实现类全路径
	 * 
	 * @param type
	 *            实现类简写
	 * @return String 实现类全路径
	 * @throws Exception
	 */
	public static String getNPPSJClassFullNameByNPPSJType(String type)
			throws Exception {
		String clazz = (String) judges.get(type);
		// An unknown type gives null here, and the lookup fails with the message stored under
		// "NodePoolPartitionStstusJudges".
		if (StringUtil.isNullOrBlank(clazz)) {
			throw new Exception(ErrMessage.getErrMsg("NodePoolPartitionStstusJudges"));
		}
		return clazz;
	}
	
	public static void main(String[] args){
		
	}

}
