/*
 * Java binding to Go code reached through go.Seq. The static block touches Seq and runs the native
 * _init before any member is used. setGuard installs a ConnGuard, and start takes a username, a
 * tun descriptor and a Protector. The proxy classes wrap Go-side objects by refnum and register
 * each instance with Seq when it is built.
 */
package zenratix;

import go.Seq;

public abstract class Zenratix {
  static {
    Seq.touch();
    _init();
  }

  private Zenratix() {} // uninstantiable
  public static void touch() {}

  public static final String GuardAllow = "zalretia-allow";
  public static final String GuardDeny = "zalretia-deny";

  private static native void _init();
  public static native void setGuard(zenratix.ConnGuard guard);
  public static native void start(String username, long tunFd, zenratix.Protector protector);
  public static native void stop();
  public static native String version();
  public static native boolean running();

  public static native void check(String cfghex);

  public static final class proxyConnGuard implements Seq.Proxy, ConnGuard {
    private final int refnum;
    /**
     * Records one more Go reference for this refnum through Seq and returns the same number
     * unchanged.
     */
    @Override public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }
    public proxyConnGuard(int refnum) {
      this.refnum = refnum;
      Seq.trackGoRef(refnum, this);
    }

    @Override public native boolean allow(String appPackage, String addr, long uid, String proto, long port);
  }

  public static final class proxyProtector implements Seq.Proxy, Protector {
    private final int refnum;
    /**
     * Same reference counting as in proxyConnGuard, keyed by this proxy's own refnum.
     */
    @Override public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }
    public proxyProtector(int refnum) {
      this.refnum = refnum;
      Seq.trackGoRef(refnum, this);
    }

    @Override public native boolean protect(long fd);
  }

}
