/*
 * ConnGuard that finds the owning UID of each connection from its protocol and endpoints. The
 * excluded set is fetched from the supplier on every lookup that finds a UID, and the shared
 * denied counter caps warnings across all calls.
 */
package app.zalretia.net;

import android.net.ConnectivityManager;
import android.os.Build;
import android.system.OsConstants;
import android.util.Log;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.jvm.functions.Function0;
import zenratix.ConnGuard;

/**
 * Пропускает соединение, только если его владелец определён и не входит в
 * список исключённых UID. Владельца ищет ConnectivityManager (Android 10+);
 * на более старых версиях пропускается всё.
 */
public final class OwnerGuard implements ConnGuard {

	public final ConnectivityManager cm;
	public final Function0<Set<Integer>> excludedUids;
	public final AtomicLong denied = new AtomicLong();

	public OwnerGuard(ConnectivityManager cm, Function0<Set<Integer>> excludedUids) {
		this.cm = cm;
		this.excludedUids = excludedUids;
	}

	@Override
	public boolean allow(String network, String src, long sport, String dst, long dport) {
		if (Build.VERSION.SDK_INT < 29) return true;
		// Any network string other than "udp" is looked up as TCP.
		int proto = network.equals("udp") ? OsConstants.IPPROTO_UDP : OsConstants.IPPROTO_TCP;
		int uid = -1;
		try {
			// Ports are cast to int; an address that getByName cannot resolve, or a failing
			// lookup, leaves uid at -1, which is denied.
			uid = cm.getConnectionOwnerUid(proto,
					new InetSocketAddress(InetAddress.getByName(src), (int) sport),
					new InetSocketAddress(InetAddress.getByName(dst), (int) dport));
		} catch (Exception ignored) { /* владелец не определён — отказ */ }
		boolean own = uid != -1 && !excludedUids.invoke().contains(uid);
		// Only the first 20 denials are logged; the counter keeps rising, so the 21st and later
		// denials are silent.
		if (!own && denied.incrementAndGet() <= 20)
			Log.w("Link", "guard deny " + network + " " + src + ":" + sport
					+ " -> " + dst + ":" + dport + " uid=" + uid);
		return own;
	}
}
