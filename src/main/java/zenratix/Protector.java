package zenratix;

/**
 * Passed to Zenratix.start; Go-side implementations arrive as Zenratix.proxyProtector.
 */
public interface Protector {
  boolean protect(long fd);
}
