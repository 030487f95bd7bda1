package cn.ralbelio.pool.sample;

/**
 * GBaseBasicDataSource
 */
public class GBaseBasicDataSourceSample {
	/**
	 * The entry point is empty, so running it does nothing.
	 */
	public static void main(String[] args) {
	}
}
