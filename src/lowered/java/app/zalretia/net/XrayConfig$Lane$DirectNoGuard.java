/*
 * DirectNoGuard lane with no fields, exposed as INSTANCE; equals tests only the class and hashCode
 * returns a fixed constant, so two separately built instances still compare equal and hash alike.
 */
package app.zalretia.net;

/** Прямой выход без проверки владельца соединения. */
public final class XrayConfig$Lane$DirectNoGuard implements XrayConfig$Lane {
	public static final XrayConfig$Lane$DirectNoGuard INSTANCE = new XrayConfig$Lane$DirectNoGuard();

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		return o instanceof XrayConfig$Lane$DirectNoGuard;
	}

	@Override
	public int hashCode() {
		return 2064393033;
	}

	@Override
	public String toString() {
		return "DirectNoGuard";
	}
}
