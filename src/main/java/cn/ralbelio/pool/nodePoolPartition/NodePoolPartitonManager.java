/*
 * Splits the pool-wide connection limits across the database nodes and keeps one NodePoolPartition
 * per node in a Hashtable keyed by node id. The constructor first builds a FIFO ring of
 * NodeBasicInfo from the configured host list and the URL host. It then deals init, minIdle and
 * maxIdle counts to the nodes round-robin and creates the partitions from those counts.
 * Maintenance methods walk the partition map under its monitor: computeEachNodeAddIdle produces
 * per-node counts that addIdleConnToEachPoolPartition consumes. Every FIFO walk pops and re-pushes
 * each node, so the ring order is the same afterwards. releasePoolResource nulls both structures
 * and must be the last call.
 */
package cn.ralbelio.pool.nodePoolPartition;

import cn.ralbelio.pool.GBasePool;
import cn.ralbelio.pool.constants.CmmConstants;
import cn.ralbelio.pool.constants.LOG_CONSTANTS;
import cn.ralbelio.pool.log.Log;
import cn.ralbelio.pool.log.LogFactory;
import cn.ralbelio.pool.nodeStatus.NPPSJudgesFactory;
import cn.ralbelio.pool.nodeStatus.NodePoolPartitionStatus;
import cn.ralbelio.pool.queue.FIFO;
import cn.ralbelio.pool.util.GBasePoolConfig;
import cn.ralbelio.pool.util.GBasePoolLock;
import cn.ralbelio.pool.util.StringUtil;
import cn.ralbelio.pool.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @desc 功能描述:node连接池分区（代表node节点）管理器，统一对每个分区中的连接进行管理
 */
public class NodePoolPartitonManager {
	private static Log log = LogFactory.getLogger(NodePoolPartitonManager.class
			.getName());// log接口
	/**
	 * Ring of NodeBasicInfo; every walk below pops and pushes back exactly getSize() times under a
	 * lock on this queue, so each node is visited once and the order is restored.
	 */
	private FIFO fifoQueue;// 用fifo维护的负载均衡策略

	// 每个节点对应一个NodePoolPartition；
	private Map nodePoolPartitions;// key:nodeId value:NodePoolPartition

	/**
	 * Supplies the GBasePoolConfig limits and the pool-wide current active count used by every
	 * calculation here.
	 */
	private GBasePool fatherPool;// 父连接池的上层索引

	/**
	 * Leaves all fields null; only the GBasePool constructor below builds a usable manager.
	 */
	private NodePoolPartitonManager() {
	}

	/**
	 * One header line with the pool-wide active count, then one line per partition of
	 * semicolon-separated fields, closed by a fixed trailer.
	 */
	public String getPartitionsStatusForGBasePool() {
		Iterator it = this.nodePoolPartitions.keySet().iterator();
		StringBuffer statusRes = new StringBuffer();
		NodePoolPartition npp = null;
		Object key = null;
		statusRes.append(CmmConstants.SYSTEM_LINE_SEPARARATOR);
		statusRes.append("gbasePool CurrentActive=").append(
				this.fatherPool.getGbasePoolConfig().getCurrentActiveConn());
		statusRes.append(CmmConstants.SYSTEM_LINE_SEPARARATOR);
		while (it.hasNext()) {
			key = it.next();
			npp = (NodePoolPartition) this.nodePoolPartitions.get(key);
			statusRes.append("nIp=").append(npp.getNodeIp())
					.append(CmmConstants.SEMICOLON);
			statusRes.append("nps=").append(npp.getPartitionStatus())
					.append(CmmConstants.SEMICOLON);
			statusRes.append("ncBusy=").append(npp.getCurrentBusy())
					.append(CmmConstants.SEMICOLON);
			statusRes.append("ncIdle=").append(npp.getCurrentIdle())
					.append(CmmConstants.SEMICOLON);
			statusRes.append("nMinIdel=").append(npp.getMinIdle())
					.append(CmmConstants.SEMICOLON);
			statusRes.append("nMaxIdel=").append(npp.getMaxIdle())
					.append(CmmConstants.SEMICOLON);
			statusRes.append(CmmConstants.SYSTEM_LINE_SEPARARATOR);
		}
		statusRes.append("detail Info over");
		return statusRes.toString();
	}

	/**
	 * Node ids and the CURRENT_STATUS_ACTIVE_COUNT key share one result map; each node id maps to
	 * its own map of counters.
	 */
	public Map getAllPartitionsCurrentStatus() {
		Map res = new HashMap();
		Iterator it = this.nodePoolPartitions.keySet().iterator();
		NodePoolPartition npp = null;
		Object key = null;
		res.put(LOG_CONSTANTS.CURRENT_STATUS_ACTIVE_COUNT, this.fatherPool
				.getGbasePoolConfig().getCurrentActiveConn());
		while (it.hasNext()) {
			Map npMap = new HashMap();
			key = it.next();
			npp = (NodePoolPartition) this.nodePoolPartitions.get(key);
			res.put(npp.getNodeId(), npMap);
			npMap.put(LOG_CONSTANTS.CURRENT_STATUS_NODE_ID, npp.getNodeId());
			npMap.put(LOG_CONSTANTS.CURRENT_STATUS_AIDLE_COUNT,
					Integer.valueOf(npp.getCurrentIdle()));
			npMap.put(LOG_CONSTANTS.CURRENT_STATUS_BUSY_COUNT,
					Integer.valueOf(npp.getCurrentBusy()));
			npMap.put(LOG_CONSTANTS.CURRENT_STATUS_INIT_SIZE,
					Integer.valueOf(npp.getInitSize()));
			npMap.put(LOG_CONSTANTS.CURRENT_STATUS_AIDLE_MIN,
					Integer.valueOf(npp.getMinIdle()));
			npMap.put(LOG_CONSTANTS.CURRENT_STATUS_AIDLE_MAX,
					Integer.valueOf(npp.getMaxIdle()));
			npMap.put(LOG_CONSTANTS.CURRENT_STATUS_PARTITION_STATUS,
					Integer.valueOf(npp.getPartitionStatus()));
		}
		return res;
	}

	/**
	 * Order matters: initHostList creates fifoQueue, which initNodePoolPartitions locks and walks.
	 */
	public NodePoolPartitonManager(GBasePool fPool) {
		this.fatherPool = fPool;
		this.initHostList();
		this.initNodePoolPartitions();
	}

	private void initNodePoolPartitions() {
		// 1.依据FIFO对每个节点的INIT_SIZE/MIN_IDLE/MAX_IDLE参数进行分割。每个node各自的INITSIZE/MINIdle/MaxIdle会更新到NodeBasicInfo中；
		this.initNodeParams();
		// 2.依据FIFO，新建NodePoolPartition，并添加到NodePoolPartitonManager中
		this.initPartitions();
	}

	/**
	 * Runs after initNodeParams, so each partition is built from the node's already divided init,
	 * min and max idle values.
	 */
	private void initPartitions() {
		this.nodePoolPartitions = new Hashtable();
		synchronized (fifoQueue) {
			int size = this.fifoQueue.getSize();
			NodeBasicInfo nodeObj = null;
			NodePoolPartition npp = null;
			for (int i = 0; i < size; i++) {
				nodeObj = (NodeBasicInfo) this.fifoQueue.pop();
				this.fifoQueue.push(nodeObj);
				npp = new NodePoolPartition(nodeObj, this.fatherPool
						.getGbasePoolConfig());
				this.nodePoolPartitions.put(nodeObj.getNodeId(), npp);
			}
		}
		if (log.isInfoEnabled()) {
			log.logInfo("gbase-pool: node's count = "
					+ this.nodePoolPartitions.size() + " detail:"
					+ this.nodePoolPartitions.toString());
		}
	}

	/**
	 * @desc 根据fifo依据minIdle/maxIdle/InitSize等参数，初始化到每个NodeBasicInfo中
	 *       <br>
	 */
	public void initNodeParams() {
		// The clamps below enforce initSize <= minIdle <= maxIdle <= maxActiveConn before anything
		// is divided.
		int maxIdle = this.fatherPool.getGbasePoolConfig().getMaxIdleConn();
		int minIdle = this.fatherPool.getGbasePoolConfig().getMinIdleConn();
		int initSize = this.fatherPool.getGbasePoolConfig().getInitSize();
		int maxActiveConn = this.fatherPool.getGbasePoolConfig()
				.getMaxActiveConn();
		if (maxIdle > maxActiveConn) {
			maxIdle = maxActiveConn;
		}
		if (minIdle > maxIdle) {
			minIdle = maxIdle;
		}
		if (initSize > minIdle) {
			initSize = minIdle;
		}

		NodeBasicInfo nodeObj = null;
		// mi counts units handed out; each node visited gets the next value of mi, and a count
		// grows only while mi is below its limit.
		int mi = 0;
		synchronized (this.fifoQueue) {
			int fillSize = this.fifoQueue.getSize();
			for (int i = 0; i < fillSize; i++) {
				nodeObj = (NodeBasicInfo) this.fifoQueue.pop();
				this.fifoQueue.push(nodeObj);
				nodeObj.setInitSize(0);
				nodeObj.setMaxIdle(0);
				nodeObj.setMinIdle(0);
			}
			mi = 0;
			// mi只在内层循环中递增，按轮询方式逐个节点分配
			for (; mi <= maxIdle;) {
				for (int j = 0; j < fillSize; j++) {
					nodeObj = (NodeBasicInfo) this.fifoQueue.pop();
					this.fifoQueue.push(nodeObj);
					if (mi < initSize) {
						nodeObj.setInitSize(nodeObj.getInitSize() + 1);
					}
					if (mi < minIdle) {
						nodeObj.setMinIdle(nodeObj.getMinIdle() + 1);
					}
					if (mi < maxIdle) {
						nodeObj.setMaxIdle(nodeObj.getMaxIdle() + 1);
					}
					mi++;
				}
			}
		}
		if (log.isDebugEnabled()) {
			log.logDebug(this.fifoQueue);
		}
	}

	/**
	 * 清除每个分区中的无效空闲连接<br>
	 */
	public void clearInvalidConn() {
		// Takes the active-count lock before the partition map, the same order as
		// clearTimeOutConnection.
		synchronized (GBasePoolLock.OPTION_GBASE_POOL_ACTIVE_COUNT) {
			synchronized (nodePoolPartitions) {
				Iterator it = this.nodePoolPartitions.keySet().iterator();
				Map clearInvalidIdleRes = null;
				if (log.isDebugEnabled()) {
					clearInvalidIdleRes = new HashMap();
				}
				int res = 0;
				Object key = null;
				NodePoolPartition npp = null;
				NodePoolPartitionStatus nodePoolPartitionStatusJudges = null;
				// One status judge is built and shared by all partitions; if building it fails,
				// the error is logged and null is passed on.
				try {
					nodePoolPartitionStatusJudges = NPPSJudgesFactory
							.initNodePoolPartitionStatus(
									this.fatherPool.getGbasePoolConfig()
											.getNppsType(), null);
				} catch (Exception e1) {
					log.logError(
							"NodePoolPartitonManager.clearInvalidConn: detail:",
							e1);
				}
				while (it.hasNext()) {
					key = it.next();
					npp = (NodePoolPartition) this.nodePoolPartitions.get(key);
					try {
						res = npp
								.clearInvalidIdleConn(nodePoolPartitionStatusJudges);
					} catch (Exception e) {
						log.logError(
								"NodePoolPartitonManager.clearInvalidConn:", e);
						res = -1;
					}
					if (log.isDebugEnabled()) {
						clearInvalidIdleRes.put(key, String.valueOf(res));
					}
				}
				if (log.isDebugEnabled()) {
					log.logDebug("gbase-pool: clearInvalidConn: detail:"
							+ clearInvalidIdleRes.toString());
				}
			}
		}

	}

	/**
	 * @desc 根据总的连接池进行维护，重新对每台节点的（minidle、maxidle）进行动态计算<br>
	 */
	public void reComputeEachNodeIdleCountByNodePartitionStatus() {
		// Every node is reset to 0 first, so nodes that are not valid keep 0 and, when no node is
		// valid, all stay 0 on the early return.
		int maxIdle = this.fatherPool.getGbasePoolConfig().getMaxIdleConn();
		int minIdle = this.fatherPool.getGbasePoolConfig().getMinIdleConn();
		int currentPartitionSize = 0;
		synchronized (this.fifoQueue) {
			NodeBasicInfo nodeObj = null;
			int size = this.fifoQueue.getSize();
			for (int i = 0; i < size; i++) {
				nodeObj = (NodeBasicInfo) this.fifoQueue.pop();
				this.fifoQueue.push(nodeObj);
				nodeObj.setMinIdle(0);
				nodeObj.setMaxIdle(0);
				if (nodeObj.getNodeStatus() == CmmConstants.PARTITION_STATUS_VALID) {
					currentPartitionSize += 1;
				}
			}
			if (currentPartitionSize <= 0) {
				return;
			}
			// 每台主机应该至少维护的空闲连接数
			int nodeMaxIdle = maxIdle / currentPartitionSize;
			int nodeMinIdle = minIdle / currentPartitionSize;
			// 需要多出的
			int nodeMaxIdleMore = maxIdle - nodeMaxIdle * currentPartitionSize;
			int nodeMinIdleMore = minIdle - nodeMinIdle * currentPartitionSize;
			// 每个节点，至少维护的maxIdle和MinIdle
			for (int i = 0; i < size; i++) {
				nodeObj = (NodeBasicInfo) this.fifoQueue.pop();
				this.fifoQueue.push(nodeObj);
				if (nodeObj.getNodeStatus() == CmmConstants.PARTITION_STATUS_INVALID) {
					continue;
				}
				nodeObj.setMaxIdle(nodeMaxIdle);
				nodeObj.setMinIdle(nodeMinIdle);
			}

			// 剩余需要分配的连接数，参考下面4-6
			int max = nodeMaxIdleMore > nodeMinIdleMore ? nodeMaxIdleMore
					: nodeMinIdleMore;
			// 1.总共有多少台主机在维护
			// 2.总共应该这些台主机每台主机循环次数，来维护剩下的连接数
			int maxMode = 1;
			// Finds the smallest number of passes over all size nodes that can cover the larger
			// remainder.
			while (true) {
				if (size * maxMode >= max) {
					break;
				}
				maxMode++;
			}
			// 3.定义在剩余次数内，当前minidle/maxidle
			int configModelIdelMax = nodeMaxIdle * currentPartitionSize;
			int configModelIdelMin = nodeMinIdle * currentPartitionSize;

			// 4.循环多加一些连接数
			for (int i = 0; i < size * maxMode; i++) {
				nodeObj = (NodeBasicInfo) this.fifoQueue.pop();
				this.fifoQueue.push(nodeObj);
				if (nodeObj.getNodeStatus() == CmmConstants.PARTITION_STATUS_INVALID) {
					continue;
				}
				// 5.如果这个主机的分区的minIdle都不小于minIdle了，就不需要添加了
				if (configModelIdelMin < minIdle) {
					nodeObj.setMinIdle(nodeObj.getMinIdle() + 1);
					configModelIdelMin++;
				}
				// 6.如果这个主机maxIdle的总和，都比给定maxIdle大了，就不加了
				if (configModelIdelMax < maxIdle) {
					nodeObj.setMaxIdle(nodeObj.getMaxIdle() + 1);
					configModelIdelMax++;
				}
			}
			log.logInfo(this.fifoQueue);
			log.logDebug("------------------------------" + this.fifoQueue);
		}
	}

	/**
	 * @desc 计算每个node需要增加的空闲连接数 <br>
	 */
	public synchronized Map computeEachNodeAddIdle() {
		Map resMap = new HashMap();
		synchronized (nodePoolPartitions) {
			GBasePoolConfig gbasePoolConfig = this.fatherPool
					.getGbasePoolConfig();
			int maxActiveConn = gbasePoolConfig.getMaxActiveConn();
			int currentActive = gbasePoolConfig.getCurrentActiveConn();
			int currentIdleNodeAll = 0;
			Iterator it = this.nodePoolPartitions.keySet().iterator();
			Object key = null;
			NodePoolPartition npp = null;
			int currentNeConns = 0;
			int IdleNeSize = 0;
			while (it.hasNext()) {
				key = it.next();
				npp = (NodePoolPartition) this.nodePoolPartitions.get(key);
				currentIdleNodeAll += npp.getCurrentIdle();
				IdleNeSize = npp.getMinIdle() - npp.getCurrentIdle();
				if (0 < IdleNeSize) {
					resMap.put(key, Integer.valueOf(IdleNeSize));
					currentNeConns += IdleNeSize;
				}
			}
			if (currentNeConns <= 0) {
				return resMap;
			}
			// Remaining capacity; when none is left, no node gets anything.
			int addCount = maxActiveConn - (currentActive + currentIdleNodeAll);
			if (addCount <= 0) {
				resMap.clear();
				return resMap;
			}
			// All needs fit, so each node gets its full shortfall.
			if (currentNeConns <= addCount) {
				return resMap;
			}
			/**
			 * 需要按权重来更新resMap。
			 */
			Iterator it_new = resMap.keySet().iterator();
			Object key_new = null;

			List extraNode = new ArrayList();
			int allocedConns = 0;
			Map res_resource_new = new HashMap();
			int alloc = 0;
			while (it_new.hasNext()) {
				key_new = it_new.next();
				// Proportional share, floored. Example: needs A 3 and B 1 with capacity 2 give A 1
				// and B 0, leaving 1 unassigned.
				alloc = (int) (((Integer) resMap.get(key_new)).doubleValue()
						/ currentNeConns * addCount);
				res_resource_new.put(key_new, alloc);
				allocedConns += alloc;
				if (alloc <= 0) {
					extraNode.add(key_new);
				}
			}

			// Leftover capacity goes only to nodes whose share floored to 0, round-robin, each up
			// to its own need. In the example B receives the last connection. A node already at
			// its need is dropped, and that iteration adds nothing.
			if (allocedConns < addCount) {
				if (!extraNode.isEmpty()) {
					// 存在着剩余的连接，可以通过顺序分配
					int resideConns = addCount - allocedConns;
					Object key_e = null;
					int index = 0;
					for (int i = 0; i < resideConns; i++) {
						if (extraNode.size() == 0) {
							break;
						}
						index = i % extraNode.size();
						key_e = extraNode.get(index);
						int allocInt = (Integer) res_resource_new.get(key_e);
						if (allocInt < (Integer) resMap.get(key_e)) {
							allocInt++;
							res_resource_new.put(key_e, Integer
									.valueOf(allocInt));
						} else {
							extraNode.remove(index);
						}
					}
				}
			}
			return res_resource_new;
		}
	}

	/**
	 * @desc 为每个分区添加空闲连接<br>
	 */
	public void addIdleConnToEachPoolPartition(Map resMap) {
		// A null or empty map is a no-op; the expected input is the map from
		// computeEachNodeAddIdle, keyed by node id.
		if (resMap == null || resMap.isEmpty()) {
			return;
		}
		Iterator it = resMap.keySet().iterator();
		Object key = null;
		String node_id = null;
		NodePoolPartition npp = null;
		while (it.hasNext()) {
			key = it.next();
			node_id = StringUtil.toString(key);
			npp = getNodePoolPartition(node_id);
			npp.addIdleConn((Integer) resMap.get(node_id));
		}
	}

	/**
	 * @desc 根据nodeId获取NodePoolPartition <br>
	 */
	public NodePoolPartition getNodePoolPartition(String key) {
		// Returns null for an unknown node id.
		synchronized (nodePoolPartitions) {
			return (NodePoolPartition) nodePoolPartitions.get(key);
		}
	}

	/**
	 * @desc 返回总的NodePoolPartition的活动连接数 <br>
	 */
	public int getCurrentActiveCounts() {
		// Counts busy plus idle connections of every partition, that is, all connections the
		// partitions hold.
		synchronized (nodePoolPartitions) {
			NodePoolPartition npp;
			int currentActiveCounts = 0;
			for (Iterator iterator = nodePoolPartitions.values().iterator(); iterator
					.hasNext();) {
				npp = (NodePoolPartition) iterator.next();
				currentActiveCounts += npp.getCurrentBusy()
						+ npp.getCurrentIdle();
			}
			return currentActiveCounts;
		}
	}

	/*************************************************************************************
	 * 分区管理器维护的数据结构：
	 **************************************************************************************/
	private void initHostList() {
		// Every host shares the port parsed from the URL.
		this.fifoQueue = new FIFO();
		String hostlist = this.fatherPool.getGbasePoolConfig().getHostList();
		String url = this.fatherPool.getGbasePoolConfig().getUrl();
		String[] hostPort = Util.getHostAndPortFromUrl(url);
		String port = hostPort[1];
		List host = new ArrayList();
		// Comma-separated entries are trimmed, and blank or repeated ones are skipped.
		if (hostlist != null) {
			String[] temps = hostlist.split(",");
			for (int i = 0; i < temps.length; i++) {
				if (temps[i] == null || temps[i].trim().length() == 0) {
					continue;
				}
				if (host.contains(temps[i].trim())) {
					continue;
				}
				host.add(temps[i].trim());
			}
		}
		// The URL host is appended last when not already listed, so the ring always has at least
		// one node. Example: "h1, h2,,h1" with URL host h3 yields h1, h2, h3.
		if (!host.contains(hostPort[0])) {
			host.add(hostPort[0]);
		}
		NodeBasicInfo nodeObj = null;
		for (int i = 0; i < host.size(); i++) {
			nodeObj = NodeBasicInfo.create(StringUtil.toString(host.get(i)),
					port, url);
			this.fifoQueue.push(nodeObj);
		}
	}

	/**
	 * Callers walking this shared queue should lock on it as the methods here do, so that
	 * concurrent pop and push pairs do not interleave.
	 */
	public FIFO getFifoQueue() {
		return fifoQueue;
	}

	public void clearTimeOutConnection() {
		// Same lock order as clearInvalidConn; getNodePoolPartition re-enters the partition map
		// monitor already held.
		synchronized (GBasePoolLock.OPTION_GBASE_POOL_ACTIVE_COUNT) {
			synchronized (nodePoolPartitions) {
				if (nodePoolPartitions == null || nodePoolPartitions.isEmpty()) {
					return;
				}
				Set set = nodePoolPartitions.keySet();
				if (set == null || set.isEmpty()) {
					return;
				}
				Object key = null;
				for (Iterator it = set.iterator(); it.hasNext();) {
					key = it.next();
					if (key == null) {
						continue;
					}
					NodePoolPartition npp = getNodePoolPartition((String) key);
					npp.clearTimeOutConn();
				}
			}
		}
	}

	/**
	 * Closes all connections of each partition without taking either lock, then drops both
	 * structures; later calls on this manager would dereference null.
	 */
	public void releasePoolResource() {
		Object key = null;
		for (Iterator it = nodePoolPartitions.keySet().iterator(); it.hasNext();) {
			key = it.next();
			((NodePoolPartition) nodePoolPartitions.get(key)).closeAllConnection();
			key = null;
		}
		this.fifoQueue = null;
		this.nodePoolPartitions = null;
	}
}
