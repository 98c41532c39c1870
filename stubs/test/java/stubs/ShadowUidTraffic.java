/*
 * Stand-in for the kernel's per-uid traffic counters, which Robolectric's host lacks (its TrafficStats
 * answers "unsupported"): a shadow of TrafficStats.getUidRxBytes/getUidTxBytes (registered in
 * src/test/resources/robolectric.properties). For this process's uid they give the bytes the stand-in
 * server has written to and read from its connections, since all of the app's traffic goes there;
 * other uids stay unsupported, as on Android 7 and later.
 */
package stubs;

import android.net.TrafficStats;
import android.os.Process;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

@Implements(TrafficStats.class)
public class ShadowUidTraffic extends ShadowTrafficStats {

	@Implementation
	protected static long getUidRxBytes(int uid) {
		return uid == Process.myUid() ? StubServer.sent.get() : TrafficStats.UNSUPPORTED;
	}

	@Implementation
	protected static long getUidTxBytes(int uid) {
		return uid == Process.myUid() ? StubServer.received.get() : TrafficStats.UNSUPPORTED;
	}
}
