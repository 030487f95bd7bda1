package cn.ralbelio.pool.util;

import cn.ralbelio.pool.constants.CmmConstants;

/**
 * 字符串工具类.
 * 
 */
public class StringUtil {
	
	/**
	 * isNullOrBlank 判断字符串是否为空或者空串.
	 * 
	 * @param content
	 *            校验的字符串。
	 * @return 是，返回true;否，返回false;
	 */
	public static boolean isNullOrBlank(Object content){
		// Whitespace-only text counts as blank. Non-String objects are judged by their toString.
		if(content == null||content.toString().trim().length() == 0)
			return true;
		else 
			return false;
	}
	/**
	 * 判断传入的对象是否为空
	 * @param obj 传入的对象
	 * @return 为空返回true，否则返回false
	 */
	public static boolean isNull(Object obj){
		if(obj == null){
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * toString 将传入的对象转换成字符串.
	 * 
	 * @param object
	 *            传入的对象。
	 * @return String 返回字符串。
	 */
	public static String toString(Object object){
		// Null yields CmmConstants.BLANK. Every result is trimmed, so " 200 " becomes "200";
		// property values, passwords included, lose surrounding spaces.
		String result = CmmConstants.BLANK;
		
		if(object == null)
			return result;
		else{
			if(object instanceof Double||
			   object instanceof Integer||
			   object instanceof Boolean||
			   object instanceof Long||
			   object instanceof Float)
				result = String.valueOf(object);
			else if(object instanceof String)
				result = (String)object;
			else
				result = object.toString();
		}
		
		return result.trim();
	}

}
