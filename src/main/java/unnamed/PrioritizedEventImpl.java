/*
 * Fixed value implementation of PrioritizedEvent. The constructor rejects a null payload or
 * priority with NullPointerException and allows a null code. equals accepts any PrioritizedEvent
 * with equal code, payload and priority, and hashCode combines the same three fields.
 */
package unnamed;

final class PrioritizedEventImpl<T> extends PrioritizedEvent<T> {

  private final Integer code;
  private final T payload;
  private final Priority priority;

  PrioritizedEventImpl(Integer code, T payload, Priority priority) {
    this.code = code;
    if (payload == null) {
      throw new NullPointerException("Null payload");
    }
    this.payload = payload;
    if (priority == null) {
      throw new NullPointerException("Null priority");
    }
    this.priority = priority;
  }

  @Override
  public Integer code() {
    return code;
  }

  @Override
  public T payload() {
    return payload;
  }

  @Override
  public Priority priority() {
    return priority;
  }

  @Override
  public String toString() {
    return "Event{"
        + "code=" + code
        + ", payload=" + payload
        + ", priority=" + priority
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Testing against the abstract type lets this equal other PrioritizedEvent implementations. A
    // null code matches only a null code.
    if (o instanceof PrioritizedEvent) {
      PrioritizedEvent<?> that = (PrioritizedEvent<?>) o;
      return (this.code == null ? that.code() == null : this.code.equals(that.code()))
           && this.payload.equals(that.payload())
           && this.priority.equals(that.priority());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, and for each field multiplies by 1000003 and XORs in the field's hash, using 0
    // for a null code. The result therefore agrees with equals.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (code == null) ? 0 : code.hashCode();
    h$ *= 1000003;
    h$ ^= payload.hashCode();
    h$ *= 1000003;
    h$ ^= priority.hashCode();
    return h$;
  }

}
