/*
 * Maps selector type names to implementation class names read from a properties resource when the
 * class is first loaded; the factory resolves names through getLBSClassFullNameByLBSType.
 */
package cn.ralbelio.pool.lbs;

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

public class LBSClassManager {
	private static Log log = LogFactory.getLogger(LBSClassManager.class.getName());
	
	private static Map LBSInfo = new Hashtable();
	
	static {
		if (log.isDebugEnabled()) {
			log.logDebug("gbase-pool: init gbase pool load all LBSClass start");
		}
		classFullName();
		if (log.isDebugEnabled()) {
			log.logDebug("gbase-pool: init gbase pool load all LBSClass end");
		}
	}
	
	public static void classFullName(){
		Properties properties = new Properties();
		InputStream inputStream = null;
		try {
			// The resource is resolved relative to this class; if it is missing getResource
			// returns null, the resulting NullPointerException is caught and logged, and the table
			// stays empty.
			inputStream = LBSClassManager.class.getResource(CmmConstants.LBS_CLASS_FULL_NAME_PROPERTIES_FILE_NAME).openStream();
			properties.load(inputStream);
		} catch (Exception e1) {
			log.logError("LBSClassManager.classFullName: " + e1.getMessage(), e1);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e2) {
				}
			}
		}
		
		
		Object key = null;
		Object value = null;
		
		// Values are trimmed before storing; calling this again adds or overwrites entries without
		// clearing old ones.
		for (Iterator it = properties.keySet().iterator(); it.hasNext();) {
			key = it.next();
			value = properties.getProperty((String)key).trim();
			LBSInfo.put(key, value);
		}
	}
	private LBSClassManager()
	{
	}
	
	public static  String getLBSClassFullNameByLBSType (String LBSType) throws Exception {
		String LBSFullTypeClassName = (String)LBSInfo.get(LBSType);
		
		// An unknown type, or one mapped to a blank value, raises an exception instead of
		// returning a name.
		if (StringUtil.isNullOrBlank(LBSFullTypeClassName)) {
			throw new Exception(ErrMessage.getErrMsg("inValid LBS type"));
		}
		return LBSFullTypeClassName;
	}
	
	public static void main(String[] args) {

	}
}
