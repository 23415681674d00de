package app.events;

public interface Transport {
  /**
   * Send an {@link Event} with {@link SendCallback}.
   *
   * @param event - Event to be sent.
   * @param callback - Callback to call when the sending process is done.
   */
  void send(Event event, SendCallback callback);
  /**
   * Unlike send, it takes no callback, so the caller gets no completion signal.
   */
  void schedule(Event event);
}
