/*
 * Copies entries from a Properties object into a GBasePoolConfig. Each key is cut to the text
 * after its last separator and used as a field name, and the value is written through the matching
 * setter by Util.setValueIntoPOJO. An entry that fails to convert or set is logged and skipped, so
 * the remaining entries still apply.
 */
package cn.ralbelio.pool.util;

import cn.ralbelio.pool.constants.CmmConstants;
import cn.ralbelio.pool.log.Log;
import cn.ralbelio.pool.log.LogFactory;

import java.util.Properties;

/**
 * 用于将解析出来的Properties对象转化成GBasePoolConfig对象 .
 * 
 */
public class Properties2GBasePoolConfig {

	private static Log log = LogFactory.getLogger(Properties2GBasePoolConfig.class.getName());
	
	/**
	 * 将解析出来的properties对象转化成GBasePoolConfig.
	 * @param properties
	 *            properties配置文件解析出来的内容
	 * @param gBasePoolConfig
	 *            需要填充properties配置的GBasePoolConfig对象
	 */
	public static void properties2GBasePoolConfig(Properties properties,
			GBasePoolConfig gBasePoolConfig) {
		for (Object key : properties.keySet()) {
			try {
				String propertyFullName = StringUtil.toString(key);
				String fieldName = Util
						.getFieldNameFromPropertiesName(propertyFullName);
				Util.setValueIntoPOJO(gBasePoolConfig, fieldName,
						StringUtil.toString(properties.get(key)));
			} catch (Exception e) {
				log.logError(
						"Properties2GBasePoolConfig.properties2GBasePoolConfig:"
								+ e.getMessage(), e);
			}
		}
		// This runs after the loop, and setValueIntoPOJO ignores blank values, so the default name
		// applies when no entry gave dsName a non-blank value.
		if(gBasePoolConfig.getDsName()==null||"".equals(gBasePoolConfig.getDsName())){
			gBasePoolConfig.setDsName(CmmConstants.DEFAULT_DS_NAME);//如果DS为空，则以【default】的名字作为ds名称
		}
	}
}
