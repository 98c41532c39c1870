package zenratix;

/**
 * Passed to Zenratix.setGuard; Go-side implementations arrive as Zenratix.proxyConnGuard.
 */
public interface ConnGuard {
  boolean allow(String appPackage, String addr, long uid, String proto, long port);
}
