// Stand-in for gomobile's Java runtime (go.Seq), which loads the Go library and tracks the Java
// objects that Go code holds. Only the members bridge.Bridge calls are here; no Go code runs.
package go;

import java.util.HashMap;
import java.util.Map;

public class Seq {
	/** An object that Go code may hold, known to Seq by its refnum. */
	public interface Proxy {
		int incRefnum();
	}

	private static final Map<Integer, Proxy> goRefs = new HashMap<>();

	/** Loading this class is what the real runtime needs before native registration. */
	public static void touch() {}

	public static synchronized void incGoRef(int refnum, Proxy proxy) {
		goRefs.put(refnum, proxy);
	}

	public static synchronized void trackGoRef(int refnum, Proxy proxy) {
		goRefs.put(refnum, proxy);
	}
}
