/*
 * Adapts Exporter.ExportCallback to a plain Context: share intents are started from that context,
 * and each export result is shown with ExportController.showResultToast.
 */
package app.export;

import android.content.Context;
import android.content.Intent;

import com.selrovia.writenow.data.exports.Exporter;

class ContextExportCallback implements Exporter.ExportCallback {
    final Context context;

    ContextExportCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onShare(Intent shareIntent) {
        context.startActivity(shareIntent);
    }

    @Override
    public void onResult(Exporter.Result result) {
        ExportController.showResultToast(context, result);
    }
}
