/*
 * Collects static helpers for the pool: reflective get and set of POJO fields by name, parsing and
 * rewriting of the host and port in JDBC URLs, a numeric map difference, and a locked update of
 * GBasePoolConfig's active-connection count. Two static initializers probe the JVM once at class
 * load. They cache System.nanoTime and Class.cast as Method objects and set the JDK, JDBC 4 and
 * ColdFusion flags that the accessors report. Setting a field needs a public one-argument setter
 * and a String constructor on the field type. Reading one needs a public no-argument getter.
 */
package cn.ralbelio.pool.util;

import cn.ralbelio.pool.constants.CmmConstants;
import cn.ralbelio.pool.log.Log;
import cn.ralbelio.pool.log.LogFactory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * 通用工具类.
 * 
 */
public class Util {
	/**
	 * Stays null if the reflective lookup fails. In that case getCurrentTimeNanosOrMillis returns
	 * milliseconds.
	 */
	protected static Method systemNanoTimeMethod;

    static {
        try {
            systemNanoTimeMethod = System.class.getMethod("nanoTime", (Class[]) null);
        } catch (SecurityException sec) {
            systemNanoTimeMethod = null;
        } catch (NoSuchMethodException nsme) {
            systemNanoTimeMethod = null;
        }
    }
    private static Log log = LogFactory.getLogger(Util.class.getName());
	
	/**
	 * Holds Class.cast when the lookup succeeds. Otherwise it stays null and cast() always returns
	 * null.
	 */
	private static Method CAST_METHOD;
	
	private static boolean isJDK1_4 = false;
	private static boolean isJdbc4 = false;
	private static boolean isColdFusion = false;
	static {
          
          try {
              // If Node lacks getTextContent, the lookup throws and the JVM is flagged as 1.4.
              Node.class.getMethod("getTextContent", (Class[]) null);
          } catch (Throwable t) {
              isJDK1_4 = true;
          }

          try {
              // A failed lookup is swallowed and leaves CAST_METHOD null.
              CAST_METHOD = Class.class.getMethod("cast", new Class[] { Object.class });
          } catch (Throwable t) {
              
          }

          try {
              // The presence of java.sql.NClob is taken as the test for JDBC 4.
              Class.forName("java.sql.NClob");
              isJdbc4 = true;
          } catch (Throwable t) {
              isJdbc4 = false;
          }
          
          // A fresh Throwable's trace lists the frames that triggered this class's loading. If any
          // text in it contains "coldfusion", the flag is set.
          String stackTraceAsString = stackTraceToString(new Throwable());
          if (stackTraceAsString != null) {
        	  isColdFusion = (stackTraceAsString.indexOf("coldfusion") != -1);
          } else {
        	  isColdFusion = false;
          }
      }
	
	 public static boolean isJDK1_4() {
	        return isJDK1_4;
	    }
	 public static boolean isJdbc4() {
	        return isJdbc4;
	    }
	 public static boolean isColdFusion() {
	        return isColdFusion;
	    }
	 /**
	  * Appends the class name and the message with no separator between them, then the full
	  * printStackTrace output, which repeats both. A null argument gives an empty string.
	  */
	 public static String stackTraceToString(Throwable ex)
	 {
        StringBuffer traceBuf = new StringBuffer();
        if (ex != null)
        {
            traceBuf.append(ex.getClass().getName());
            String message = ex.getMessage();
            if (message != null)
            {
                traceBuf.append(message);
            }
            StringWriter out = new StringWriter();
            PrintWriter printOut = new PrintWriter(out);
            ex.printStackTrace(printOut);
            traceBuf.append(out.toString());
        }
        return traceBuf.toString();
    }
	 
	 /**
	  * clazz must be a Class object, because its cast method is invoked on it. Any failure, such
	  * as an object of the wrong type, is swallowed and gives null, which is the same result as
	  * casting null.
	  */
	 public static Object cast(Object clazz, Object obj)   {
	        if (CAST_METHOD != null) {
	            try {
	                return CAST_METHOD.invoke(clazz, new Object[] { obj });
	            } catch (Throwable t) {
	                
	            }
	        }
	        
	        return null;
	    }
	   /**
	     * Helper to get the time in nanos if System.nanoTime is available, otherwise
	     * it returns the time in millis.
	     * 
	     * @return current time in nanos (if possible).
	     */
	    public static long getCurrentTimeNanosOrMillis() {
	        // The method is chosen once at class load, so every call in a run uses the same unit.
	        // The exception is a call whose invoke throws: that call alone falls through to
	        // milliseconds.
	        if (systemNanoTimeMethod != null) {
	            try {
	                return ((Long) systemNanoTimeMethod.invoke(null, (Object[]) null)).longValue();
	            } catch (IllegalArgumentException e) {
	            } catch (IllegalAccessException e) {
	            } catch (InvocationTargetException e) {
	            }
	        }

	        return System.currentTimeMillis();
	    }
	    /**
	     * Consumes the result set to its end, with column 1 as the key and column 2 as the value.
	     * A repeated key keeps the last row's value. The result set is not closed here.
	     */
	    public static void resultSetToMap(Map map, ResultSet resultSet) throws SQLException  {

            while (resultSet.next())
                map.put(resultSet.getObject(1), resultSet.getObject(2));
        }
	    /**
	     * For each key in oldValues, stores newValue minus oldValue. Keys found only in newValues
	     * are ignored, and equal values are left out. Example: old {a=5}, new {a=8} gives {a=3}.
	     * Old "1.5", new "2" (non-Number) are parsed as Doubles and give 0.5. Every old key needs
	     * a non-null entry in newValues, or a NullPointerException follows.
	     */
	    public static Map calculateDifferences(Map oldValues, Map newValues)  {
            HashMap differences = new HashMap();
            Iterator iterator = oldValues.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                Object key = entry.getKey();
                Number oldValue = null;
                Number newValue = null;
                if ((entry.getValue() instanceof Number)) {
                    oldValue = (Number) entry.getValue();
                    newValue = (Number) newValues.get(key);
                } else {
                    try {
                        oldValue = new Double(entry.getValue().toString());
                        newValue = new Double(newValues.get(key).toString());
                    } catch (NumberFormatException e) {
                        // A value that does not parse as a number drops that key from the result.
                        continue;
                    }
                }
                // Number.equals also compares types, so Integer 5 and Long 5 are unequal. The
                // Integer branch below would then throw ClassCastException on the cast of
                // newValue. Number subtypes not listed below produce no entry.
                if (oldValue.equals(newValue))
                    continue;
                if ((oldValue instanceof Byte)) {
                    differences.put(key, new Byte((byte) (((Byte) newValue).byteValue() - ((Byte) oldValue).byteValue())));
                } else if ((oldValue instanceof Short)) {
                    differences.put(key, new Short((short) (((Short) newValue).shortValue() - ((Short) oldValue).shortValue())));
                } else if ((oldValue instanceof Integer)) {
                    differences.put(key, new Integer(((Integer) newValue).intValue() - ((Integer) oldValue).intValue()));
                } else if ((oldValue instanceof Long)) {
                    differences.put(key, new Long(((Long) newValue).longValue() - ((Long) oldValue).longValue()));
                } else if ((oldValue instanceof Float)) {
                    differences.put(key, new Float(((Float) newValue).floatValue() - ((Float) oldValue).floatValue()));
                } else if ((oldValue instanceof Double)) {
                    differences.put(key, new Double(((Double) newValue).doubleValue() - ((Double) oldValue).doubleValue()));
                } else if ((oldValue instanceof BigDecimal)) {
                    differences.put(key, ((BigDecimal) newValue).subtract((BigDecimal) oldValue));
                } else if ((oldValue instanceof BigInteger)) {
                    differences.put(key, ((BigInteger) newValue).subtract((BigInteger) oldValue));
                }
            }
            return differences;
        }
	
	/**
	 * getMethednName 通过成员变量名得到它的set或get方法名.
	 * 
	 * @param fieldName
	 *            成员变量名。
	 * @param methedType
	 *        	  方法类型：set或get。
	 * @return 返回内容
	 */
	public static String getMethednName(String fieldName, String methedType)
	{
		// Upper-cases the first letter and prefixes methedType. For example, "maxIdleTime" with
		// "set" gives "setMaxIdleTime", and "LBS" with "get" gives "getLBS". An empty fieldName
		// throws StringIndexOutOfBoundsException.
		return methedType.concat(fieldName.substring(0,1).toUpperCase()).concat(fieldName.substring(1,fieldName.length()));
	}
	
	/**
	 * setValueIntoPOJO 为指定名称的属性赋值.
	 * 
	 * @param pojo
	 *            需要赋值的对象。
	 * @param fieldName
	 *            成员变量名。
	 * @param fieldValue
	 *        	  成员数变量值。
	 * @throws Exception 
	 */
	public static void setValueIntoPOJO(Object pojo,String fieldName,String fieldValue) throws Exception{
		// Null or blank values are skipped, so a field keeps its default rather than becoming
		// empty.
		if(StringUtil.isNullOrBlank(fieldValue)) return;
		Field field = null;
		
		try {
			// Only the class's own declared fields are searched. Unknown names return quietly, so
			// unrelated property keys do no harm.
			field = pojo.getClass().getDeclaredField(fieldName);
		} catch (NoSuchFieldException e) {
			return;
		}
		if(field==null)return ;
		Class fieldType = field.getType();//成员变量类型
		// Converts the text with the field type's String constructor. Integer, Long, Boolean and
		// String all have one. Non-numeric text for Integer or Long throws, wrapped in
		// InvocationTargetException. For Boolean, any text other than "true" in any case gives
		// false.
		Object fieldValueObj = fieldType.getConstructor(String.class).newInstance(fieldValue);
		// The setter must be public and take exactly the field's type. Otherwise getMethod throws
		// NoSuchMethodException.
		Method m = pojo.getClass().getMethod(getMethednName(field.getName(), CmmConstants.METHED_TYPE_SET), fieldType);
		
		if(m!=null){
			m.invoke(pojo, fieldValueObj);
		}
	}
	/**
	 * 得到pojo中对应字段的值.
	 * @param pojo 需要取值的对象。
	 * @param fieldName property中的属性名称
	 * @return 字段的值
	 * @throws IllegalArgumentException
	 * @throws SecurityException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws NoSuchMethodException
	 */
	public static Object getValueFromPojo(Object pojo,String fieldName) throws IllegalArgumentException, SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException{
		// Passing null as the parameter types selects the no-argument getter. If there is no
		// public getter, getMethod throws NoSuchMethodException.
		String getFieldMethedName = getMethednName(fieldName, CmmConstants.METHED_TYPE_GET);
		Method m = pojo.getClass().getMethod(getFieldMethedName,null);
		
		if( m == null){
			return "";
		}else{
			return m.invoke(pojo,null);
		}
	} 
	/**
	 * getFieldNameFromPropertiesName 从全路径获取property名(如：globalconfig.drivermanager==>drivermanager).
	 * 
	 * @param propertiesFullName
	 *           property完整名称。
	 * @return 返回内容
	 */
	public static String getFieldNameFromPropertiesName(String propertiesFullName){
		// With no separator, lastIndexOf gives -1, so the substring starts at 0 and the whole name
		// is returned. Blank input returns null.
		if(StringUtil.isNullOrBlank(propertiesFullName)){
			return null;
		}
		return propertiesFullName.substring(propertiesFullName.lastIndexOf(CmmConstants.HALF_ANGLE_POINT)+1, propertiesFullName.length());
	}
	/**
	 * 从数据库连接的URL中 解析产出对应的host和端口号.(eg:jdbc://ip:port/dbName)
	 * @param dataBaseUrl 数据库连接url
	 * @return host和端口号
	 */
	public static String[] getHostAndPortFromUrl(String dataBaseUrl){
		if(StringUtil.isNullOrBlank(dataBaseUrl)) return null;
		String ipPort = dataBaseUrl.substring(dataBaseUrl.indexOf("//")+2,dataBaseUrl.length());
		if(ipPort.indexOf("/")!=-1)//没有库名时，host和端口到末尾为止
			ipPort = ipPort.substring(0,ipPort.indexOf("/"));
		
		String ip=null,port=null;
		if(ipPort.indexOf(":")!=-1){//指定了端口
			ip = ipPort.substring(0,ipPort.indexOf(":")).trim();
			port = ipPort.substring(ipPort.indexOf(":")+1,ipPort.length()).trim();
		}else{ //默认端口
			ip = ipPort.trim();
			port = "";
		}
		return new String[]{ip,port};
		
	}
	/**
	 * 按照原始的URL和当前的服务器HOST得到新的对应的当前节点的URL
	 * @param originUrl 原始url
	 * @param currentServerHost 当前服务器host
	 * @return 当前节点的url
	 */
	public static String getCurrentNodeUrlByOriginalUrl(String originUrl,String currentServerHost){
		// Keeps everything from the first colon after "//", or from the first slash if there is no
		// colon, and puts currentServerHost in front of it. currentServerHost must be non-null,
		// because String.concat throws on null.
		if(StringUtil.isNullOrBlank(originUrl)) return null;
		String url=originUrl;
		url = url.substring(url.indexOf("//")+2,url.length());
		String portOrDb=null;
		if(url.indexOf(":")!=-1){
			portOrDb = url.substring(url.indexOf(":"),url.length());
		}else{
			if(url.indexOf("/")!=-1)
				portOrDb = url.substring(url.indexOf("/"),url.length());
			else
				portOrDb = "";
		}
		String newUrl = originUrl.substring(0,originUrl.indexOf("//")+2).concat(currentServerHost).concat(portOrDb);
		
		
		return newUrl;
	}
	public static void main(String[] args) {
		System.out.println(getCurrentNodeUrlByOriginalUrl("jdbc:gbase://192.168.2.138:5252/test2", "192.168.1.1"));
	}
	/**
	 * 对连接池已有的连接数做出加、减动作.
	 * @param gBasePoolConfig 连接池配置
	 * @param optionType 操作类型
	 */
	public static void gbasePoolActiveMinusMinusOrPlusPlus(GBasePoolConfig gBasePoolConfig,String optionType){
		// The read-modify-write of currentActiveConn happens under the shared monitor from
		// GBasePoolLock. This keeps concurrent increments and decrements from losing updates. Any
		// optionType other than OPTION_TYPE_PLUS_PLUS, including null, decrements. The count has
		// no lower bound and can go below zero.
		synchronized (GBasePoolLock.OPTION_GBASE_POOL_ACTIVE_COUNT) {
			int result = gBasePoolConfig.getCurrentActiveConn();
			if(CmmConstants.OPTION_TYPE_PLUS_PLUS.equals(optionType))
				result = result+1;
			else
				result = result-1;
			gBasePoolConfig.setCurrentActiveConn(Integer.valueOf(result));
			// The guard skips building the message string when debug logging is off.
			if (log.isDebugEnabled()) {
				log.logDebug("gbasePoolActiveMinusMinusOrPlusPlus:当前活动连接数（操作："+optionType+"）"+result);
			}
		}
	}
}
