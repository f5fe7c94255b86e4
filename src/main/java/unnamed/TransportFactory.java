package unnamed;

/**
 * Creates an {@link EventSender} for a payload type and a transport name. The
 * {@link Transformer} converts the payload to a byte array.
 */
public interface TransportFactory{

    <T> EventSender<T> createSender(
            final String transportName,
            final Class<T> payloadType,
            final Encoding payloadEncoding,
            final Transformer<T, byte[]> payloadTransformer);
}
