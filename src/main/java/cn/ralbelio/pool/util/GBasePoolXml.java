/*
 * Declares a private parXml method and a config lookup that returns null.
 */
package cn.ralbelio.pool.util;

/**
 * xml配置文件的解析工具类.
 * 
 */
public class GBasePoolXml {
	
	private void parXml(String config_resource){
	}
	
	/**
	 * 获取指定的数据库连接配置
	 * @return GBasePoolConfig
	 */
	public GBasePoolConfig getGBasePoolConfigByDSName() {

		return null;
	}

}
