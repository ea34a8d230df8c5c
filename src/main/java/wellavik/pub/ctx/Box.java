package wellavik.pub.ctx;

/** A value that may be missing. */
public interface Box<X> {
    /** The value, or defaultVal when there is none. */
    X getOr(X defaultVal);
}
