/*
 * Single-method listener that receives a String tag with an Outcome.
 */
package app.callbacks;

import result.Outcome;

public interface Callback {

    void onResult(String tag, Outcome outcome);
}
