/*
 * Immutable Shadowsocks lane holding the server address, port, method and password; two lanes are
 * equal when all four fields match, and hashCode folds the same four fields, so instances can
 * serve as map keys or set members.
 */
package app.zalretia.net;

/** Выход через Shadowsocks. */
public final class XrayConfig$Lane$Shadowsocks implements XrayConfig$Lane {
	public final String address;
	public final int port;
	public final String method;
	public final String password;

	public XrayConfig$Lane$Shadowsocks(String address, int port, String method, String password) {
		this.address = address;
		this.port = port;
		this.method = method;
		this.password = password;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof XrayConfig$Lane$Shadowsocks)) return false;
		XrayConfig$Lane$Shadowsocks other = (XrayConfig$Lane$Shadowsocks) o;
		// Fields are compared with String.equals on this side, so a lane built with a null
		// address, method or password throws NullPointerException here and in hashCode.
		return address.equals(other.address) && port == other.port
				&& method.equals(other.method) && password.equals(other.password);
	}

	@Override
	public int hashCode() {
		int result = address.hashCode();
		result = result * 31 + port;
		result = result * 31 + method.hashCode();
		return result * 31 + password.hashCode();
	}

	@Override
	public String toString() {
		return "Shadowsocks(address=" + address + ", port=" + port + ", method=" + method
				+ ", password=" + password + ")";
	}
}
