package c.a.a.a;

/** Stand-in for a kit of the crash-reporting SDK. */
public abstract class h {
}
