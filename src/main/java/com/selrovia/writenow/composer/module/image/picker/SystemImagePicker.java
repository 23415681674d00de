/*
 * Runs one image request at a time, from either the system photo picker or a camera capture, and
 * reports the resulting asset id to the listener. The image passes through a preview dialog and
 * then an import into the host's asset store. pickImage and captureImage both bump requestCounter
 * and move state out of IDLE. Every asynchronous callback carries that id, and isActiveRequest
 * drops it once cancel or a reset has moved on. Picked or captured URIs go to prepareImage, which
 * loads an ImageAttachment in the background and opens the viewer; the viewer's result either
 * hands back an existing asset id or starts a compressed import. resetState is the single cleanup
 * point: it closes progress, releases a persisted URI grant, deletes the capture file, stops the
 * camera session and returns to IDLE.
 */
package com.selrovia.writenow.composer.module.image.picker;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.UriPermission;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia;
import androidx.core.graphics.ColorUtils;

import app.applock.AppLockLifecycle;
import asset.Asset;
import camera.CameraSession;
import app.dialog.DialogHelper;
import app.dialog.ProgressDialog;
import app.file.FileUtils;
import imaging.ImageCompressor;
import permission.PermissionRequester;
import tasks.AsyncTask;

import com.selrovia.writenow.R;
import com.selrovia.writenow.composer.client.ComposerClientType;
import com.selrovia.writenow.composer.core.ComposerController;
import com.selrovia.writenow.composer.model.ImageAttachment;
import com.selrovia.writenow.composer.module.image.viewer.ImageViewerModule;
import com.selrovia.writenow.data.AssetManager;
import com.selrovia.writenow.data.StorageLocations;
import com.selrovia.writenow.data.util.ImageFileUtil;

import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;
import java.util.List;

public final class SystemImagePicker {

    /**
     * Called at most once per request, only on success and with a non-null id; failures and
     * cancellations never reach it.
     */
    public interface AssetListener {
        void onAssetPicked(String assetId);
    }

    /**
     * The code only ever reads IDLE versus not-IDLE: entry points refuse to start unless IDLE, and
     * isActiveRequest rejects callbacks once back in IDLE. The other values record the stage
     * reached.
     */
    private enum State {
        IDLE,
        PICKING,
        REQUESTING_CAMERA_PERMISSION,
        CAPTURING,
        PREPARING,
        VIEWING,
        IMPORTING
    }

    private final ComposerController composer;
    private final AssetListener listener;

    /**
     * Created lazily by showProgress and nulled by dismissProgress, so at most one dialog exists
     * per request.
     */
    private ProgressDialog progressDialog;
    /**
     * Set only when this class took the persistable read grant itself, so releaseUriPermission
     * never drops a grant that was already held.
     */
    private Uri persistedUri;
    private File captureFile;
    /**
     * The running load or import task, kept so cancel can stop it; resetState clears it.
     */
    private AsyncTask pendingTask;
    /**
     * Callback handle from startActivityForResult; 0 means no activity result is outstanding.
     */
    private int pendingActivityRequest;
    /**
     * Id of the latest request, bumped by each start and by cancel, which turns every older
     * callback stale.
     */
    private long requestCounter;
    /**
     * Records that CameraSession.start was called, so resetState pairs it with exactly one stop.
     */
    private boolean cameraInUse;
    private State state = State.IDLE;

    public SystemImagePicker(ComposerController composer, AssetListener listener) {
        this.composer = composer;
        this.listener = listener;
    }

    public void pickImage() {
        if (state != State.IDLE) return;
        state = State.PICKING;
        final long requestId = ++requestCounter;
        PickVisualMedia gallery = new PickVisualMedia();

        PickVisualMediaRequest.Builder config = new PickVisualMediaRequest.Builder().setMediaType(PickVisualMedia.ImageOnly.INSTANCE);
        // The accent is made fully opaque before testing and is passed to the picker only when its
        // luminance lies in 0.05 to 0.90. Near-black and near-white accents (black is 0.0, white
        // 1.0) fall back to the picker's default.
        int accentColor = ColorUtils.setAlphaComponent(composer.getTaskRunner().getColorScheme().getAccentColor().value(), 0xFF);
        double luminance = ColorUtils.calculateLuminance(accentColor);
        if (luminance >= 0.05 && luminance <= 0.90) {
            // setAccentColor takes a long ARGB value; toUnsignedLong keeps it positive, e.g.
            // 0xFF336699 is -13408615 as an int but 4281558681 here.
            config.setAccentColor(Integer.toUnsignedLong(accentColor));
        }

        try {
            // The returned handle is kept so cancel can detach the result callback.
            pendingActivityRequest = composer.startActivityForResult(AppLockLifecycle.withContinueSession(gallery.createIntent(
                    composer.getContext(),
                    config.build())),
                    (resultCode, data) -> onPickResult(requestId, gallery, resultCode, data));
        }
        catch (ActivityNotFoundException e) {
            // With no picker activity the state returns to IDLE, so a later call can start again.
            resetState();
            Toast.makeText(composer.getContext(), R.string.writenow_composer_module_image_toast_picker_unavailable, Toast.LENGTH_LONG).show();
        }
    }

    private void onPickResult(long requestId, PickVisualMedia gallery, int resultCode, Intent data) {
        // Stale or cancelled requests are ignored before anything else, so a late result can't
        // disturb the current request.
        if (!isActiveRequest(requestId)) return;
        pendingActivityRequest = 0;
        // parseResult yields null when the user backs out, which ends the request quietly.
        Uri uri = gallery.parseResult(resultCode, data);
        if (uri == null) {
            resetState();
            return;
        }
        // The read grant is persisted before the background load so the URI stays readable beyond
        // this result; resetState releases it again.
        takeUriPermission(uri);
        prepareImage(uri, requestId);
    }

    public void captureImage() {
        if (state != State.IDLE) return;
        state = State.REQUESTING_CAMERA_PERMISSION;
        final long requestId = ++requestCounter;
        // With the permission already granted the capture starts at once; otherwise it continues
        // in onCameraPermissionResult.
        if (PermissionRequester.lacksPermission(composer.getContext(), Manifest.permission.CAMERA)) {
            composer.requestPermissions((rc, perm, res) -> onCameraPermissionResult(requestId, rc, perm, res), new String[]{Manifest.permission.CAMERA});
        }
        else {
            startCapture(requestId);
        }
    }

    private void onCameraPermissionResult(long requestId, int requestCode, String[] permissions, int[] grantResults) {
        if (!isActiveRequest(requestId)) return;
        // grantResults is not consulted; the permission is re-checked directly, which also covers
        // a dismissed dialog.
        if (PermissionRequester.lacksPermission(composer.getContext(), Manifest.permission.CAMERA)) {
            resetState();
            Toast.makeText(composer.getContext(), R.string.writenow_composer_module_image_toast_camera_permission_required, Toast.LENGTH_LONG).show();
            return;
        }
        startCapture(requestId);
    }

    private void startCapture(long requestId) {
        // The session is started and flagged before the capture file exists, so a failed file
        // creation still lets showError's reset stop it.
        state = State.CAPTURING;
        CameraSession.start();
        cameraInUse = true;
        captureFile = CameraCaptureUtil.createCaptureFile(composer.getContext());
        if (captureFile == null) {
            showError(requestId);
            return;
        }
        // Computed once here and handed to the result callback, because the capture file is where
        // the camera writes.
        final Uri uri = StorageLocations.getFileUri(composer.getContext(), captureFile);
        try {
            pendingActivityRequest = composer.startActivityForResult(
                    CameraCaptureUtil.createCaptureIntent(composer.getContext(), captureFile),
                    (resultCode, data) -> onCameraResult(requestId, uri, resultCode, data));
        }
        catch (ActivityNotFoundException | SecurityException e) {
            // Covers both a missing camera app and a refused URI grant; the reset deletes the
            // empty capture file and stops the session.
            resetState();
            DialogHelper.showDialogWithCallback(
                    composer.createImageTool(),
                    R.string.writenow_composer_module_image_notification_camera_unavailable_title,
                    R.string.writenow_composer_module_image_notification_camera_unavailable_content,
                    R.string.action_okay,
                    null);
        }
    }

    private void onCameraResult(long requestId, Uri uri, int resultCode, Intent data) {
        if (!isActiveRequest(requestId)) return;
        pendingActivityRequest = 0;
        // Any non-OK result, including a user cancel, resets and so deletes the capture file.
        if (resultCode != Activity.RESULT_OK) {
            resetState();
            return;
        }
        prepareImage(uri, requestId);
    }

    private void prepareImage(Uri uri, long requestId) {
        state = State.PREPARING;
        // The load runs as a background task, and the progress dialog appears only if it outlasts
        // the 500 timeout, so quick loads never flash a dialog. Each continuation re-checks the
        // request id.
        pendingTask = AsyncTask.fromCallable(() -> loadAsset(uri))
                .then(image -> onAssetLoaded(requestId, (ImageAttachment) image))
                .onTimeout(500, () -> showLoadProgress(requestId))
                .onError(e -> onPrepareError(requestId, e));
        // Registered with the composer's task registry; pendingTask is also kept so cancel can
        // stop it.
        composer.getTaskRegistry().register(pendingTask);
    }

    private void showViewer(ImageAttachment image, long requestId) {
        state = State.VIEWING;
        // The viewer's SourceProvider supplies no start bounds, and the viewer's result is routed
        // back under the same request id.
        composer.showDialog(
                ImageViewerModule.getInstance(new ImageViewerModule.SourceProvider() {
                    @Override
                    public void setSource(ImageAttachment image, Asset asset) {

                    }

                    @Override
                    public Rect getStartBounds() {
                        return null;
                    }
                }, true),
                ImageViewerModule.forImageSourceUri(image, true, false),
                (resultCode, data) -> onViewerResult(requestId, image, resultCode, data));
    }

    private ImageAttachment loadAsset(Uri uri) throws IOException {
        return ImageAttachment.fromUri(composer.getContext(), uri);
    }

    private void onAssetLoaded(long requestId, ImageAttachment image) {
        if (!isActiveRequest(requestId)) return;
        // Closes any progress dialog the timeout showed before the viewer opens.
        dismissProgress();
        pendingTask = null;
        showViewer(image, requestId);
    }

    private void showLoadProgress(long requestId) {
        showProgress(requestId);
    }

    private void onPrepareError(long requestId, Throwable error) {
        showError(requestId);
    }

    private void onViewerResult(long requestId, final ImageAttachment image, int resultCode, Bundle data) {
        if (!isActiveRequest(requestId)) return;
        // Only result code 1 with a non-null bundle continues; every other result resets.
        if (resultCode == 1 && data != null) {
            String pickedAssetId = data.getString("pickedAssetId");
            // An asset id returned by the viewer skips the import entirely.
            if (pickedAssetId != null) {
                onAssetPicked(pickedAssetId, requestId);
                return;
            }
            // A missing imageQuality extra defaults to ORIGINAL.
            final ImageFileUtil.CompressionQuality quality = ImageFileUtil.CompressionQuality.valueOf(
                    data.getString("imageQuality", ImageFileUtil.CompressionQuality.ORIGINAL.name()));
            state = State.IMPORTING;
            final AssetManager assetManager = composer.getHost().getAssetManager();
            // The import follows the same pattern as the load: progress after the 500 timeout, and
            // errors go to the failure dialog.
            pendingTask = AsyncTask.fromCallable(() -> importImage(assetManager, image, quality))
                    .then(id -> onImported(requestId, (Optional) id))
                    .onTimeout(500, () -> showImportProgress(requestId))
                    .onError(e -> onImportError(requestId, e));
            composer.getTaskRegistry().register(pendingTask);
            return;
        }
        resetState();
    }

    private Optional importImage(AssetManager assets, ImageAttachment image, ImageFileUtil.CompressionQuality quality) {
        // A null compressor result becomes an absent Optional, which onImported turns back into
        // null so that onAssetPicked reports a failure.
        return Optional.fromNullable(ImageCompressor.compress(
                composer.getContext(),
                assets,
                image.getUri(),
                quality));
    }

    private void onImported(long requestId, Optional assetId) {
        onAssetPicked((String) assetId.orNull(), requestId);
    }

    private void showImportProgress(long requestId) {
        showProgress(requestId);
    }

    private void onImportError(long requestId, Throwable error) {
        showError(requestId);
    }

    private void onAssetPicked(String assetId, long requestId) {
        if (!isActiveRequest(requestId)) return;
        if (assetId == null) {
            showError(requestId);
            return;
        }
        // The reset runs before the listener, so the picker is already IDLE if the listener starts
        // another request. It also releases the grant and deletes any capture file, so only the
        // asset id survives.
        resetState();
        listener.onAssetPicked(assetId);
    }

    private void showError(long requestId) {
        // Guarded like the callbacks, so an error from a superseded request shows no dialog.
        if (!isActiveRequest(requestId)) return;
        resetState();
        DialogHelper.showDialogWithCallback(
                composer.createImageTool(),
                R.string.writenow_composer_module_image_notification_import_failed_title,
                R.string.writenow_composer_module_image_notification_import_failed_content,
                R.string.action_okay,
                null);
    }

    public void cancel() {
        // Bumping the counter makes any callback still in flight stale, whatever stage the request
        // reached; calling this while IDLE just resets again.
        ++requestCounter;
        if (pendingActivityRequest != 0) {
            composer.removeActivityCallback(pendingActivityRequest);
            pendingActivityRequest = 0;
        }
        if (pendingTask != null) {
            pendingTask.cancel();
        }
        resetState();
    }

    private void showProgress(long requestId) {
        if (!isActiveRequest(requestId)) return;
        // Repeated timeouts in the same request reuse the one dialog.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.create(composer.getContext(), R.string.writenow_composer_module_image_progress_loading);
            progressDialog.applyColor(composer.getTaskRunner().getColorScheme());
            if (composer.getClientType() == ComposerClientType.NOWPAD) {
                progressDialog.applyOverlay();
            }
            progressDialog.show();
        }
    }

    private void resetState() {
        // Each step is guarded or clears its own field, so running reset twice is harmless.
        dismissProgress();
        releaseUriPermission();
        if (captureFile != null) {
            FileUtils.deleteQuietly(captureFile);
            captureFile = null;
        }
        if (cameraInUse) {
            CameraSession.stop();
            cameraInUse = false;
        }
        pendingTask = null;
        state = State.IDLE;
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private boolean isActiveRequest(long requestId) {
        // Both checks are needed: the id rejects superseded requests, and the IDLE test rejects
        // callbacks for a request that already finished or failed.
        return requestId == requestCounter && state != State.IDLE;
    }

    private void takeUriPermission(Uri uri) {
        boolean hasPermission = false;
        // An existing persisted read grant for the same URI is left alone and not recorded, so
        // reset won't release it.
        List<UriPermission> currentUriPermissions =
                composer.getContext().getContentResolver().getPersistedUriPermissions();
        for (UriPermission uriPermission : currentUriPermissions) {
            if (uriPermission.getUri().equals(uri) && uriPermission.isReadPermission()) {
                hasPermission = true;
                break;
            }
        }

        if (!hasPermission) {
            try {
                composer.getContext().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Recorded only after the take succeeds.
                persistedUri = uri;
            }
            catch (SecurityException e) {
                // Persisting the grant is best effort.
            }
        }
    }

    private void releaseUriPermission() {
        if (persistedUri == null) return;
        try {
            composer.getContext().getContentResolver().releasePersistableUriPermission(
                    persistedUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        catch (SecurityException e) {
            // Ignored; the pointer is cleared below.
        }
        // Cleared even when release throws, so a later reset never retries it.
        persistedUri = null;
    }

}
