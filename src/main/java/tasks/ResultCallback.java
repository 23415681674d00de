/*
 * The outcome of an asynchronous step: onSuccess with its value, or onError with a code that the
 * caller defines.
 */
package tasks;

public interface ResultCallback<T> {
    void onSuccess(T result);

    void onError(int code);
}
