/*
 * Stand-in for the system's VPN consent, which Robolectric's host cannot grant: a shadow of
 * VpnService.prepare (registered in src/test/resources/robolectric.properties). Until the user has
 * agreed (the consent dialog answered with [agree]), prepare returns the intent of that dialog; after,
 * null, as Android does.
 */
package stubs;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowService;

@Implements(VpnService.class)
public class ShadowVpnConsent extends ShadowService {
	private static volatile boolean agreed;

	/** The user answers the consent dialog with "OK". */
	public static void agree() {
		agreed = true;
	}

	@Implementation
	protected static Intent prepare(Context context) {
		return agreed ? null : new Intent("android.net.vpn.action.CONFIRM").setPackage("com.android.vpndialogs");
	}

	@Resetter
	public static void reset() {
		agreed = false;
	}
}
