/*
 * Copies a collection's elements into an array while tolerating a size that changes during
 * iteration. Both overloads allocate from the reported size and fill the array from the iterator.
 * They grow the array by about half when more elements keep coming, and trim it when fewer arrive.
 * The typed overload writes into the caller's array when it is large enough, then marks the end of
 * the elements with a null.
 */
package arrays

/**
 * Shared zero-length result for empty collections, so those calls allocate nothing.
 */
private val EMPTY_ARRAY: Array<Any?> = arrayOfNulls(0)

// Upper bound for the size a growing result array may reach.
private const val MAX_ARRAY_SIZE: Int = Int.MAX_VALUE - 2

public fun Collection<*>.toArray(): Array<Any?> {
  val size: Int = this.size
  if (size == 0) {
    return EMPTY_ARRAY
  }
  val iterator = this.iterator()
  if (!iterator.hasNext()) {
    return EMPTY_ARRAY
  }
  var result: Array<Any?> = arrayOfNulls(size)
  var i = 0
  while (true) {
    val next: Int = i + 1
    result[i] = iterator.next()
    if (next >= result.size) {
      if (!iterator.hasNext()) {
        return result
      }
      // The collection grew while iterating: enlarge by about half.
      var newSize: Int = (next * 3 + 1) ushr 1
      // Example: after 10 elements, next is 10 and newSize is (31 ushr 1) = 15. If the computed
      // size is not above next, the size falls back to MAX_ARRAY_SIZE, and an array already at
      // that cap throws.
      if (newSize <= next) {
        newSize = MAX_ARRAY_SIZE
        if (next >= MAX_ARRAY_SIZE) {
          throw OutOfMemoryError()
        }
      }
      result = result.copyOf(newSize)
    } else if (!iterator.hasNext()) {
      // Fewer elements arrived than size reported, so only the filled prefix is returned.
      return result.copyOf(next)
    }
    i = next
  }
}

@Suppress("UNCHECKED_CAST")
public fun <T> Collection<*>.toArray(array: Array<T>): Array<T> {
  val size: Int = this.size
  var i = 0
  if (size == 0) {
    if (array.size > 0) {
      (array as Array<Any?>)[0] = null
      return array
    }
  } else {
    val iterator = this.iterator()
    if (iterator.hasNext()) {
      var result: Array<Any?> = if (size <= array.size) {
        array as Array<Any?>
      } else {
        // Reflection keeps the runtime component type of the caller's array, so the later cast to
        // Array<T> holds.
        java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
      }
      while (true) {
        val next: Int = i + 1
        result[i] = iterator.next()
        if (next >= result.size) {
          if (!iterator.hasNext()) {
            return result as Array<T>
          }
          // The collection grew while iterating: enlarge by about half.
          var newSize: Int = (next * 3 + 1) ushr 1
          if (newSize <= next) {
            newSize = MAX_ARRAY_SIZE
            if (next >= MAX_ARRAY_SIZE) {
              throw OutOfMemoryError()
            }
          }
          result = result.copyOf(newSize)
        } else if (!iterator.hasNext()) {
          if (result === (array as Array<Any?>)) {
            // Mark the end of the elements in the caller's array.
            result[next] = null
            return array
          }
          return result.copyOf(next) as Array<T>
        }
        i = next
      }
    }
    if (array.size > 0) {
      (array as Array<Any?>)[0] = null
    }
  }
  return array
}
