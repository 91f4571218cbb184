package b.b.a.a.g;

/** Stand-in for the task API's failure listener. */
public interface d {
    void a(Exception exception);
}
