package unnamed;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class PrioritizedEvent<T> {

    /** Creates an event with {@link Priority#VERY_LOW} priority and no code. */
    public static <T> PrioritizedEvent<T> ofVeryLow(T payload) {
        // The code is null, and a null payload throws NullPointerException.
        return new PrioritizedEventImpl<T>(null, payload, Priority.VERY_LOW);
    }

    /** Creates an event with {@link Priority#HIGHEST} priority and no code. */
    public static <T> PrioritizedEvent<T> ofHighest(T payload) {
        // The code is null, and a null payload throws NullPointerException.
        return new PrioritizedEventImpl<T>(null, payload, Priority.HIGHEST);
    }

    /** Event code; may be null. */
    public abstract Integer code();

    /** Event payload. */
    public abstract T payload();

    /** Event priority. */
    public abstract Priority priority();
}
