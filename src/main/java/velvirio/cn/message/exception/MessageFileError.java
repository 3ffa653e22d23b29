/*
 * Checked exception that pairs a numeric error code with its message and optional cause, so
 * callers can branch on getCode instead of parsing text.
 */
package velvirio.cn.message.exception;

public class MessageFileError extends Exception {

	private static final long serialVersionUID = 120478114493557004L;

	private int code = 0;

	public MessageFileError(int code, String detailMessage) {
		super(detailMessage);
		this.code = code;
	}

	public MessageFileError(int code, String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

}
