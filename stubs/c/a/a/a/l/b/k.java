package c.a.a.a.l.b;

/** Stand-in for the crash-reporting SDK's clock. */
public interface k {
}
