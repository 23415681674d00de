/*
 * Immutable value behind Event's factory methods. It holds a code that may be null and a payload
 * and priority that must not be null. It defines equality and hashing over all three fields,
 * reading the other side through Event's getters, so it also compares equal to any Event whose
 * getters return matching values.
 */
package app.events;

import com.google.android.datatransport.Priority;

final class SimpleEvent extends Event {
  private final Integer code;
  private final Object payload;
  private final Priority priority;

  /**
   * The payload is checked first, so when both payload and priority are null the message is "Null
   * payload". The code is stored unchecked because Event's factories pass null for it.
   */
  SimpleEvent(Integer code, Object payload, Priority priority) {
    this.code = code;
    if (payload == null) {
      throw new NullPointerException("Null payload");
    } else {
      this.payload = payload;
      if (priority == null) {
        throw new NullPointerException("Null priority");
      } else {
        this.priority = priority;
      }
    }
  }

  @Override
  public Integer getCode() {
    return code;
  }

  @Override
  public Object getPayload() {
    return payload;
  }

  @Override
  public Priority getPriority() {
    return priority;
  }

  @Override
  public String toString() {
    return "Event{code=" + code + ", payload=" + payload + ", priority=" + priority + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    } else {
      if (o instanceof Event) {
        Event that = (Event) o;
        if (this.code == null ? that.getCode() != null : !this.code.equals(that.getCode())) {
          return false;
        }

        if (!this.payload.equals(that.getPayload())) {
          return false;
        }

        if (!this.priority.equals(that.getPriority())) {
          return false;
        }

        return true;
      }

      return false;
    }
  }

  @Override
  public int hashCode() {
    // Each field is folded in as h = h * 1000003 ^ fieldHash, with int overflow wrapping. A null
    // code adds 0, so after that step h is 1000003. The same three fields as equals are used, so
    // equal events hash equally.
    int h = 1;
    h *= 1000003;
    h ^= this.code == null ? 0 : this.code.hashCode();
    h *= 1000003;
    h ^= payload.hashCode();
    h *= 1000003;
    h ^= priority.hashCode();
    return h;
  }
}
