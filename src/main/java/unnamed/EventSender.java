package unnamed;

import com.google.android.datatransport.TransportScheduleCallback;

/** Sends events of one payload type. */
public interface EventSender<T> {

    /** Sends an event. */
    void send(PrioritizedEvent<T> event);

    /** Sends an event with the given options. */
    void send(PrioritizedEvent<T> event, TransportScheduleCallback sendOptions);

}
