/*
 * Broken lane with no state, held in INSTANCE; every instance of the class equals every other, and
 * the constant hashCode keeps hash lookups consistent with that.
 */
package app.zalretia.net;

/** Путь Broken. */
public final class XrayConfig$Lane$Broken implements XrayConfig$Lane {
	public static final XrayConfig$Lane$Broken INSTANCE = new XrayConfig$Lane$Broken();

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		return o instanceof XrayConfig$Lane$Broken;
	}

	@Override
	public int hashCode() {
		return 814214535;
	}

	@Override
	public String toString() {
		return "Broken";
	}
}
