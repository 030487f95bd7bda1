/*
 * Checks rules that run without a database: which Log LogFactory returns, how host and port come
 * from a JDBC URL, and how a URL is moved to another host. It also checks how Properties keys fill
 * a GBasePoolConfig, and that FIFO loses or doubles no element when threads pop and push at once.
 */
package cn.ralbelio.pool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.ralbelio.pool.log.BaseLog;
import cn.ralbelio.pool.log.Log;
import cn.ralbelio.pool.log.Log4JLogger;
import cn.ralbelio.pool.log.LogFactory;
import cn.ralbelio.pool.queue.FIFO;
import cn.ralbelio.pool.util.GBasePoolConfig;
import cn.ralbelio.pool.util.Properties2GBasePoolConfig;
import cn.ralbelio.pool.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/**
 * Rules that need no database: the choice of logger, node URLs, properties into a config, and the
 * node queue.
 */
public class RulesTest {
	@Test
	public void logFactoryGivesLog4jOrASilentLog() {
		// With no class name, LogFactory gives a Log4JLogger, as it does for the name Log4JLogger;
		// a class it can't load gives a BaseLog with error logging off.
		assertTrue(LogFactory.getLogger("a") instanceof Log4JLogger);
		assertTrue(LogFactory.getLogger("Log4JLogger", "b") instanceof Log4JLogger);
		Log silent = LogFactory.getLogger("no.such.LoggerClass", "c");
		assertTrue(silent instanceof BaseLog);
		assertFalse(silent.isErrorEnabled());
	}

	@Test
	public void nodeUrlsKeepPortAndDatabase() {
		assertArrayEquals(new String[] { "node1", "5258" }, Util.getHostAndPortFromUrl("jdbc:gbase://node1:5258/test"));
		// A URL without a port gives an empty port, and moving a URL to another host keeps its
		// port, database and parameters.
		assertArrayEquals(new String[] { "node1", "" }, Util.getHostAndPortFromUrl("jdbc:gbase://node1/test"));
		assertEquals("jdbc:gbase://node2:5258/test?a=b",
				Util.getCurrentNodeUrlByOriginalUrl("jdbc:gbase://node1:5258/test?a=b", "node2"));
		assertEquals("jdbc:gbase://node2/test", Util.getCurrentNodeUrlByOriginalUrl("jdbc:gbase://node1/test", "node2"));
	}

	@Test
	public void propertiesSkipBadValuesAndNameTheDefaultDataSource() {
		Properties properties = new Properties();
		// "many" is not a number, so maxActiveConn stays 200; " 500 " is trimmed to 500; the part
		// after the last dot, here LBS in a.b.LBS, chooses the setting; and with no dsName the
		// config is named default.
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

	@Test(timeout = 20000)
	public void threadsTurningTheNodeQueueLoseNoNode() throws Exception {
		// Four threads each pop and push back 200000 times, and a null pop is skipped. At the end,
		// the sorted contents must be 0 to 3 once each, so no element was lost or doubled.
		final FIFO queue = new FIFO();
		for (int i = 0; i < 4; i++) {
			queue.push(Integer.valueOf(i));
		}
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			threads[t] = new Thread() {
				public void run() {
					for (int i = 0; i < 200000; i++) {
						Object node = queue.pop();
						if (node != null) {
							queue.push(node);
						}
					}
				}
			};
			threads[t].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		List nodes = new ArrayList(queue.getQueue());
		Collections.sort(nodes);
		assertEquals(Arrays.asList(0, 1, 2, 3), nodes);
	}
}
