package c.a.a.a.l.e;

/** Stand-in for the crash-reporting SDK's HTTP request factory. */
public interface e {
}
