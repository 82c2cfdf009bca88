// Stand-in for the TUN device: a Robolectric shadow of VpnService.Builder, named in
// src/test/resources/robolectric.properties, since the real builder fails off a device. It records
// what the service asks for and establishes a pipe in place of the TUN descriptor.
package org.cyvotia.vpn.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
	/** The builder that recorded last, i.e. the newest TUN. */
	public static volatile ShadowVpnServiceBuilder last;

	@RealObject private VpnService.Builder realBuilder;
	public final List<String> addresses = new ArrayList<>();
	public final List<String> routes = new ArrayList<>();
	public final List<String> dnsServers = new ArrayList<>();
	public final List<String> allowedApps = new ArrayList<>();
	public final List<String> disallowedApps = new ArrayList<>();

	private VpnService.Builder record(List<String> list, String value) {
		list.add(value);
		last = this;
		return realBuilder;
	}

	@Implementation
	protected VpnService.Builder addAddress(String address, int prefixLength) {
		return record(addresses, address + "/" + prefixLength);
	}

	@Implementation
	protected VpnService.Builder addRoute(String address, int prefixLength) {
		return record(routes, address + "/" + prefixLength);
	}

	@Implementation
	protected VpnService.Builder addDnsServer(String address) {
		return record(dnsServers, address);
	}

	/**
	 * Records packages that are not installed too, whereas Android throws NameNotFoundException
	 * for them.
	 */
	@Implementation
	protected VpnService.Builder addAllowedApplication(String packageName) {
		return record(allowedApps, packageName);
	}

	@Implementation
	protected VpnService.Builder addDisallowedApplication(String packageName) {
		return record(disallowedApps, packageName);
	}

	/**
	 * Never returns null, unlike Android, which returns null when the app is not prepared.
	 */
	@Implementation
	protected ParcelFileDescriptor establish() throws IOException {
		ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
		pipe[1].close();
		return pipe[0];
	}
}
