/*
 * Node selector returning the enabled node whose partition reports the lowest current busy count.
 * The constructor takes the shared node FIFO and a partition manager from the init map and indexes
 * the nodes by id; enable and disable set status on those same objects, which selection reads back
 * from the queue. Selection rotates the FIFO under its monitor and leaves it shifted by one
 * position, so equally busy nodes take turns.
 */
package cn.ralbelio.pool.lbs;

import cn.ralbelio.pool.constants.CmmConstants;
import cn.ralbelio.pool.nodePoolPartition.NodeBasicInfo;
import cn.ralbelio.pool.nodePoolPartition.NodePoolPartition;
import cn.ralbelio.pool.nodePoolPartition.NodePoolPartitonManager;
import cn.ralbelio.pool.queue.FIFO;

import java.util.Hashtable;
import java.util.Map;

public class GBasePoolLBSMNCP implements GBasePoolLBS {
	private Map fatherHostShadow = null;
	private FIFO fatherHostQueue = null;
	private NodePoolPartitonManager fatherNodePoolPartitonManaged = null;
	
	/**
	 * LBSInitParam will contain :
	 *  1. all basic node info  
	 *  2. all partitions info
	 *  
	 * @param LBSInitParam
	 */
	public GBasePoolLBSMNCP (Map LBSInitParam) {
		fatherHostQueue = (FIFO)LBSInitParam.get(CmmConstants.LBS_INIT_ALL_NODE_BASIC_INFO_KEY);
		fatherNodePoolPartitonManaged = (NodePoolPartitonManager)LBSInitParam.get(CmmConstants.LBS_INIT_ALL_PARTITIONS_INFO_INFO_KEY);
		
		fatherHostShadow = new Hashtable();
		// Each node is popped and pushed back once, so the queue ends in its original order; a
		// duplicate node id keeps the later node in the index.
		synchronized(fatherHostQueue){
			int LboxSetSize = fatherHostQueue.getSize();
			
			Object mapKey = null;
			NodeBasicInfo currentLbox = null;
            for (int i = 0 ; i < LboxSetSize; i++) {
            	currentLbox = (NodeBasicInfo)fatherHostQueue.pop();
            	fatherHostQueue.push(currentLbox);
            	
            	mapKey = currentLbox.getNodeId();
            	fatherHostShadow.put(mapKey, currentLbox);
            }
		}
	}
	
	/**
	 * An id missing from the index makes this, and enableOneNode, throw NullPointerException.
	 */
	public synchronized void disEnableOneNode(String nodeId){
		((NodeBasicInfo)fatherHostShadow.get(nodeId)).setNodeStatus(CmmConstants.PARTITION_STATUS_INVALID);
	}
	
	public synchronized void enableOneNode(String nodeId){
		((NodeBasicInfo)fatherHostShadow.get(nodeId)).setNodeStatus(CmmConstants.PARTITION_STATUS_VALID);
	}
	
	public synchronized String getNodeId() {
		String hostNodeId = null;
		synchronized(fatherHostQueue){
			int LboxSetSize = fatherHostQueue.getSize();
			int currentBusy = 0;
			NodePoolPartition currentLBoxPoolPartition = null;
			NodeBasicInfo currentLbox = null;
			
			int forCyle = 0;
			// Finds the first enabled node as the starting minimum; if none is enabled the loop
			// ends with forCyle equal to the size, the second loop is skipped and null is
			// returned.
			for (forCyle = 0 ; forCyle < LboxSetSize; forCyle++) {
				currentLbox = (NodeBasicInfo)fatherHostQueue.pop();
				fatherHostQueue.push(currentLbox);
				
				if (currentLbox.getNodeStatus() == CmmConstants.PARTITION_STATUS_VALID) {
					hostNodeId = currentLbox.getNodeId();
					currentLBoxPoolPartition = 
							fatherNodePoolPartitonManaged.getNodePoolPartition(hostNodeId);
					currentBusy = currentLBoxPoolPartition.getCurrentBusy();
					break;
				}
			}
			
			currentLBoxPoolPartition = null;
			currentLbox = null;
			
			// keep scanning the remaining valid nodes for a less busy one
			int directMinBusyNodeIndex = forCyle;
			// After a break at index i the first loop has rotated i+1 nodes, so this loop visits
			// the remaining size-i nodes, ending with the original head. Example: A,B,C with busy
			// 2,0,0 start at A, B replaces it, C only ties and is not taken; B is returned and the
			// queue becomes B,C,A.
			for (forCyle = directMinBusyNodeIndex; forCyle < LboxSetSize; forCyle++) {
				currentLbox = (NodeBasicInfo)fatherHostQueue.pop();
				fatherHostQueue.push(currentLbox);
				
				if (currentLbox.getNodeStatus() == CmmConstants.PARTITION_STATUS_VALID) {
					String currentHostNodeId = currentLbox.getNodeId();
					currentLBoxPoolPartition = 
												   fatherNodePoolPartitonManaged.getNodePoolPartition(currentHostNodeId);
					
					if (currentBusy > currentLBoxPoolPartition.getCurrentBusy()) {
						hostNodeId = currentHostNodeId;
						currentBusy = currentLBoxPoolPartition.getCurrentBusy();
					}
				}
			}
		}
		
		return hostNodeId;
	}

	public String getNodeIp() {
		return null;
	}
}
