package bridge;

/**
 * Implemented in Java and handed to init; native code calls back through it.
 */
public interface ConnectionCallback {
	public boolean onProtectSocket(long p0);
	public void onStateChanged(String p0);
	public void onCoreLog(String p0);
	public long onRequestTun();
}
