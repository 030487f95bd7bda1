/*
 * Builds a node selector from a type name: LBSClassManager maps the type to a class name, which is
 * loaded reflectively and constructed with the given parameter map.
 */
package cn.ralbelio.pool.lbs;

import cn.ralbelio.pool.log.Log;
import cn.ralbelio.pool.log.LogFactory;

import java.lang.reflect.Constructor;
import java.util.Map;

public class GBasePoolLBSFacroty {
	
	private static Log log = LogFactory.getLogger(GBasePoolLBSFacroty.class.getName());
	
	private GBasePoolLBSFacroty () {
	}
	
	public static GBasePoolLBS instanceGBasePoolLBS (String LBSType, Map LBSParam) throws Exception {
		String LBSClassFullName = LBSClassManager.getLBSClassFullNameByLBSType(LBSType);
		if (log.isInfoEnabled()) {
			log.logInfo("gbase-pool: current LSB=" + LBSClassFullName);
		}
		
		Class lbsImplementClass = Class.forName(LBSClassFullName);
		// The class needs a public constructor taking one Map, otherwise getConstructor throws
		// NoSuchMethodException.
		Constructor lbsImplementClassConstructor = lbsImplementClass.getConstructor(Map.class);
		return (GBasePoolLBS)lbsImplementClassConstructor.newInstance(LBSParam);
	}
}
