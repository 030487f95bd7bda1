/*
 * Offers one method, parsProperties, which returns null rather than a Properties object.
 */
package cn.ralbelio.pool.util;

import java.util.Properties;

public class GBasePoolProperties {
	
	
	 public Properties parsProperties(){
		 return null;
	 }
}
