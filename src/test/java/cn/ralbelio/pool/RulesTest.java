package cn.ralbelio.pool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.ralbelio.pool.log.BaseLog;
import cn.ralbelio.pool.log.Log;
import cn.ralbelio.pool.log.Log4JLogger;
import cn.ralbelio.pool.log.LogFactory;
import cn.ralbelio.pool.util.GBasePoolConfig;
import cn.ralbelio.pool.util.Properties2GBasePoolConfig;
import cn.ralbelio.pool.util.Util;

import java.util.Properties;

import org.junit.Test;

/**
 * Rules that need no database: the choice of logger, node URLs, and properties into a config.
 */
public class RulesTest {
	@Test
	public void logFactoryGivesLog4jOrASilentLog() {
		assertTrue(LogFactory.getLogger("a") instanceof Log4JLogger);
		assertTrue(LogFactory.getLogger("Log4JLogger", "b") instanceof Log4JLogger);
		Log silent = LogFactory.getLogger("no.such.LoggerClass", "c");
		assertTrue(silent instanceof BaseLog);
		assertFalse(silent.isErrorEnabled());
	}

	@Test
	public void nodeUrlsKeepPortAndDatabase() {
		assertArrayEquals(new String[] { "node1", "5258" }, Util.getHostAndPortFromUrl("jdbc:gbase://node1:5258/test"));
		assertArrayEquals(new String[] { "node1", "" }, Util.getHostAndPortFromUrl("jdbc:gbase://node1/test"));
		assertEquals("jdbc:gbase://node2:5258/test?a=b",
				Util.getCurrentNodeUrlByOriginalUrl("jdbc:gbase://node1:5258/test?a=b", "node2"));
		assertEquals("jdbc:gbase://node2/test", Util.getCurrentNodeUrlByOriginalUrl("jdbc:gbase://node1/test", "node2"));
	}

	@Test
	public void propertiesSkipBadValuesAndNameTheDefaultDataSource() {
		Properties properties = new Properties();
		properties.setProperty("pool.maxActiveConn", "many");
		properties.setProperty("pool.checkoutTimeout", " 500 ");
		properties.setProperty("a.b.LBS", "MNCP");
		GBasePoolConfig config = new GBasePoolConfig();
		Properties2GBasePoolConfig.properties2GBasePoolConfig(properties, config);
		assertEquals(200, config.getMaxActiveConn().intValue());
		assertEquals(500, config.getCheckoutTimeout().intValue());
		assertEquals("MNCP", config.getLBS());
		assertEquals("default", config.getDsName());
	}
}
