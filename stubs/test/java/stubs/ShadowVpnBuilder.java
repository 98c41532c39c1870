/*
 * Stand-in for the TUN interface that Robolectric's host lacks: a shadow of VpnService.Builder
 * (registered in src/test/resources/robolectric.properties) whose establish() hands out a descriptor of
 * a plain file, and which records the apps the service keeps out of the tunnel. Addresses given as
 * text are taken as they are: the host JVM lacks the parser Android's Builder uses for them.
 */
package stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
	/** The apps left out of the last interface established. */
	public static volatile Set<String> disallowed = new TreeSet<>();

	private final Set<String> pending = new TreeSet<>();

	@RealObject
	private VpnService.Builder real;

	@Implementation
	protected VpnService.Builder addAddress(String address, int prefixLength) {
		return real;
	}

	@Implementation
	protected VpnService.Builder addRoute(String address, int prefixLength) {
		return real;
	}

	@Implementation
	protected VpnService.Builder addDnsServer(String address) {
		return real;
	}

	@Implementation
	protected VpnService.Builder addDisallowedApplication(String packageName) {
		pending.add(packageName);
		return real;
	}

	@Implementation
	protected ParcelFileDescriptor establish() throws IOException {
		disallowed = new TreeSet<>(pending);
		File tun = File.createTempFile("tun", null);
		tun.deleteOnExit();
		return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
	}

	@Resetter
	public static void reset() {
		disallowed = new TreeSet<>();
	}
}
