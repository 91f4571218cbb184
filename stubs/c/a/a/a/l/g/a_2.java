/*
 * Stores its five arguments and does nothing else.
 */
package c.a.a.a.l.g;

/** Stand-in for the crash-reporting SDK's settings web call, which is not rebuilt here. */
public abstract class a_2 {
    protected final c.a.a.a.h kit;
    protected final String protocolAndHostOverride;
    protected final String url;
    protected final c.a.a.a.l.e.e requestFactory;
    protected final c.a.a.a.l.e.c_2 method;

    public a_2(c.a.a.a.h kit, String protocolAndHostOverride, String url, c.a.a.a.l.e.e requestFactory, c.a.a.a.l.e.c_2 method) {
        this.kit = kit;
        this.protocolAndHostOverride = protocolAndHostOverride;
        this.url = url;
        this.requestFactory = requestFactory;
        this.method = method;
    }
}
