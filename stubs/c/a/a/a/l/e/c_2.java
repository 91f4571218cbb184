/*
 * Holds only PUT.
 */
package c.a.a.a.l.e;

/** Stand-in for the crash-reporting SDK's HTTP methods. */
public enum c_2 {
    PUT
}
