/*
 * Blackhole lane with no state, kept as the INSTANCE singleton; equals accepts any object of this
 * class, and hashCode is a fixed constant to match.
 */
package app.zalretia.net;

/** Путь Blackhole. */
public final class XrayConfig$Lane$Blackhole implements XrayConfig$Lane {
	public static final XrayConfig$Lane$Blackhole INSTANCE = new XrayConfig$Lane$Blackhole();

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		return o instanceof XrayConfig$Lane$Blackhole;
	}

	@Override
	public int hashCode() {
		return 954253901;
	}

	@Override
	public String toString() {
		return "Blackhole";
	}
}
