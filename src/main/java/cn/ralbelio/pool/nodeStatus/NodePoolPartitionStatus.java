package cn.ralbelio.pool.nodeStatus;

import cn.ralbelio.pool.nodePoolPartition.NodePoolPartition;

/**
 * gbase 节点池网络贮程状态检查接口
 */
public interface NodePoolPartitionStatus {
	/**
	 * 连接池网络状态检查接口
	 * @param nodePoolPartition 需要检测网络状况的连接池
	 * @return true or false
	 */
	public boolean isNodePoolPartitionAlive(NodePoolPartition nodePoolPartition);
	/**
	 * 连接恢复连接池网络状态检查接口
	 * @param nodePoolPartition 需要检测网络状况的连接池
	 * @return true or false
	 */
	public boolean isNodePoolPartitionREAlive(NodePoolPartition nodePoolPartition);
}
