/*
 * Holds one shared static String constant, which is set to null.
 */
package c.a.a.a.l.g;

public class v {
    public static final String a = null;
}
