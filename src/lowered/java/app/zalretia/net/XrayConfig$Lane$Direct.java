/*
 * Direct lane with no fields, exposed as INSTANCE; equality is by class alone, so any Direct
 * equals INSTANCE, and the hash is fixed to match.
 */
package app.zalretia.net;

/** Прямой выход. */
public final class XrayConfig$Lane$Direct implements XrayConfig$Lane {
	public static final XrayConfig$Lane$Direct INSTANCE = new XrayConfig$Lane$Direct();

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		return o instanceof XrayConfig$Lane$Direct;
	}

	@Override
	public int hashCode() {
		return 863244699;
	}

	@Override
	public String toString() {
		return "Direct";
	}
}
