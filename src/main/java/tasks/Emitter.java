/*
 * Hands the values of an emitting AsyncTask on to its success callback, one at a time, on the main
 * thread; onComplete ends the task.
 */
package tasks;

public interface Emitter<T> {
    void onNext(T value);

    void onComplete();
}
