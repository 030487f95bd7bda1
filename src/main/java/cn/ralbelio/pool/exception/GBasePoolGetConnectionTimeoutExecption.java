/*
 * SQLException subtype carrying an extra message identifier; it either wraps another throwable,
 * reusing its message, cause and stack trace, or takes a plain message.
 */
package cn.ralbelio.pool.exception;

import java.sql.SQLException;

public class GBasePoolGetConnectionTimeoutExecption extends SQLException{
	private static final long serialVersionUID = 5522963241508548077L;
	
	private String msgId;

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}
	
	public GBasePoolGetConnectionTimeoutExecption(Throwable ex, String msgId) {
		super(ex.getMessage(), ex);
		// The trace is copied so it shows where the wrapped error arose rather than this
		// constructor.
		this.setStackTrace(ex.getStackTrace());
		this.msgId = msgId;
	}

	public GBasePoolGetConnectionTimeoutExecption(String message, String msgId) {
		super(message);
		this.msgId = msgId;
	}
}
