/*
 * Immutable VLESS+REALITY lane carrying the server endpoint, user id, flow, SNI, REALITY public
 * key, short id and fingerprint. Equality and hashing cover all eight fields, so two lanes differ
 * if any single value differs. toString lists every field in constructor order.
 */
package app.zalretia.net;

/** Выход через VLESS+REALITY. */
public final class XrayConfig$Lane$VlessReality implements XrayConfig$Lane {
	public final String address;
	public final int port;
	public final String id;
	public final String flow;
	public final String sni;
	public final String publicKey;
	public final String shortId;
	public final String fingerprint;

	public XrayConfig$Lane$VlessReality(String address, int port, String id, String flow, String sni,
			String publicKey, String shortId, String fingerprint) {
		this.address = address;
		this.port = port;
		this.id = id;
		this.flow = flow;
		this.sni = sni;
		this.publicKey = publicKey;
		this.shortId = shortId;
		this.fingerprint = fingerprint;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof XrayConfig$Lane$VlessReality)) return false;
		XrayConfig$Lane$VlessReality other = (XrayConfig$Lane$VlessReality) o;
		// Each String field is dereferenced on this side, so any null field passed to the
		// constructor makes equals and hashCode throw NullPointerException.
		return address.equals(other.address) && port == other.port && id.equals(other.id)
				&& flow.equals(other.flow) && sni.equals(other.sni)
				&& publicKey.equals(other.publicKey) && shortId.equals(other.shortId)
				&& fingerprint.equals(other.fingerprint);
	}

	@Override
	public int hashCode() {
		// Folds the same fields in the same order as equals, multiplying by 31 before each
		// addition, so equal lanes always hash alike.
		int result = address.hashCode();
		result = result * 31 + port;
		result = result * 31 + id.hashCode();
		result = result * 31 + flow.hashCode();
		result = result * 31 + sni.hashCode();
		result = result * 31 + publicKey.hashCode();
		result = result * 31 + shortId.hashCode();
		return result * 31 + fingerprint.hashCode();
	}

	@Override
	public String toString() {
		return "VlessReality(address=" + address + ", port=" + port + ", id=" + id + ", flow=" + flow
				+ ", sni=" + sni + ", publicKey=" + publicKey + ", shortId=" + shortId
				+ ", fingerprint=" + fingerprint + ")";
	}
}
