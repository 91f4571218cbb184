package b.b.a.a.g;

/**
 * Stand-in for a task of the services' task API: every task is handed out already complete, with
 * a result or an exception, so a listener added to it runs at once.
 */
public class h<T> {
    private final T result;
    private final Exception exception;

    private h(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <T> h<T> forResult(T result) {
        return new h<>(result, null);
    }

    public static <T> h<T> forException(Exception exception) {
        return new h<>(null, exception);
    }

    /** The result, or the task's exception when it is of the given type. */
    public <X extends Throwable> T a(Class<X> type) throws X {
        if (exception == null) {
            return result;
        }
        if (type.isInstance(exception)) {
            throw type.cast(exception);
        }
        throw new IllegalStateException(exception);
    }

    /** Adds a success listener. */
    public h<T> a(e<? super T> listener) {
        if (exception == null) {
            listener.onSuccess(result);
        }
        return this;
    }

    /** Adds a failure listener. */
    public h<T> a(d listener) {
        if (exception != null) {
            listener.a(exception);
        }
        return this;
    }

    /** Adds a completion listener. */
    public h<T> a(c_2<T> listener) {
        listener.a(this);
        return this;
    }
}
