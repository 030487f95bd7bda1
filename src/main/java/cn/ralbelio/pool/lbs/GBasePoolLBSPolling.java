/*
 * Round-robin node selector over the shared node FIFO. The constructor indexes the queue's nodes
 * by id without changing their order, and enable and disable set status on those indexed objects.
 * Selection rotates the queue until it meets an enabled node and leaves that node at the back, so
 * the next call starts after it.
 */
package cn.ralbelio.pool.lbs;

import cn.ralbelio.pool.constants.CmmConstants;
import cn.ralbelio.pool.nodePoolPartition.NodeBasicInfo;
import cn.ralbelio.pool.queue.FIFO;

import java.util.Hashtable;
import java.util.Map;

public class GBasePoolLBSPolling implements GBasePoolLBS {
	private FIFO fatherHostQueue = null;
	private Map fatherHostShadow = null;
	
	/**
	 * LBSInitParam just one param
	 *  key: CmmConstants.LBS_INIT_ALL_NODE_BASIC_INFO_KEY
	 *  value: all node basic info (a FIFO)
	 * @param LBSInitParam
	 */
	public GBasePoolLBSPolling (Map LBSInitParam) {
		fatherHostQueue = (FIFO)LBSInitParam.get(CmmConstants.LBS_INIT_ALL_NODE_BASIC_INFO_KEY);
		
		fatherHostShadow = new Hashtable();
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
	
	public synchronized String getNodeId() {
		String hostNodeId = null;
		
		int LboxSetSize = fatherHostQueue.getSize();
		
		NodeBasicInfo currentLbox = null;
        // Example: A,B,C all enabled returns A and leaves B,C,A; if B is then disabled the next
        // call rotates past B and returns C. With no enabled node the queue turns fully and null
        // is returned.
        for (int i = 0 ; i < LboxSetSize; i++) {
        	currentLbox = (NodeBasicInfo)fatherHostQueue.pop();
        	fatherHostQueue.push(currentLbox);
        	
        	if (CmmConstants.PARTITION_STATUS_VALID == currentLbox.getNodeStatus()) {
        		hostNodeId = currentLbox.getNodeId();
        		break;
        	}
        }
        
        return hostNodeId;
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

	public String getNodeIp() {
		return null;
	}
}
