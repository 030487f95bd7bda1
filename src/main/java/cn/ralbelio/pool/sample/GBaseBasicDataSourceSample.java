package cn.ralbelio.pool.sample;

import cn.ralbelio.pool.dataSource.GBaseComboPooledDataSource;
import cn.ralbelio.pool.nodePoolPartition.GBasePoolConnection;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * GBaseBasicDataSource 示例：用 args[0] 指定的配置文件建立数据源 ds1，借出两个连接并各执行一次查询。
 * It prints the node each connection came from and the pool's status, then waits for Enter (or
 * the end of input), so that GBasePoolMonitorClient can be run meanwhile.
 */
public class GBaseBasicDataSourceSample {
	public static void main(String[] args) throws Exception {
		GBaseComboPooledDataSource ds = new GBaseComboPooledDataSource(args[0], "ds1");
		GBasePoolConnection[] conns = new GBasePoolConnection[2];
		for (int i = 0; i < conns.length; i++) {
			conns[i] = (GBasePoolConnection) ds.getConnection();
			PreparedStatement ps = conns[i].prepareStatement(
					"select count(*) from gbase.user where user = ?");
			ps.setString(1, ds.getUser());
			ResultSet rs = ps.executeQuery();
			rs.next();
			System.out.println("connection " + (i + 1) + " from node " + conns[i].getHost()
					+ ": users named " + ds.getUser() + " = " + rs.getInt(1));
		}
		System.out.println("status: " + ds.getDataSourceCurrentStatusDetail());
		System.out.println("Press Enter to close both connections.");
		new BufferedReader(new InputStreamReader(System.in)).readLine();
		for (int i = 0; i < conns.length; i++) {
			conns[i].close();
		}
		System.out.println("status: " + ds.getDataSourceCurrentStatusDetail());
		System.exit(0);
	}
}
