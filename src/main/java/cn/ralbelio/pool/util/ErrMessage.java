/*
 * Loads an error-message properties resource once, when the class is initialised, and answers
 * lookups by key. A key absent from the resource gives null, and so does every key if loading
 * failed.
 */
package cn.ralbelio.pool.util;

import cn.ralbelio.pool.constants.CmmConstants;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * 错误信息输出类
 */
public class ErrMessage {

	private static Properties p = new Properties();
	static {
		// 加载资源文件
		URL confURL = ErrMessage.class.getClassLoader().getResource(
				CmmConstants.ERR_PROPERTIES_FILE);
		InputStream is = null;
		try {
			is = confURL.openStream();
			// Read errors are only printed, leaving p empty or partly filled.
			p.load(is);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (null != is)
					is.close();
			} catch (IOException e) {
				
			}
		}
	}

	/**
	 * 通过key获得错误信息
	 * @param key key值
	 * @return String
	 */
	public static String getErrMsg(String key) {
		// Returns null for unknown keys, as Properties.getProperty does.
		return p.getProperty(key);
	}

	/**
	 * 测试用
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		System.out.println(ErrMessage
				.getErrMsg("conf.err.tooMany.conf.file"));
	}
}
