/*
 * Callback methods handed to native code through Bridge.init.
 */
package bridge;

public interface ConnectionCallback {
	public boolean onProtectSocket(long fd);
	public void onStateChanged(String state);
	public void onCoreLog(String msg);
	public long onRequestTun();
}
