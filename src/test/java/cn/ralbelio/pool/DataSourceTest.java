/*
 * Checks each way a data source gets its settings: an XML or properties file by path, a file name
 * found on the classpath, a GBasePoolConfig, Properties, and setters. It also checks that bad
 * settings or bad files fail with their messages. Each data source goes through track() so its
 * pool is released after the test. Most checks read counts through status() or compare the pool
 * with the one GlobalGBasePools holds under the data source name.
 */
package cn.ralbelio.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.ralbelio.pool.dataSource.GBaseComboPooledDataSource;
import cn.ralbelio.pool.log.LogFactory;
import cn.ralbelio.pool.util.GBasePoolConfig;
import cn.ralbelio.pool.util.GBasePoolGlobalConfig;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.SAXException;

/**
 * The ways to build a data source: a config file by path or on the classpath, a config object,
 * Properties, setters; and the config errors.
 */
public class DataSourceTest extends PoolTestSupport {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void xmlFileByPathAndName() throws Exception {
		File xml = write(dir.getRoot(), "pool.xml", "<?xml version=\"1.0\"?>\n<!-- two data sources -->\n<gbase-pool>\n"
				+ xmlDataSource("dsXmlOther", "jdbc:gbase://127.0.0.3:5258/test") + xmlDataSource("dsXml", URL)
				+ "</gbase-pool>\n");
		// The file holds two data sources and the name picks dsXml; the other points at the
		// unreachable 127.0.0.3.
		GBaseComboPooledDataSource ds = track(new GBaseComboPooledDataSource(xml.getPath(), "dsXml"));

		Connection conn = ds.getConnection();
		assertEquals(1, queryInt(conn, "select count(*) from gbase.user where user = ?", USER));
		// One borrow shows as one active and one busy on node 1; after the close it becomes one
		// idle and none active.
		assertEquals(1, ds.getCurrentActiveConn().intValue());
		assertEquals(1, status(ds, NODE1, "CURRENT_STATUS_BUSY_COUNT"));
		conn.close();

		assertEquals(0, status(ds, null, "CURRENT_STATUS_ACTIVE_COUNT"));
		assertEquals(0, status(ds, NODE1, "CURRENT_STATUS_BUSY_COUNT"));
		assertEquals(1, status(ds, NODE1, "CURRENT_STATUS_AIDLE_COUNT"));
	}

	@Test
	public void fileOnTheClasspathByNameAfterAFileOnDisk() throws Exception {
		File disk = write(dir.newFolder("disk"), "disk-pool.xml",
				"<gbase-pool>\n" + xmlDataSource("dsDisk", URL) + "</gbase-pool>\n");
		// The first file is given by its path; the next, named-pool.xml, is given by bare name and
		// found through the classpath folder.
		track(new GBaseComboPooledDataSource(disk.getPath(), "dsDisk"));
		write(dir.getRoot(), "named-pool.xml", "<gbase-pool>\n" + xmlDataSource("dsNamed", URL) + "</gbase-pool>\n");
		onClasspath(dir.getRoot());

		GBaseComboPooledDataSource named = track(new GBaseComboPooledDataSource("named-pool.xml", "dsNamed"));
		assertSame(named.getPool(), GlobalGBasePools.getPool("dsNamed"));
	}

	@Test
	public void propertiesFileByPath() throws Exception {
		// dsName names the data source, pool.-prefixed keys fill the config, and
		// cn.ralbelio.global. keys set global settings such as the JMX port and the logger class.
		File file = write(dir.getRoot(), "pool.properties", properties("dsName=dsProps", "pool.LBS=MNCP",
				"pool.maxActiveConn=7", "initSize=0", "cn.ralbelio.global.globalJmxPort=6700",
				"cn.ralbelio.global.globalLogType=Log4JLogger"));
		GBaseComboPooledDataSource ds = track(new GBaseComboPooledDataSource(file.getPath(), "dsProps"));

		GBasePool pool = GlobalGBasePools.getPool("dsProps");
		assertSame(ds.getPool(), pool);
		assertEquals("MNCP", pool.getGbasePoolConfig().getLBS());
		assertEquals(7, pool.getGbasePoolConfig().getMaxActiveConn().intValue());
		assertEquals("6700", GBasePoolGlobalConfig.getGlobalJmxPort());
		assertEquals("Log4JLogger", LogFactory.getLogClassName());
		Connection conn = ds.getConnection();
		assertEquals(1, queryInt(conn, "select ?", 1));
		conn.close();
	}

	@Test
	public void builtWithoutFileOnFirstGetConnection() throws Exception {
		GBaseComboPooledDataSource bySetters = track(new GBaseComboPooledDataSource());
		bySetters.setUrl(URL);
		bySetters.setUser(USER);
		bySetters.setPassword(PASSWORD);
		bySetters.setDsName("dsSetters");
		bySetters.setInitSize(0);
		// Built by setters, the data source has no pool until the first getConnection creates and
		// registers one.
		assertNull(bySetters.getPool());
		Connection conn = bySetters.getConnection();
		assertSame(bySetters.getPool(), GlobalGBasePools.getPool("dsSetters"));
		assertEquals(1, queryInt(conn, "select ?", 1));
		conn.close();

		// getConnection with user and password also works on a pool built from a config object.
		conn = dataSource(config("dsConfig")).getConnection(USER, PASSWORD);
		assertEquals(1, queryInt(conn, "select ?", 1));
		conn.close();

		Properties properties = new Properties();
		properties.setProperty("url", URL);
		properties.setProperty("user", USER);
		properties.setProperty("password", PASSWORD);
		properties.setProperty("dsName", "dsProperties");
		properties.setProperty("initSize", "0");
		conn = track(new GBaseComboPooledDataSource(properties)).getConnection();
		assertEquals(1, queryInt(conn, "select ?", 1));
		conn.close();
	}

	/**
	 * Catches any Exception, since a wrong config may fail in the constructor or in getConnection,
	 * and matches only part of the message.
	 */
	private void assertConfigRefused(GBasePoolConfig config, String message) throws Exception {
		try {
			dataSource(config).getConnection();
			fail("built a pool from a wrong config");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	@Test
	public void configErrorsAreRefusedWithTheirMessages() throws Exception {
		GBasePoolConfig noDriver = config("dsNoDriver");
		noDriver.setDriverName(null);
		// A missing driverName and a missing url give the same message.
		assertConfigRefused(noDriver, "needs both driverName and url");
		GBasePoolConfig noUrl = config("dsNoUrl");
		noUrl.setUrl(null);
		assertConfigRefused(noUrl, "needs both driverName and url");
		GBasePoolConfig failover = config("dsFailover");
		failover.setUrl(URL + "?useSSL=false&failoverEnable=true");
		// failoverEnable in the URL is refused by name.
		assertConfigRefused(failover, "failoverEnable");
		GBasePoolConfig unknownLbs = config("dsUnknownLbs");
		unknownLbs.setLBS("random");
		assertConfigRefused(unknownLbs, "Unknown LBS type");
		// A refused config leaves no pool registered under its name.
		assertNull(GlobalGBasePools.getPool("dsUnknownLbs"));

		File xml = write(dir.getRoot(), "pool.xml", "<gbase-pool>\n" + xmlDataSource("dsXml", URL) + "</gbase-pool>\n");
		try {
			// The file is valid but names no data source dsMissing.
			track(new GBaseComboPooledDataSource(xml.getPath(), "dsMissing"));
			fail("built a pool that the file does not name");
		} catch (Exception e) {
			assertEquals("No data source named dsMissing in the configuration file.", e.getMessage());
		}
		String missing = new File(dir.getRoot(), "missing.xml").getPath();
		try {
			track(new GBaseComboPooledDataSource(missing, "dsXml"));
			fail("built a pool from a missing file");
		} catch (Exception e) {
			assertEquals("No configuration file found: " + missing, e.getMessage());
		}
		// The root element is never closed, so parsing fails and the SQLException carries the
		// SAXException.
		File broken = write(dir.getRoot(), "broken.xml", "<gbase-pool>\n" + xmlDataSource("dsXml", URL));
		try {
			track(new GBaseComboPooledDataSource(broken.getPath(), "dsXml"));
			fail("built a pool from a broken file");
		} catch (SQLException e) {
			assertTrue(e.getCause() instanceof SAXException);
		}
		// A folder under a .properties name exists but can't be read as a file, so the
		// SQLException carries an IOException.
		File unreadable = dir.newFolder("unreadable.properties");
		try {
			track(new GBaseComboPooledDataSource(unreadable.getPath(), "dsXml"));
			fail("built a pool from a file that can't be read");
		} catch (SQLException e) {
			assertTrue(e.getCause() instanceof IOException);
		}
	}
}
