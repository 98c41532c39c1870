/*
 * Stand-in for the Go tunnel engine behind zenratix.Zenratix's native methods, whose native library
 * is not here: a Robolectric shadow (registered in src/test/resources/robolectric.properties) that keeps
 * the engine's state. `check` takes a hex-encoded JSON config and refuses what does not decode to one
 * with outbounds; `start` runs the last config checked on the TUN descriptor it is given (a running
 * engine takes a newly checked config at once); `stop`, `running` and `version` agree with them. It
 * moves no packets: StubServer asks `carries` whether traffic would get through the current lane.
 */
package stubs;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import zenratix.ConnGuard;
import zenratix.Protector;
import zenratix.Zenratix;

@Implements(Zenratix.class)
public class ShadowZenratix {
	public static volatile JsonObject config;
	public static volatile boolean running;
	public static volatile ConnGuard guard;
	public static volatile Protector protector;
	public static volatile long tunFd = -1;
	public static volatile String user;

	@Implementation
	protected static void __staticInitializer__() {}

	@Implementation
	protected static void setGuard(ConnGuard g) {
		guard = g;
	}

	@Implementation
	protected static void check(String cfghex) {
		if (cfghex == null || cfghex.length() % 2 != 0) throw new IllegalArgumentException("config: not hex");
		byte[] bytes = new byte[cfghex.length() / 2];
		for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(cfghex.substring(2 * i, 2 * i + 2), 16);
		JsonElement parsed;
		try {
			parsed = Json.Default.parseToJsonElement(new String(bytes, StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("config: not JSON", e);
		}
		if (!(parsed instanceof JsonObject) || !(((JsonObject) parsed).get("outbounds") instanceof JsonArray)
				|| ((JsonArray) ((JsonObject) parsed).get("outbounds")).isEmpty()) {
			throw new IllegalArgumentException("config: no outbounds");
		}
		config = (JsonObject) parsed;
	}

	@Implementation
	protected static void start(String username, long fd, Protector p) {
		if (config == null) throw new IllegalStateException("start: no config");
		if (running) throw new IllegalStateException("start: already running");
		user = username;
		tunFd = fd;
		protector = p;
		running = true;
	}

	@Implementation
	protected static void stop() {
		running = false;
		tunFd = -1;
	}

	@Implementation
	protected static String version() {
		return "0.32-stand-in";
	}

	@Implementation
	protected static boolean running() {
		return running;
	}

	/**
	 * Whether traffic gets through: the engine runs and its first outbound leads somewhere — not a
	 * drop, not a dead redirect, and not through a lane server in [down].
	 */
	public static boolean carries(Set<String> down) {
		JsonObject cfg = config;
		if (!running || cfg == null) return false;
		JsonObject out = (JsonObject) ((JsonArray) cfg.get("outbounds")).get(0);
		String protocol = ((JsonPrimitive) out.get("protocol")).getContent();
		if (protocol.equals("blackhole") || out.toString().contains("0.0.0.0:0")) return false;
		for (String host : down) if (out.toString().contains("\"" + host + "\"")) return false;
		return true;
	}

	@Resetter
	public static void reset() {
		config = null;
		running = false;
		guard = null;
		protector = null;
		tunFd = -1;
		user = null;
	}
}
