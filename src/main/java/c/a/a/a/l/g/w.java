/*
 * Declares building a u from a c.a.a.a.l.b.k and JSON, and a JSON-to-JSON transform.
 */
package c.a.a.a.l.g;

import org.json.JSONException;
import org.json.JSONObject;

public interface w {
    u a(c.a.a.a.l.b.k source, JSONObject json) throws JSONException;

    JSONObject a(JSONObject json) throws JSONException;
}
