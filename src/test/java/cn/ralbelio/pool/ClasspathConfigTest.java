/*
 * Checks how a data source finds its default config file on the classpath, which onClasspath
 * supplies as a class loader over a temporary folder. A constructor flag selects the data source
 * named default, a name selects another from the same file, and both pools are registered in
 * GlobalGBasePools under those names. Having both the .xml and the .properties default file
 * present is refused.
 */
package cn.ralbelio.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import cn.ralbelio.pool.dataSource.GBaseComboPooledDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The default config file, gbase-pool-conf.xml or .properties, found on the classpath: here a
 * context class loader over a temporary folder.
 */
public class ClasspathConfigTest extends PoolTestSupport {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void defaultFileOnTheClasspath() throws Exception {
		write(dir.getRoot(), "gbase-pool-conf.xml",
				"<gbase-pool>\n" + xmlDataSource("default", URL) + xmlDataSource("dsClasspath", URL) + "</gbase-pool>\n");
		onClasspath(dir.getRoot());

		// The boolean constructor reads the data source named default; the String one reads the
		// named data source from the same file.
		GBaseComboPooledDataSource byDefault = track(new GBaseComboPooledDataSource(true));
		GBaseComboPooledDataSource byName = track(new GBaseComboPooledDataSource("dsClasspath"));

		assertSame(byDefault.getPool(), GlobalGBasePools.getPool("default"));
		assertSame(byName.getPool(), GlobalGBasePools.getPool("dsClasspath"));
		Connection conn = byName.getConnection();
		assertEquals(1, queryInt(conn, "select ?", 1));
		conn.close();
	}

	@Test
	public void bothDefaultFilesAreRefused() throws Exception {
		write(dir.getRoot(), "gbase-pool-conf.xml", "<gbase-pool>\n" + xmlDataSource("default", URL) + "</gbase-pool>\n");
		write(dir.getRoot(), "gbase-pool-conf.properties", properties());
		onClasspath(dir.getRoot());
		// With both default files present, the constructor itself throws, before any connection is
		// asked for.
		try {
			track(new GBaseComboPooledDataSource(true));
			fail("built a pool with two default config files");
		} catch (SQLException e) {
			assertEquals("Both gbase-pool-conf.xml and gbase-pool-conf.properties are on the classpath; keep only one.",
					e.getMessage());
		}
	}
}
