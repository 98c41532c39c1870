/*
 * Stand-in for gomobile's Java runtime class go.Seq, which the Go engine's binding (zenratix.Zenratix)
 * calls. The real one ships in the engine's AAR with its native library; this one keeps the
 * reference counts of the Go-side proxies so that the binding's calls do their bookkeeping.
 */
package go;

import java.util.HashMap;
import java.util.Map;

public final class Seq {
	/** A Java wrapper of a Go object, known to Go by its reference number. */
	public interface Proxy {
		int incRefnum();
	}

	private static final Map<Integer, Object> objects = new HashMap<>();
	private static final Map<Integer, Integer> counts = new HashMap<>();

	private Seq() {}

	/** Loads this class; the real runtime loads the native library here. */
	public static void touch() {}

	/** Registers the wrapper of Go object [refnum]. */
	public static synchronized void trackGoRef(int refnum, Object obj) {
		objects.put(refnum, obj);
		counts.putIfAbsent(refnum, 0);
	}

	/** Records one more Java-side reference to Go object [refnum]. */
	public static synchronized void incGoRef(int refnum, Object obj) {
		objects.put(refnum, obj);
		counts.merge(refnum, 1, Integer::sum);
	}
}
