package app.events;

import com.google.android.datatransport.TransportScheduleCallback;

public interface Transport {
  /**
   * Send an {@link Event} with {@link TransportScheduleCallback}.
   *
   * @param event - Event to be sent.
   * @param callback - Callback to call when the sending process is done.
   */
  void send(Event event, TransportScheduleCallback callback);
  /**
   * Unlike send, it takes no callback, so the caller gets no completion signal.
   */
  void schedule(Event event);
}
