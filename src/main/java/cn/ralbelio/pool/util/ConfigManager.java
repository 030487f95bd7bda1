/*
 * Finds exactly one configuration file, either XML or properties, and parses it into static state;
 * this state then feeds global settings and per-data-source pool configs. The constructor first
 * runs judgeConfigFileType, which sets configType and isFullpathFile, then loads the matching
 * format, then applies global settings, including the log type. initConfig afterwards fills a
 * GBasePoolConfig for one named data source from the already parsed state. Every field is static,
 * so a later constructor call replaces the document, properties and type seen by all instances.
 */
package cn.ralbelio.pool.util;

import cn.ralbelio.pool.constants.CmmConstants;
import cn.ralbelio.pool.constants.LOG_CONSTANTS;
import cn.ralbelio.pool.log.LogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.SQLException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 配置文件管理类
 */
public class ConfigManager {

	/**
	 * Given path, either a filesystem file or a classpath resource; kept across instances, and an
	 * argument for which StringUtil.isNull holds leaves the earlier value in place.
	 */
	private static String configFilePath = null;

	/**
	 * Set only by judgeConfigFileType to the XML or properties suffix. It decides whether xmlDoc
	 * or p is read later.
	 */
	private static String configType = null;

	private static boolean hasConf = true;// 是否有配置文件

	private static Document xmlDoc = null;

	private static Properties p = null;
	/**
	 * Set by JudgeConfigFileHas: true when configFilePath names an existing file on disk, so
	 * convertConfigFileToStream uses FileInputStream rather than a class loader.
	 */
	private static boolean isFullpathFile=false;

	/**
	 * 有参数的配置文件路径性对象
	 * 
	 * @throws SQLException
	 */
	public ConfigManager(String path) throws SQLException {
		if (!StringUtil.isNull(path)) {
			configFilePath = path;
		}
		// 判断配置文件类型
		judgeConfigFileType();
		// 未读取到配置文件
		if (StringUtil.isNull(configType)) {
			hasConf = false;
			// 加载xml类型的配置文件
		} else if (CmmConstants.POSTFIX_XML.equals(configType)) {
			loadConfigXml();
			// 加载properties类型的配置文件
		} else if (CmmConstants.POSTFIX_PROPERTIES.equals(configType)) {
			loadConfigByProperties();
		}

		// 初始化全局配置的日志处理类型
		initGBasePoolGlobalConfig();

	}

	/**
	 * 初始化GBase单例连接池的的全局配置
	 */
	private void initGBasePoolGlobalConfig() {
		// Does nothing when no file was loaded; otherwise fills a GBasePoolGlobalConfig from
		// whichever format configType names.
		if (!hasConf || StringUtil.isNullOrBlank(configType))
			return;
		// new 一个GBase的全局配置基础类
		GBasePoolGlobalConfig gbase = new GBasePoolGlobalConfig();
		// 配置文件为propertis类型
		if (CmmConstants.POSTFIX_PROPERTIES.equals(configType)) {
			for (Object key : p.keySet()) {
				// Only keys starting with cn.ralbelio.global. go to the global config, and the field
				// name is derived from the key.
				if (key != null
						&& key.toString()
								.trim()
								.startsWith(CmmConstants.GBASE_GLOBAL_CONF_PREFIX)) {
					try {
						Util
								.setValueIntoPOJO(
										gbase,
										Util.getFieldNameFromPropertiesName(StringUtil
												.toString(key)), StringUtil
												.toString(p.get(key)));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// 配置文件为xml类型
		} else if (CmmConstants.POSTFIX_XML.equals(configType)) {
			try {

				NodeList dslist = xmlDoc
						.getElementsByTagName(LOG_CONSTANTS.GLOBAL_CONF_XML_NODE_NAME);
				
				// Only the first element with the global tag name is read. A child element with
				// exactly one child node gives one setting: with name="a" and text "b", field a is
				// set to "b". Whitespace text nodes have no children and are skipped.
				if (dslist.getLength() > 0) {
					NodeList cdslist = dslist.item(0).getChildNodes();
					for (int i = 0; i < cdslist.getLength(); i++) {
						if (cdslist.item(i).getChildNodes().getLength() == 1) {
							Node ni = cdslist.item(i).getChildNodes().item(0);
							// ni is the single text child; the field name comes from the name
							// attribute of its parent element.
							Util.setValueIntoPOJO(gbase, ni.getParentNode()
									.getAttributes().getNamedItem(
											"name")
									.getNodeValue(), ni.getNodeValue());
						}
					}
				}
			} catch (Exception e) {
				// One failing entry stops the remaining XML entries; the error is printed and
				// construction goes on.
				e.printStackTrace();
			}
		}
		gbase = null;
		// The log type is read through GBasePoolGlobalConfig's static getter, not from the
		// discarded instance. A null or blank value logs a note to stderr and passes null to
		// LogFactory.
		String gbaseLogType=GBasePoolGlobalConfig.getGlobalLogType();
		if(gbaseLogType==null||gbaseLogType.trim().length()==0){
			System.err.println("gbase pool:can't get log type ,default null!");
			LogFactory.initLogClassName(null);
		}else{
			//初始化日志输出类型
			LogFactory.initLogClassName(GBasePoolGlobalConfig.getGlobalLogType());
		}
	}

	/**
	 * 加载配置文件为xml类型
	 */
	private void loadConfigXml() throws SQLException {
		// The features must be set on the factory before newDocumentBuilder, because the builder
		// takes its settings from the factory at creation.
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
				.newInstance();
		// 禁止解析外部实体
		try {
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// 解析器不支持时保持默认设置
		}
		docBuilderFactory.setExpandEntityReferences(false);
		InputStream docStream = null;
		try {
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			// The stream source depends on configFilePath and isFullpathFile, so
			// judgeConfigFileType must run first.
			docStream = convertConfigFileToStream(CmmConstants.POSTFIX_XML);
			// A parse or read failure ends the load with an SQLException, so an earlier xmlDoc is
			// never taken for this file.
			xmlDoc = docBuilder.parse(docStream);
		} catch (ParserConfigurationException e1) {
			// Each checked failure is wrapped in an SQLException with the original cause, so the
			// constructor reports a single exception type.
			throw new SQLException(e1.getMessage(), e1);
		} catch (FileNotFoundException e2) {
			throw new SQLException(e2.getMessage(), e2);
		} catch (SAXException e) {
			throw new SQLException(e.getMessage(), e);
		} catch (IOException e4) {
			throw new SQLException(e4.getMessage(), e4);
		} finally {
			// Closes the stream whether parsing succeeded or failed; close errors are ignored.
			if (docStream != null)
				try {
					docStream.close();
				} catch (IOException e) {
					
				}
		}
	}

	/**
	 * 根据配置文件是否含有全路径，将文件转化成Stream
	 * 
	 * @param type
	 *            文件类型.xml||.properties
	 * @throws FileNotFoundException
	 */
	private InputStream convertConfigFileToStream(String type)
			throws FileNotFoundException {
		InputStream docStream = null;
		// There are three sources: an existing disk file, a classpath resource under the given
		// path (for example "conf/pool.properties" when no such file exists on disk), or the
		// default name for the type.
		if (!StringUtil.isNullOrBlank(configFilePath)) {
			if(isFullpathFile){
				File f = new File(configFilePath);			
				docStream=new FileInputStream(f);
			}else{
				docStream = getRightClassLoader(configFilePath).getResourceAsStream(configFilePath);
			}
		} else {			
			// The default name is CmmConstants.CONF_FILE_NAME followed by the type's suffix.
			String configFileName=getDefaultConfigNameByType(type);
			docStream = getRightClassLoader(configFileName).getResourceAsStream(configFileName);
		}
		return docStream;
	}

	/**
	 * 加载配置文件为properties类型
	 */
	private void loadConfigByProperties() throws SQLException {
		InputStream docStream = null;
		Properties properties = new Properties();
		try {
			docStream = convertConfigFileToStream(CmmConstants.POSTFIX_PROPERTIES);
			properties.load(docStream);
			// p is replaced only after a complete load; a failure ends the load with an
			// SQLException, so an earlier p is never taken for this file.
			p = properties;
		} catch (FileNotFoundException e1) {
			throw new SQLException(e1.getMessage(), e1);
		} catch (IOException e2) {
			throw new SQLException(e2.getMessage(), e2);
		} finally {
			// 关闭文件流
			if (docStream != null)
				try {
					// The stream is closed on success and on failure; close errors are only
					// printed.
					docStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * 判断配置文件类型
	 * 
	 * @throws SQLException
	 */
	private void judgeConfigFileType() throws SQLException {
		// 判断xml的配置文件存不存在
		String xmlFileName=getDefaultConfigNameByType(CmmConstants.POSTFIX_XML);
		// 判断properies的配置文件存不存在
		String propertiesFileName=getDefaultConfigNameByType(CmmConstants.POSTFIX_PROPERTIES);

		boolean isExsitXmlFile = false;
		boolean isExsitPropertiesFile = false;

		// 未设置其他配置文件
		if (StringUtil.isNullOrBlank(configFilePath)) {
			// Without a given path, both default names are looked up on the classpath; finding
			// both fails below with the too-many-files message.
			isExsitXmlFile = judgeConfigFileType(xmlFileName);
			isExsitPropertiesFile = judgeConfigFileType(propertiesFileName);
			// 设置了配置文件
		} else {
			// This local hasConf shadows the field. With a given path, the type comes only from
			// its suffix, so a path ending in neither suffix sets neither flag and ends in the
			// no-file exception.
			boolean hasConf = JudgeConfigFileHas();
			if (hasConf) {
				if (configFilePath
						.endsWith(CmmConstants.POSTFIX_PROPERTIES)) {
					isExsitPropertiesFile = true;
				} else if (configFilePath
						.endsWith(CmmConstants.POSTFIX_XML)) {
					isExsitXmlFile = true;
				}
			}
		}

		//判断配置的个数
		if (isExsitXmlFile && isExsitPropertiesFile) {
			throw new SQLException(
					ErrMessage
							.getErrMsg("conf.err.tooMany.conf.file"));
		}
		if (isExsitXmlFile) {
			configType = CmmConstants.POSTFIX_XML;
		} else if (isExsitPropertiesFile) {
			configType = CmmConstants.POSTFIX_PROPERTIES;
		} else {
			configType = null;
			// The {0} in the message becomes the given path, or "default config file" when none
			// was given.
			String conf = StringUtil.isNullOrBlank(configFilePath)?"default config file":configFilePath;
			String mesg = ErrMessage.getErrMsg("conf.err.no.conf.file").replace("{0}", conf);
			throw new SQLException(mesg);
		}
	}

	/**
	 * 判断配置文件是否存在
	 * 
	 * @param fileName
	 */
	private boolean judgeConfigFileType(String fileName) {
		boolean isExsitFile = false;
		// A file counts as present when the class loader chosen by getRightClassLoader returns a
		// URL for the name.
		URL confURL=getRightClassLoader(fileName).getResource(fileName);

		if (confURL != null) {
			if (confURL.getFile() != null) {
				isExsitFile = true;
			}
		}
		return isExsitFile;
	}

	/**
	 * 判断配置文件是否存在
	 * 
	 * @return true or false
	 */
	private boolean JudgeConfigFileHas() {
		boolean has = false;
		File f = new File(configFilePath);
		// The disk is checked first, with a relative path resolved by java.io.File against the
		// working directory. Only when nothing is found there is the name tried as a classpath
		// resource.
		if (f.exists()) {
			has = true;
			isFullpathFile=true;
		} else {			
			isFullpathFile=false;
			has	=judgeConfigFileType(configFilePath);
		}
		return has;
	}

	/**
	 * 配置文件名加载classloader 选择正确的ClassLoader
	 */
	private ClassLoader getRightClassLoader(String configFileName) {
		// The thread's context class loader is preferred when it can see the resource; otherwise
		// the loader of this class is used, even if it can't find it either.
		ClassLoader cld = Thread.currentThread().getContextClassLoader();
		URL confURL=cld.getResource(configFileName);
		if (confURL != null) {
			if (confURL.getFile() != null) {
				return cld;
			}
		}
		cld = this.getClass().getClassLoader();
		return cld;
	}

	/**
	 * 获取条件的配置文件名称
	 * 
	 * @param type
	 *            配置文件类型
	 * @return 配置文件名称
	 */
	private String getConfigFullNameByType(String type) {
		// Builds the configured path, then CONF_FILE_NAME, then the XML suffix, or the properties
		// suffix for any other type.
		StringBuffer sb = new StringBuffer();
		if (!StringUtil.isNullOrBlank(configFilePath)) {
			sb.append(configFilePath);
		}
		sb.append(CmmConstants.CONF_FILE_NAME);

		if (CmmConstants.POSTFIX_XML.equals(type)) {
			sb.append(CmmConstants.POSTFIX_XML);
		} else {
			sb.append(CmmConstants.POSTFIX_PROPERTIES);
		}
		return sb.toString();
	}
	
	/**
	 * 获取默认配置文件的名称
	 * @param type 配置文件类型
	 * @return String
	 */
	private String getDefaultConfigNameByType(String type){
		StringBuffer sb = new StringBuffer();
		sb.append(CmmConstants.CONF_FILE_NAME);

		if (CmmConstants.POSTFIX_XML.equals(type)) {
			sb.append(CmmConstants.POSTFIX_XML);
		} else {
			sb.append(CmmConstants.POSTFIX_PROPERTIES);
		}
		return sb.toString();
	}


	/**
	 * 初始化数据源
	 * @param dsName 数据源名称
	 * @return GBasePoolConfig
	 * @throws Exception
	 */
	public GBasePoolConfig initConfig(String dsName) throws Exception {
		// Each call returns a new config; it keeps its defaults when no file was loaded.
		GBasePoolConfig config = new GBasePoolConfig();
		initGBasePoolConfig(dsName, config);
		return config;
	}

	/**
	 * 初始化gbase单例连接池的配置
	 * @param dsName 数据源名称
	 * @param config  gbase单例连接池基础配置类
	 * @throws Exception
	 */
	private void initGBasePoolConfig(String dsName, GBasePoolConfig config)
			throws Exception {
		if (!hasConf || StringUtil.isNullOrBlank(configType))
			return;
		if (CmmConstants.POSTFIX_PROPERTIES.equals(configType)) {
			// 将properties配置文件加载为gbase连接池配置
			Properties2GBasePoolConfig.properties2GBasePoolConfig(p, config);
		} else if (CmmConstants.POSTFIX_XML.equals(configType)) {
			// 将xml配置文件根据名称加载到指定连接池中
			initConfigByNsNameFromXMLDoc(dsName, config);
		}
	}

	/**
	 * 跟据连接池名称从XML配置文件中初始化连接池基础配置
	 * @param dsName 数据源名称
	 * @param config   gbase单例连接池基础配置类
	 * @throws Exception
	 */
	private void initConfigByNsNameFromXMLDoc(String dsName,
			GBasePoolConfig config) throws Exception {
		// A blank name falls back to CmmConstants.DEFAULT_DS_NAME. The name is stored on config
		// before the search, even if the search then fails.
		if (StringUtil.isNullOrBlank(dsName)) {
			dsName = CmmConstants.DEFAULT_DS_NAME;
		}
		config.setDsName(dsName);

		// Only the direct children of the root element are searched, and the first one whose name
		// attribute matches is used.
		NodeList dslist = xmlDoc.getDocumentElement().getChildNodes();
		int ii = dslist.getLength();
		Node n = null;
		NamedNodeMap dsAttrs = null;
		NodeList cdslist = null;
		Node ni = null;
		NamedNodeMap nni = null;
		boolean haveVal = false;
		for (int i = 0; i < ii; i++) {
			// 找到连接池为哪个连接池名称时，加载该连接池的配置
			n = dslist.item(i);
			// Non-element children such as whitespace text or comments have null attributes under
			// DOM and are skipped, as are elements without a name attribute.
			dsAttrs = n.getAttributes();
			if (dsAttrs == null
					|| dsAttrs.getNamedItem("name") == null)
				continue;
			if (dsName.equals(dsAttrs.getNamedItem(
					"name").getNodeValue())) {
				// 找到该节点后，表示已经加载到，退出本循环
				haveVal = true;
				cdslist = n.getChildNodes();
				int len = cdslist.getLength();
				String dsDataSourceName = null;
				for (int i1 = 0; i1 < len; i1++) {
					ni = cdslist.item(i1);
					nni = ni.getAttributes();
					if (nni != null) {
						// The first attribute of each child element gives the field name, whatever
						// that attribute is called. For example, an element with name="url" and a
						// URL as its text sets url.
						dsDataSourceName = nni.item(0).getNodeValue();
						String propVal = null;
						// 设定参数值
						if (ni.getFirstChild() != null)
							propVal = ni.getFirstChild().getNodeValue();
						// The value is the element's first child node, trimmed; empty elements or
						// blank text are skipped, leaving that field at its default.
						if (!StringUtil.isNullOrBlank(propVal))
							Util.setValueIntoPOJO(config, dsDataSourceName,
									propVal.trim());
					}
				}
				break;
			}
		}
		// No direct child of the root carries the requested name, so the message for
		// conf.err.inValid.dsname is raised with {0} set to that name.
		if (!haveVal) {
			String mesg = ErrMessage.getErrMsg(
					"conf.err.inValid.dsname").replace(
					"{0}", dsName);
			throw new Exception(mesg);
		}
	}

	/**
	 * 简单验证一下 
	 * 1、检查一些必要参数是否存在 2、使用动态重连,不能开动态重连
	 * 
	 * @param config
	 *            配置实体
	 * @throws Exception
	 */
	public static void checkConfIsValid(GBasePoolConfig config) throws Exception {
		// Driver name and URL are both required; either missing fails with the same
		// conf.err.inValid.conf message.
		if (config.getDriverName() == null) {// 没有配置驱动
			throw new Exception(
					ErrMessage.getErrMsg("conf.err.inValid.conf"));
		}
		if (config.getUrl() == null) {// 没有配置url
			throw new Exception(
					ErrMessage.getErrMsg("conf.err.inValid.conf"));
		}
		// Matches "failoverEnable=true" as any parameter of the URL, first ("?") or later ("&"),
		// in any letter case and with any spaces or tabs around "=".
		Pattern p = Pattern.compile(
				"[?&]failoverEnable[ \t]*=[ \t]*true", Pattern.CASE_INSENSITIVE);
		String currUrl = config.getUrl().trim();
		Matcher m = p.matcher(currUrl);
		if (m.find()) {
			throw new Exception(ErrMessage
					.getErrMsg("conf.err.no.jdbc.ha.bl.conf"));
		}
	}

}
