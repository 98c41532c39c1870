/*
 * Two unrelated roles: a timed download used as a throughput probe, and a PolicySync.Store whose
 * getters all return null and whose setters drop their arguments.
 */
package app.zalretia.net;

import app.zalretia.policy.PolicySync;
import app.zalretia.policy.Signing;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Замер загрузки через туннель; заодно пустое хранилище PolicySync,
 * которое ничего не запоминает.
 */
public final class Probe implements PolicySync.Store {

	/**
	 * Скачивает 128 КиБ и возвращает число полученных байт; при ошибке
	 * чтения — 0. Таймауты — 8 секунд.
	 */
	public static long downloadThroughTunnel() throws IOException {
		// Only URL and openConnection failures escape as IOException; errors from opening the
		// stream or reading are turned into 0 below.
		HttpURLConnection c = (HttpURLConnection)
				new URL("https://speed.cloudflare.com/__down?bytes=131072")
						.openConnection();
		c.setConnectTimeout(8000);
		c.setReadTimeout(8000);
		try {
			try (InputStream in = c.getInputStream()) {
				long total = 0;
				byte[] buf = new byte[16384];
				int n;
				while ((n = in.read(buf)) >= 0) total += n;
				return total;
			} catch (Exception ignored) {
				return 0;
			}
		} finally {
			// Runs after either return, so the connection is released both on success and on a
			// caught error.
			c.disconnect();
		}
	}

	@Override
	public Long pointerVersion() {
		return null;
	}

	@Override
	public void setPointerVersion(long l) {

	}

	@Override
	public Long failed(String s) {
		return null;
	}

	@Override
	public void setFailed(long l, String s) {

	}

	@Override
	public Long poisoned(String s) {
		return null;
	}

	@Override
	public void setPoisoned(long l, String s) {

	}

	@Override
	public Signing.Accepted accepted(String s) {
		return null;
	}

	@Override
	public void setAccepted(String s, Signing.Accepted accepted) {

	}

	@Override
	public PolicySync.Trying trying(String s) {
		return null;
	}

	@Override
	public void setTrying(String s, PolicySync.Trying trying) {

	}
}
