package go.zenratix.gojni;

public final class R {
    private R() { }
}
