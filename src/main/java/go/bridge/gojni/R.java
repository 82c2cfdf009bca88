package go.bridge.gojni;

public final class R {
	private R() { }
}
