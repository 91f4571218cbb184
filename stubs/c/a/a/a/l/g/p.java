package c.a.a.a.l.g;

/** Stand-in for a settings type of the crash-reporting SDK. */
public class p {
}
