/*
 * Declares a single conversion from an x value to a JSONObject.
 */
package c.a.a.a.l.g;

import org.json.JSONObject;

public interface y {
    JSONObject a(x value);
}
