/*
 * Exposes native calls into Go through go.Seq; loading the class runs Seq.touch then _init, so
 * both finish before any of init, startStandard or stop can run.
 */
package bridge;

import go.Seq;

public abstract class Bridge {
	static { Seq.touch(); _init(); }
	
	private Bridge() {} // uninstantiable
	
	// touch is used to force class initialization.
	// It is idempotent and can be called multiple times.
	public static void touch() {}
	
	private static native void _init();
	
	public static native void init(bridge.ConnectionCallback cb);
	
	public static native void startStandard(String jsonConfig, long tunFd) throws Exception;
	
	public static native void stop();
	
	/**
	 * Stands for a callback object held on the Go side under refnum; the constructor registers it
	 * with Seq.trackGoRef, and incRefnum raises that Go reference before returning the number.
	 */
	private static final class proxyConnectionCallback implements Seq.Proxy, bridge.ConnectionCallback {
		private final int refnum;
		
		@Override public final int incRefnum() {
			Seq.incGoRef(refnum, this);
			return refnum;
		}
		
		proxyConnectionCallback(int refnum) {
			this.refnum = refnum;
			Seq.trackGoRef(refnum, this);
		}
		
		public native boolean onProtectSocket(long fd);
		
		public native void onStateChanged(String state);
		
		public native void onCoreLog(String msg);
		
		public native long onRequestTun();
	}
}
