/*
 * Probes a node pool partition by borrowing one of its pooled connections and running a count
 * query on information_schema.CHARACTER_SETS. The partition is reported alive only when the query
 * runs without an SQLException. The re-alive check reuses the same probe. The constructor ignores
 * its map, which exists only so NPPSJudgesFactory can build the class by reflection.
 */
package cn.ralbelio.pool.nodeStatus;

import cn.ralbelio.pool.log.Log;
import cn.ralbelio.pool.log.LogFactory;
import cn.ralbelio.pool.nodePoolPartition.GBasePoolConnection;
import cn.ralbelio.pool.nodePoolPartition.NodePoolPartition;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/**
 * 根据节点池建立测试连接进行节点池网络状况的检查
 */
public class NodePoolPartitionStatusByTestConnImpl implements
		NodePoolPartitionStatus {
	private static Log log = LogFactory
			.getLogger(NodePoolPartitionStatusByTestConnImpl.class.getName());
	public NodePoolPartitionStatusByTestConnImpl(Map params) {
		
	}

	/**
	 * The result set is closed only on the success path; any SQLException from borrowing, creating
	 * the statement or querying returns false.
	 */
	public boolean isNodePoolPartitionAlive(NodePoolPartition blPool) {
		GBasePoolConnection conn = null;
		Statement stat = null;		
		try {
			conn = blPool.borrowConnection();
			ResultSet rs;
			stat = conn.createStatement();
			 rs = stat.executeQuery(
					"select count(*) from information_schema.CHARACTER_SETS");
			rs.close();
			return true;
		} catch (SQLException e) {
			log.logDebug("gbase-pool: clear invalid conn err:(checkNodePoolStatusErr)",e);
			return false;
		}finally{
			try {
				if (stat != null)
					stat.close();
			} catch (SQLException e1) {				
			}
			try {
				blPool.returnConnection(conn);
			} catch (SQLException e1) {
				log.logDebug("gbase-pool: clear invalid conn err:(checkNodePoolStatusErr)",e1);
			}
		}
	}

	public boolean isNodePoolPartitionREAlive(NodePoolPartition nodePoolPartition) {		
		return isNodePoolPartitionAlive(nodePoolPartition);
	}

}
