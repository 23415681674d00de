package app.events;

/**
 * Takes and returns untyped objects, so callers cast the result themselves.
 */
public interface Transformer {
  /**
   * Transforms the input into another object.
   *
   * @param input - Object to transform
   * @return the transformed object
   */
  Object apply(Object input);
}
