package cn.ralbelio.pool.dataSource;

import cn.ralbelio.pool.GBasePool;
import cn.ralbelio.pool.constants.CmmConstants;
import cn.ralbelio.pool.jmx.GBasePoolMonitorAgent;
import cn.ralbelio.pool.log.Log;
import cn.ralbelio.pool.log.LogFactory;
import cn.ralbelio.pool.managed.GBasePoolManagerJobCreatThread;
import cn.ralbelio.pool.util.ConfigManager;
import cn.ralbelio.pool.util.GBasePoolConfig;
import cn.ralbelio.pool.util.GBasePoolGlobalConfig;

public class GBaseDataSourceHelper {

	private static Log log = null;

	/**
	 * The JMX agent serves every pool of the JVM (GBasePoolMonitor finds them in
	 * GlobalGBasePools), so only the first helper that finds monitoring on starts it.
	 */
	private static boolean isJmxAgentStarted = false;

	private GBasePool pool;

	public GBasePool getPool() {
		return pool;
	}

	public GBaseDataSourceHelper(String configFilePath, String dsName,
			GBasePoolConfig config) throws Exception {
		initDataSources(configFilePath, dsName, config);
	}

	private void initDataSources(String configFilePath, String dsName,
			GBasePoolConfig config) throws Exception {
		// An explicit name wins; otherwise the config's name is used unless it is null or empty;
		// otherwise the default name is used.
		if (dsName == null) {
			if (config == null)
				dsName = CmmConstants.DEFAULT_DS_NAME;
			else {
				if (config.getDsName() == null || "".equals(config.getDsName()))
					dsName = CmmConstants.DEFAULT_DS_NAME;
				else
					dsName = config.getDsName();
			}
		}
		ConfigManager manager = null;
		// A ConfigManager is created only without a config; with a config, null is passed on to
		// the pool.
		if (config == null)
			manager = new ConfigManager(configFilePath);
		// The logger must be assigned before initGBasePool and initPoolManager, which both call
		// it.
		log = LogFactory.getLogger(GBaseDataSourceHelper.class.getName());
		initGBasePool(manager, dsName, config);

		if (log.isInfoEnabled()) {
			log.logInfo("gbase-pool initDataSources start");
		}
		initPoolManager();

		GBasePoolGlobalConfig conf = new GBasePoolGlobalConfig();
		// The JMX agent is started once per JVM. A port that is not numeric makes parseInt throw,
		// and a port in use makes the start throw; the pool and its manager thread already exist
		// then, so they are released before initialization fails.
		synchronized (GBaseDataSourceHelper.class) {
			if (conf.getGlobalJmxMonitorEnable() && !isJmxAgentStarted) {
				GBasePoolMonitorAgent gbMonitorAgent = new GBasePoolMonitorAgent();
				try {
					gbMonitorAgent.startAgent(conf.getGlobalJmxIP(),
							Integer.parseInt(conf.getGlobalJmxPort()),
							conf.getGlobalJmxServiceName(), conf.getGlobalJmxPwd());
				} catch (Exception e) {
					pool.setIsClearResource(true);
					pool.releasePoolResource();
					throw e;
				}
				isJmxAgentStarted = true;
			}
		}
		if (log.isInfoEnabled()) {
			log.logInfo("gbase-pool initDataSources end");
		}
	}

	private void initGBasePool(ConfigManager manager, String dsName,
			GBasePoolConfig config) throws Exception {
		if (log.isInfoEnabled()) {
			log.logInfo("gbase-pool: initGBasePool start");
		}
		pool = new GBasePool(manager, dsName, config);
		if (log.isInfoEnabled()) {
			log.logInfo("gbase-pool: initGBasePool end");
		}
	}

	private void initPoolManager() {
		if (log.isInfoEnabled()) {
			log.logInfo("gbase-pool initPoolManager start");
		}
		GBasePoolManagerJobCreatThread poolJobCreator = new GBasePoolManagerJobCreatThread(
				pool);
		// A daemon thread, so it does not keep the JVM running.
		poolJobCreator.setDaemon(true);
		poolJobCreator.start();
		if (log.isInfoEnabled()) {
			log.logInfo("gbase-pool initPoolManager startok");
		}
	}
}
