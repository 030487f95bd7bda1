package cn.ralbelio.pool;

import cn.ralbelio.pool.dataSource.GBaseComboPooledDataSource;
import cn.ralbelio.pool.nodePoolPartition.NodePoolPartition;
import cn.ralbelio.pool.nodePoolPartition.NodePoolPartitonManager;
import cn.ralbelio.pool.util.GBasePoolConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;

/**
 * Shared by the tests: the GBase stand-in's address (stubs/gbase-server), small configs, and the
 * release of every data source a test made.
 */
public abstract class PoolTestSupport {
	public static final String URL = "jdbc:gbase://127.0.0.1:5258/test";
	public static final String USER = "gbase";
	public static final String PASSWORD = "gbase";
	public static final String NODE1 = "127.0.0.1_5258";
	public static final String NODE2 = "127.0.0.2_5258";
	public static final String DEAD_NODE = "127.0.0.3_5258";

	private final List<GBaseComboPooledDataSource> dataSources = new ArrayList<GBaseComboPooledDataSource>();

	/** url, user, password and the lines given, as the lines of a properties file */
	protected static String properties(String... lines) {
		StringBuilder text = new StringBuilder("url=" + URL + "\nuser=" + USER + "\npassword=" + PASSWORD + "\n");
		for (String line : lines) {
			text.append(line).append('\n');
		}
		return text.toString();
	}

	/** A data source of an XML config file, with no initial or minimum idle connections. */
	protected static String xmlDataSource(String name, String url) {
		return "\t<ds name=\"" + name + "\">\n\t\t<property name=\"url\">" + url + "</property>\n"
				+ "\t\t<property name=\"user\">" + USER + "</property>\n\t\t<property name=\"password\">" + PASSWORD
				+ "</property>\n\t\t<property name=\"initSize\">0</property>\n"
				+ "\t\t<property name=\"minIdleConn\">0</property>\n\t</ds>\n";
	}

	/** A config on the live node 127.0.0.1 with no initial or minimum idle connections. */
	protected static GBasePoolConfig config(String dsName) {
		GBasePoolConfig config = new GBasePoolConfig();
		config.setDsName(dsName);
		config.setUrl(URL);
		config.setUser(USER);
		config.setPassword(PASSWORD);
		config.setInitSize(0);
		config.setMinIdleConn(0);
		config.setMaxIdleConn(5);
		config.setMaxActiveConn(5);
		config.setCheckoutTimeout(3000);
		return config;
	}

	protected GBaseComboPooledDataSource track(GBaseComboPooledDataSource ds) {
		dataSources.add(ds);
		return ds;
	}

	protected GBaseComboPooledDataSource dataSource(GBasePoolConfig config) throws Exception {
		return track(new GBaseComboPooledDataSource(config));
	}

	private final ClassLoader originalLoader = Thread.currentThread().getContextClassLoader();

	/** Puts the folder on the classpath, as a context class loader, until the test ends. */
	protected void onClasspath(File dir) throws Exception {
		Thread.currentThread().setContextClassLoader(
				new URLClassLoader(new URL[] { dir.toURI().toURL() }, originalLoader));
	}

	@After
	public void releasePools() {
		Thread.currentThread().setContextClassLoader(originalLoader);
		for (GBaseComboPooledDataSource ds : dataSources) {
			if (ds.getPool() != null && ds.getPool().getGbasePoolConfig() != null) {
				ds.getPool().setIsClearResource(true);
				ds.getPool().releasePoolResource();
			}
		}
	}

	protected static int queryInt(Connection conn, String sql, Object... params) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getInt(1);
		} finally {
			ps.close();
		}
	}

	/** One entry (CURRENT_STATUS_...) of a node's status, or the pool's active count with a null node. */
	protected static int status(GBaseComboPooledDataSource ds, String nodeId, String key) {
		Map status = ds.getDataSourceCurrentStatusDetail();
		Object value = nodeId == null ? status.get(key) : ((Map) status.get(nodeId)).get(key);
		return ((Integer) value).intValue();
	}

	protected static File write(File dir, String name, String text) throws Exception {
		File file = new File(dir, name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	protected static void waitUntil(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.call() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
	}

	/** A private field of the pool's code, for a test that must reach a node's partition or its locks. */
	protected static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	protected static NodePoolPartition partition(GBaseComboPooledDataSource ds, String nodeId) throws Exception {
		return ((NodePoolPartitonManager) field(ds.getPool(), "theNodePoolPartitonManaged")).getNodePoolPartition(nodeId);
	}
}
