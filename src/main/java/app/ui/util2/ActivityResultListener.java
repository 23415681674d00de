/*
 * Callback that receives an activity result as a request code and a result Intent.
 */
package app.ui.util2;

import android.content.Intent;

public interface ActivityResultListener {
    void onActivityResult(int requestCode, Intent data);
}
