package app.events;

import com.google.android.datatransport.Priority;

@SuppressWarnings("unused")
public abstract class Event {

  /** The code of the event payload. */
  public abstract Integer getCode();

  /** The event payload. */
  public abstract Object getPayload();

  /** The priority of the event. */
  public abstract Priority getPriority();

  /**
   * Creates a event with default priority, the payload won't have a code.
   *
   * @param payload object to be sent
   */
  public static Event withDefaultPriority(Object payload) {
    // Code is always null here, so equality and hashing depend on payload and priority alone.
    return new SimpleEvent(null, payload, Priority.DEFAULT);
  }

  /**
   * Creates an event with the highest priority, the payload won't have a code.
   *
   * @param payload object to be sent
   */
  public static Event withHighestPriority(Object payload) {
    // Same as withDefaultPriority apart from Priority.HIGHEST.
    return new SimpleEvent(null, payload, Priority.HIGHEST);
  }
}
