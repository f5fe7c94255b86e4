package unnamed;

/** Converts a value of one type into a value of another type. */
public interface Transformer<T, U> {

    /**
     * TransportFactory uses this to turn payloads into byte arrays.
     */
    U apply(T value);
}
