/*
 * Turns a node-pool status check method name into a checker object.
 * NodePoolPartitionStstusJudgesManager maps the name to a class name, and reflection builds that
 * class through its public constructor taking a Map. Lookup, loading and construction errors reach
 * the caller as exceptions.
 */
package cn.ralbelio.pool.nodeStatus;

import cn.ralbelio.pool.log.Log;
import cn.ralbelio.pool.log.LogFactory;

import java.util.Map;

public class NPPSJudgesFactory {
	private static Log log = LogFactory.getLogger(NPPSJudgesFactory.class
			.getName());
	private NPPSJudgesFactory() {

	}

	public static NodePoolPartitionStatus initNodePoolPartitionStatus(
			String currentNodePoolStatusCheckMethod, Map currentCheckMethodParams)
			throws Exception {
		String currentNPPSClass = NodePoolPartitionStstusJudgesManager
				.getNPPSJClassFullNameByNPPSJType(currentNodePoolStatusCheckMethod);
		if (log.isInfoEnabled()) {
			log.logInfo("gbase-pool: current npps Class ="
					+ currentNPPSClass);
		}
		// The class must have a public constructor with exactly one Map parameter, such as
		// NodePoolPartitionStatusByTestConnImpl(Map). Otherwise getConstructor throws
		// NoSuchMethodException.
		return (NodePoolPartitionStatus) Class
				.forName(currentNPPSClass)
				.getConstructor(new Class[] { Map.class })
				.newInstance(new Object[] { currentCheckMethodParams });

	}
}
