/*
 * Returns one shared k.
 */
package c.a.a.a;

/** Stand-in for the crash-reporting SDK's entry point: only its logger is used here. */
public final class c_2 {
    private static final k LOGGER = new k();

    private c_2() {
    }

    public static k f() {
        return LOGGER;
    }
}
