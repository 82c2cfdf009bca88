// Stand-in for the native Go core behind bridge.Bridge: a Robolectric shadow named in
// src/test/resources/robolectric.properties. It opens a plain TCP connection to the vless:// link's
// host and port instead of a tunnel, and reports states and log lines through the kept callback.
package org.cyvotia.vpn.stubs;

import bridge.Bridge;
import bridge.ConnectionCallback;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Bridge.class)
public class ShadowBridge {
	/** The callback handed to init; tests speak as the core through it. */
	public static ConnectionCallback callback;
	private static Socket connection;

	@Implementation
	protected static void init(ConnectionCallback cb) {
		callback = cb;
	}

	@Implementation
	protected static void startStandard(String jsonConfig, long tunFd) throws Exception {
		URI uri = new URI(jsonConfig.split("#", 2)[0]);
		if (!"vless".equals(uri.getScheme()) || uri.getHost() == null || uri.getPort() < 0) {
			throw new IllegalArgumentException("not a vless link with host and port");
		}
		String target = uri.getHost() + ":" + uri.getPort();
		callback.onStateChanged("CONNECTING");
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 3000);
		} catch (Exception e) {
			socket.close();
			callback.onStateChanged("cannot reach " + target + ": " + e.getMessage());
			return;
		}
		synchronized (ShadowBridge.class) {
			connection = socket;
		}
		callback.onCoreLog("core: outbound " + target + " up, TUN fd " + tunFd);
		callback.onStateChanged("CONNECTED");
	}

	@Implementation
	protected static void stop() {
		synchronized (ShadowBridge.class) {
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception ignored) {
				}
				connection = null;
			}
		}
		callback.onStateChanged("IDLE");
	}

	/** Whether a connection to a server is open. */
	public static synchronized boolean isRunning() {
		return connection != null;
	}
}
