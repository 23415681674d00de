package app.events;

/**
 * payloadType is a raw Class, so the compiler does not check it against the encoder or
 * transformer.
 */
public interface TransportFactory {
  /**
   * Builds a transport given a name and other components.
   *
   * @param name name of the transport to be created.
   * @param payloadType - Class of the payload type.
   * @param encoder - Class which can encode a specific payload type.
   * @param transformer - Class which can transform a specific payload type.
   * @return transport with the given name.
   */
  Transport newTransport(String name, Class payloadType, Encoder encoder, Transformer transformer);
}
