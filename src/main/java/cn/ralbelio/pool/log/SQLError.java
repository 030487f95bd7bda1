/*
 * Static helper whose createSQLException returns null for any reason string.
 */
package cn.ralbelio.pool.log;

import java.sql.SQLException;

public class SQLError {
	
	public static SQLException createSQLException(String reason) {
		return null;
	}
}
