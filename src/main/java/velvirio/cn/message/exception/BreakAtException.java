/*
 * Unchecked exception carrying a size value, which appears in its message as "Break at : " plus
 * the size, and a cancel flag that the one-argument constructor sets to false.
 */
package velvirio.cn.message.exception;

public class BreakAtException extends RuntimeException {

	private static final long serialVersionUID = 3679391995268129993L;

	private long size = 0;

	private boolean cancel = false;

	public BreakAtException(long size, boolean cancel) {
		super("Break at : " + size);
		this.size = size;
		this.cancel = cancel;
	}

	public BreakAtException(long size) {
		this(size, false);
	}

	public long getSize() {
		return size;
	}

	public boolean isCancel() {
		return cancel;
	}

}
