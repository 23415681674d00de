/*
 * Callback that receives a request code and its result Intent; no result code is passed.
 */
package app.ui.helpers;

import android.content.Intent;

public interface ActivityResultListener {
   void onActivityResult(int requestCode, Intent data);
}
