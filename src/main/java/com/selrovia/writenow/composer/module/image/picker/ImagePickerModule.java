/*
 * Shows a paged grid of device images behind a leading placeholder tile, lets the user open an
 * image in a viewer or take a new photo, and compresses the chosen image into the host's asset
 * store before closing with its asset id. The `state` field gates every user action: taps act only
 * while BROWSING, and each path moves to an awaiting or processing state until a callback restores
 * BROWSING or an exit sets CLOSED. Gallery paging runs through reloadGallery, loadNextPage,
 * appendPage and loadMoreIfNeeded, which share pageIndex, loadedCount, reachedEnd and loading.
 * Slow work runs as AsyncTasks from getTasks(), whose then-step carries on the flow. onCreateView
 * must run before onStart, because loading and coloring use the views it creates.
 */
package com.selrovia.writenow.composer.module.image.picker;

import app.anim.AnimationLoader;
import app.dialog.DialogHelper;
import app.file.FileSizes;
import app.file.FileUtils;
import widget.BannerConfig;
import app.ui.helpers.MediaQuery;
import app.util.BundleBuilder;

import imaging.ImageCompressor;

import asset.Asset;

import app.ui.util.DimensionUtils;

import layout.GridSpacingDecoration;

import input.ScreenModule;

import tasks.AsyncTask;
import tasks.ResultCallback;

import app.camera.CameraSession;

import app.action.ActionSource;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selrovia.writenow.R;
import com.selrovia.writenow.composer.model.ImageAttachment;
import com.selrovia.writenow.composer.module.image.viewer.ImageViewerModule;
import com.selrovia.writenow.composer.util.permissions.MediaAccess;
import com.selrovia.writenow.data.util.ImageFileUtil;
import com.selrovia.writenow.settings.general.CompressionSettings;
import com.selrovia.writenow.ui.color.scheme.UiColorScheme;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImagePickerModule extends ScreenModule {
    /**
     * Permissions checked before the camera opens. From SDK 33 only CAMERA is required; below it,
     * storage read and write are required too, and requestCapture asks for any that are missing
     * before it launches the camera.
     */
    private static final String[] PERMISSIONS;

    static {
        if (Build.VERSION.SDK_INT >= 33) {
            PERMISSIONS = new String[] {"android.permission.CAMERA"};
        } else {
            PERMISSIONS = new String[] {"android.permission.CAMERA",
                    "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
        }
    }
    private View accentView;
    private GridLayoutManager layoutManager;
    private ImageGridAdapter pickerAdapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Current step of the picker; tap handlers, onCaptureResult and the process methods all check
     * it before acting.
     */
    private State state;
    /**
     * Request code returned by launchActivity for the camera, non-zero only while a capture is
     * outstanding; onPause cancels it and onResume uses it to detect an abandoned capture.
     */
    private int pendingRequestCode;
    /**
     * Items per page, placeholder included, set in onCreateView from the container size.
     */
    private int pageSize;
    private int pageIndex;
    /**
     * Number of real images already fetched, used as the query offset; the placeholder tile is not
     * counted, so offsets stay aligned with the media query.
     */
    private int loadedCount;
    private boolean reachedEnd;
    /**
     * True while a page query of the current load is in flight, so scroll events cannot start
     * overlapping queries.
     */
    private boolean loading;
    private int loadGeneration;
    /**
     * Makes the automatic permission request in checkPartialAccess happen at most once per module
     * instance.
     */
    private boolean permissionRequested;

    private enum State {
        BROWSING,
        AWAITING_IMAGE_VIEWER,
        AWAITING_IMAGE_CAPTURE,
        PROCESSING_IMAGE,
        CLOSED
    }

    /**
     * Each callback first checks isBrowsing, so taps made while the viewer, camera or compression
     * is pending are dropped.
     */
    private final ImageGridAdapter.ImageGridListener pickerListener =
            new ImageGridAdapter.ImageGridListener() {
                @Override
                public UiColorScheme getColorScheme() {
                    return ImagePickerModule.this.getThemeState().getColorScheme();
                }

                @Override
                public void onCameraClicked() {
                    if (ImagePickerModule.this.isBrowsing()) {
                        ImagePickerModule.this.requestCapture();
                    }
                }

                @Override
                public void onPhotoClicked(View itemView, ImageAttachment asset) {
                    if (ImagePickerModule.this.isBrowsing()) {
                        ImagePickerModule.this.openViewer(itemView, asset);
                    }
                }

                @Override
                public void onActionClicked() {
                    if (ImagePickerModule.this.isBrowsing()) {
                        ImagePickerModule.this.requestVisualPermission();
                    }
                }
            };

    /**
     * Shared by both compression paths. Success closes the module with result 1 and the new asset
     * id under "assetId". Any error returns to browsing, restores the grid's opacity and shows the
     * no-camera dialog, whatever the reason code.
     */
    private final ResultCallback processingCallback = new ResultCallback() {
        @Override
        public void onSuccess(Object obj) {
            onAssetReady((String) obj);
        }

        public void onAssetReady(String assetId) {
            ImagePickerModule.this.exitWithResult(1, BundleBuilder.create().putString("assetId", assetId).getBundle());
        }

        @Override
        public void onError(int reason) {
            ImagePickerModule.this.state = State.BROWSING;
            ImagePickerModule.this.setButtonsEnabled(true);
            ImagePickerModule.this.showNoCameraDialog();
        }
    };

    private ImagePickerModule() {
        this.state = State.BROWSING;
    }

    /**
     * Each call builds a fresh module, whose state starts as BROWSING through the private
     * constructor.
     */
    public static ImagePickerModule getInstance() {
        return new ImagePickerModule();
    }

    /**
     * Continuation of discardCapture; the Optional it receives is always absent and is not read.
     */
    private void onProcessingDone(Optional file) {
        this.state = State.BROWSING;
    }

    /**
     * Measures the file in the background and deletes an empty file there, so an empty capture
     * leaves nothing on disk before onFileSizeKnown decides what to do.
     */
    private void onCaptureSaved(File captureFile) {
        getTasks().add(AsyncTask.create(() -> {
                    long size = FileSizes.getFileSize(captureFile);
                    if (size == 0) {
                        FileUtils.deleteQuietly(captureFile);
                    }
                    return size;
                })
                .then(size -> {
                    onFileSizeKnown(captureFile, size);
                }));
    }

    /**
     * A non-empty capture is compressed with deleteSource set to true, at a quality chosen from
     * its byte size by CompressionSettings. An empty one simply returns to browsing.
     */
    private void onFileSizeKnown(File captureFile, Long size) {
        if (size > 0) {
            processFile(
                    captureFile, true,
                    CompressionSettings.getQualityForSize(getContext(), size));
        } else {
            this.state = State.BROWSING;
        }
    }
    /**
     * Results that arrive after the state has left AWAITING_IMAGE_CAPTURE, for example after
     * onResume reset it, are ignored. Result codes other than OK and CANCELED leave the state
     * unchanged.
     */
    private void onCaptureResult(int result, File captureFile) {
        if (this.state != State.AWAITING_IMAGE_CAPTURE) {
            return;
        }
        if (result == Activity.RESULT_OK) {
            onCaptureSaved(captureFile);
        } else if (result == Activity.RESULT_CANCELED) {
            discardCapture(captureFile);
        }
    }

    /**
     * Swipe-to-refresh entry point; the spinner is switched off again in appendPage when the first
     * page arrives.
     */
    private void startRefresh() {
        this.refreshLayout.setRefreshing(true);
        reloadGallery();
    }

    /**
     * The tile's selection is cleared first, whatever the outcome. On result 1, a "pickedAssetId"
     * from the viewer is returned as is. Otherwise the original image is compressed at the quality
     * named by "imageQuality", or ORIGINAL when the key is absent.
     */
    private void onViewerResult(final ImageAttachment asset, int result, Bundle data) {
        this.pickerAdapter.updateSelection(asset, false);
        if (result != 1 || data == null) {
            this.state = State.BROWSING;
            return;
        }
        if (data.containsKey("pickedAssetId")) {
            exitWithResult(1, BundleBuilder.create()
                    .putString("assetId", data.getString("pickedAssetId"))
                    .getBundle());
        } else {
            processAsset(asset, ImageFileUtil.CompressionQuality.valueOf(
                    data.getString("imageQuality", ImageFileUtil.CompressionQuality.ORIGINAL.name())));
        }
    }

    /**
     * Re-checks visual access instead of trusting the flag. If access is still missing, the module
     * shows an error toast and exits with result 0.
     */
    private void onGalleryPermissionResult(boolean granted) {
        if (MediaAccess.hasVisualAccess(getContext())) {
            reloadGallery();
        } else {
            Toast.makeText(getContext(), R.string.io_error, Toast.LENGTH_LONG).show();
            exit(0);
        }
    }

    /**
     * Reloads whatever the outcome, because reloadGallery checks the access level itself.
     */
    private void onVisualPermissionGranted(boolean granted) {
        reloadGallery();
    }

    /**
     * With missing permissions, asks for them and retries through onCameraPermissionResult.
     * Otherwise it marks the capture as pending, dims the grid and begins a CameraSession. It then
     * creates the capture file in the background and launches the camera once the file exists.
     */
    private void requestCapture() {
        String[] permissions = PERMISSIONS;
        if (needsPermissions(permissions)) {
            requestPermissions(this::onCameraPermissionResult, permissions);
        } else {
            this.state = State.AWAITING_IMAGE_CAPTURE;
            setButtonsEnabled(false);
            CameraSession.begin();
            getTasks().add(AsyncTask.create(this::createCaptureFile)
                    .then(this::launchCamera));
        }
    }

    private void onCameraPermissionResult(boolean granted) {
        if (granted) {
            requestCapture();
        } else {
            Toast.makeText(getContext(), R.string.io_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A null capture file becomes an absent Optional, which launchCamera handles by going back to
     * browsing.
     */
    private Optional createCaptureFile() {
        return Optional.fromNullable(CameraCaptureUtil.createCaptureFile(getContext()));
    }

    /**
     * The request code is kept so onPause can cancel the camera activity. When no activity can
     * handle the intent, the state and the CameraSession are rolled back and a failure dialog is
     * shown.
     */
    private void launchCamera(Optional captureFile) {
        if (!captureFile.isPresent()) {
            restoreBrowsing();
            return;
        }
        try {
            this.pendingRequestCode = launchActivity(
                    CameraCaptureUtil.createCaptureIntent(getContext(), (File) captureFile.get()),
                    (resultCode, data) -> onActivityResultCapture(captureFile, resultCode, data));
        } catch (ActivityNotFoundException exception) {
            restoreBrowsing();
            showCameraFailure();
        }
    }

    private void onActivityResultCapture(Optional captureFile, int resultCode, Intent data) {
        onCaptureResult(resultCode, (File) captureFile.get());
    }

    /**
     * Worked example with pageSize 21: the first call queries 20 images at offset 0. After 20
     * images arrive, the next page queries 21 images at offset 20.
     */
    private void loadNextPage() {
        if (this.loading) return;
        this.loading = true;
        boolean firstPage = this.pageIndex == 0;
        int offset = this.loadedCount;
        // The first page leaves one slot for the leading placeholder item
        int limit = firstPage ? (this.pageSize - 1) : this.pageSize;
        int generation = this.loadGeneration;
        getTasks().add(AsyncTask.create(() -> fetchMedia(offset, limit))
                .then(items -> {
                    if (generation == this.loadGeneration) {
                        appendPage(firstPage, items);
                    }
                }));
    }

    /**
     * A null query result becomes an empty list, which appendPage then treats as the end of the
     * gallery.
     */
    private List fetchMedia(int offset, int limit) {
        List images = MediaQuery.queryImages(getContext(), offset, limit);
        return images == null ? ImmutableList.of() : images;
    }

    /**
     * The query result is copied because the placeholder must be inserted at index 0, and
     * ImmutableList.of() cannot be changed. The end check counts the placeholder: on the first
     * page, 20 images give 21 items, which is not the end, while 19 give 20 < 21, which is. Until
     * the end, loadMoreIfNeeded runs at once so a short screen keeps filling.
     */
    private void appendPage(boolean firstPage, List items) {
        this.loadedCount += items.size();
        List pageItems = new ArrayList(items);
        if (firstPage) {
            pageItems.add(0, ImageAttachment.empty());
        }
        this.pickerAdapter.addItems(pageItems);
        this.loading = false;
        this.refreshLayout.setRefreshing(false);
        if (pageItems.size() < this.pageSize) {
            this.reachedEnd = true;
            checkPartialAccess();
        } else {
            loadMoreIfNeeded();
        }
    }

    /**
     * Runs on every scroll and after each page. When layoutManager.findLastVisibleItemPosition() reaches the last data
     * index, the next page is requested.
     */
    private void loadMoreIfNeeded() {
        if (this.loading || this.reachedEnd) return;
        if (this.layoutManager.findLastVisibleItemPosition() >= this.pickerAdapter.getDataCount() - 1) {
            this.pageIndex++;
            loadNextPage();
        }
    }

    /**
     * The tile's screen position and size are captured at tap time and handed to the viewer as its
     * start bounds. The tile is highlighted when the viewer reports that it opened, and cleared in
     * onViewerResult.
     */
    private void openViewer(final View itemView, final ImageAttachment asset) {
        if (!isBrowsing()) return;
        this.state = State.AWAITING_IMAGE_VIEWER;

        final int[] location = new int[2];
        itemView.getLocationOnScreen(location);
        final int width = itemView.getWidth();
        final int height = itemView.getHeight();

        ImageViewerModule viewer = ImageViewerModule.getInstance(new ImageViewerModule.SourceProvider() {
            @Override
            public Rect getStartBounds() {
                return computeStartBounds();
            }

            @Override
            public void setSource(ImageAttachment shownAsset, Asset viewerAsset) {
                ImagePickerModule.this.pickerAdapter.updateSelection(asset, true);
            }

            private Rect computeStartBounds() {
                return new Rect(
                        location[0],
                        location[1],
                        location[0] + width,
                        location[1] + height);
            }
        });
        openModule(viewer, ImageViewerModule.forImageSourceUri(asset, true), (resultCode, data) -> {
            onViewerResult(asset, resultCode, data);
        });
    }

    private void requestVisualPermission() {
        requestPermissions(this::onVisualPermissionGranted, MediaAccess.getRequiredPermissions());
    }

    /**
     * Runs once paging reaches the end. Under partial access a footer appears; its action leads to
     * onActionClicked and a new permission request. If partial access left no images at all, the
     * request is made automatically, but only once.
     */
    private void checkPartialAccess() {
        boolean partialAccess =
                MediaAccess.getVisualAccess(getContext()) == MediaAccess.VisualAccess.PARTIAL;
        this.pickerAdapter.setFooterVisible(partialAccess);
        if (partialAccess && !this.pickerAdapter.hasImages() && !this.permissionRequested) {
            this.permissionRequested = true;
            requestVisualPermission();
        }
    }

    /**
     * Without any visual access it only asks for permissions and returns, leaving the grid as it
     * is. Otherwise it resets the paging counters and the adapter before loading the first page.
     */
    private void reloadGallery() {
        if (MediaAccess.getVisualAccess(getContext()) == MediaAccess.VisualAccess.NONE) {
            requestPermissions(this::onGalleryPermissionResult, MediaAccess.getRequiredPermissions());
            return;
        }
        this.loadGeneration++;
        this.loading = false;
        this.pageIndex = 0;
        this.loadedCount = 0;
        this.reachedEnd = false;
        if (this.pickerAdapter != null) {
            this.pickerAdapter.clear();
        }
        loadNextPage();
    }

    /**
     * Undoes what requestCapture set up: the state, the dimmed grid and the CameraSession.
     */
    private void restoreBrowsing() {
        this.state = State.BROWSING;
        setButtonsEnabled(true);
        CameraSession.end();
    }

    /**
     * Changes only the grid's opacity, 1.0 or 0.5; taps are blocked by the state checks, not by
     * this method.
     */
    private void setButtonsEnabled(boolean enabled) {
        this.recyclerView.setAlpha(enabled ? 1.0f : 0.5f);
    }

    /**
     * Only one compression can start: a second call while PROCESSING_IMAGE is ignored, and
     * checkNotNull throws on a null asset.
     */
    private void processAsset(ImageAttachment asset, ImageFileUtil.CompressionQuality quality) {
        if (this.state != State.PROCESSING_IMAGE) {
            this.state = State.PROCESSING_IMAGE;
            startAssetCompression(Preconditions.checkNotNull(asset), quality, this.processingCallback);
        }
    }

    /**
     * Same guard as processAsset, for a file on disk instead of a content URI.
     */
    private void processFile(File file, boolean deleteSource, ImageFileUtil.CompressionQuality quality) {
        if (this.state != State.PROCESSING_IMAGE) {
            this.state = State.PROCESSING_IMAGE;
            compressFile(
                    Preconditions.checkNotNull(file), deleteSource, quality, this.processingCallback);
        }
    }

    private void showNoCameraDialog() {
        DialogHelper.configureDialogWithCallback(
                createDialog(), R.string.image_attach_no_camera_title, R.string.image_attach_no_camera_msg, R.string.action_done, null);
    }

    private void showCameraFailure() {
        DialogHelper.configureDialogWithCallback(
                createDialog(), R.string.image_attach_camera_failed_title, R.string.image_attach_camera_failed_action, R.string.action_done, null);
    }

    /**
     * If a camera request is still recorded while a capture is pending, the picker goes back to
     * browsing and ends the CameraSession.
     */
    @Override
    public void onResume() {
        if (this.state == State.AWAITING_IMAGE_CAPTURE && this.pendingRequestCode != 0) {
            this.state = State.BROWSING;
            this.pendingRequestCode = 0;
            setButtonsEnabled(true);
            CameraSession.end();
        }
    }

    /**
     * Cancels the outstanding camera request, if any, and clears its code.
     */
    @Override
    public void onPause() {
        if (this.pendingRequestCode != 0) {
            cancelActivity(this.pendingRequestCode);
            this.pendingRequestCode = 0;
        }
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.module_image_picker_layout, container, false);
        this.accentView = root.findViewById(R.id.image_picker_accent_bar);

        this.recyclerView = root.findViewById(R.id.image_picker_recycler);
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                ImagePickerModule.this.loadMoreIfNeeded();
            }
        });

        this.pickerAdapter = new ImageGridAdapter(getContext(), this.pickerListener);
        this.recyclerView.setAdapter(this.pickerAdapter);

        this.refreshLayout = root.findViewById(R.id.image_picker_refresh);
        this.refreshLayout.setOnRefreshListener(this::startRefresh);

        // Three columns, matching the three passed to SpacingItemDecoration and the footer span
        // below.
        this.layoutManager = new GridLayoutManager(getContext(), 3);
        this.layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The footer fills a whole row; every other item takes one column.
                return ImagePickerModule.this.pickerAdapter.isFooterPosition(position) ? 3 :1;
            }
        });
        this.recyclerView.setLayoutManager(this.layoutManager);

        this.recyclerView.addItemDecoration(new GridSpacingDecoration(
                3, DimensionUtils.getDimenPixelSize(getContext(), R.dimen.recycler_item_padding)));

        // Page size covers the visible rows plus one extra row
        int measuredHeight = Math.max(container.getWidth(), container.getHeight());
        // Example: a 1080x1920 container gives tiles of 360, ceil(1920/360) = 6 rows, so pageSize
        // = (6+1)*3 = 21. Before layout the size is zero, so the fallback of 21 is used.
        if (measuredHeight > 0) {
            int tileSize = container.getWidth() / 3;
            int rowSpan = (int) Math.ceil((float) measuredHeight / tileSize);
            this.pageSize = (rowSpan + 1) * 3;
        } else {
            this.pageSize = 21;
        }

        applyColorScheme(getThemeState().getColorScheme());

        return root;
    }

    /**
     * Every start begins in BROWSING with a fresh load of the gallery.
     */
    @Override
    protected void onStart(Bundle savedInstanceState) {
        this.state = State.BROWSING;
        reloadGallery();
    }

    /**
     * Deletes a cancelled capture in the background, then returns to browsing through
     * onProcessingDone.
     */
    private void discardCapture(File file) {
        getTasks().add(AsyncTask.create(() -> {
                    FileUtils.deleteQuietly(file);
                    return Optional.absent();
                })
                .then(this::onProcessingDone));
    }

    /**
     * An absent result is reported as onError(0), a present one as the new asset id.
     * onFileCompressionSlow is registered with whenSlow at 500.
     */
    private void compressFile(final File file, final boolean deleteSource, final ImageFileUtil.CompressionQuality quality, final ResultCallback callback) {
        getTasks().add(AsyncTask.create(() -> compressFileTask(file, deleteSource, quality))
                .then(result -> {
                    if (result.isPresent()) {
                        callback.onSuccess((String) result.get());
                    } else {
                        callback.onError(0);
                    }
                })
                .whenSlow(500L, this::onFileCompressionSlow));
    }

    /**
     * Runs in the background; a null from the compressor becomes an absent result.
     */
    private Optional compressFileTask(File file, boolean deleteSource, ImageFileUtil.CompressionQuality quality) {
        return Optional.fromNullable(ImageCompressor.compressFile(
                getContext(), getHost().getRepository(), file,
                deleteSource, quality));
    }

    /**
     * Dims the grid when compression is slow; processingCallback's error path restores it.
     */
    private void onFileCompressionSlow() {
        setButtonsEnabled(false);
    }

    /**
     * Same flow as compressFile, but it compresses from the attachment's URI.
     */
    private void startAssetCompression(final ImageAttachment asset, final ImageFileUtil.CompressionQuality quality, final ResultCallback callback) {
        getTasks().add(AsyncTask.create(() -> compressAssetTask(asset, quality))
                .then(result -> {
                    if (result.isPresent()) {
                        callback.onSuccess((String) result.get());
                    } else {
                        callback.onError(0);
                    }
                })
                .whenSlow(500L, this::onAssetCompressionSlow));
    }

    private Optional compressAssetTask(ImageAttachment asset, ImageFileUtil.CompressionQuality quality) {
        return Optional.fromNullable(ImageCompressor.compressUri(
                getContext(), getHost().getRepository(),
                asset.getUri(), quality));
    }

    private void onAssetCompressionSlow() {
        setButtonsEnabled(false);
    }

    /**
     * Single gate for all tap callbacks and openViewer.
     */
    private boolean isBrowsing() {
        return this.state == State.BROWSING;
    }

    private void onNavigationClick(View view) {
        exit(0);
    }

    @Override
    protected void applyColorScheme(UiColorScheme scheme) {
        this.recyclerView.setBackgroundColor(scheme.getWashColor().value());
        this.accentView.setBackgroundColor(scheme.getAccentColor().value());
        this.pickerAdapter.refreshAll();
    }

    /**
     * Setting CLOSED first makes later tap callbacks fail the isBrowsing check.
     */
    @Override
    protected void exitWithResult(int result, Bundle data) {
        this.state = State.CLOSED;
        super.exitWithResult(result, data);
    }

    @Override
    protected void exit(int result) {
        this.state = State.CLOSED;
        super.exit(result);
    }

    @Override
    public Animation getEnterAnimation() {
        return AnimationLoader.loadEnterAnimation(getContext());
    }

    @Override
    public Animation getExitAnimation() {
        return AnimationLoader.loadExitAnimation(getContext());
    }

    /**
     * The toolbar's navigation action cancels the picker with result 0.
     */
    @Override
    public ActionSource getToolbarConfig() {
        return BannerConfig.builder()
                .withTitle(getString(R.string.title_picker))
                .withSubtitle(getString(R.string.action_cancel))
                .withClickListener(this::onNavigationClick)
                .build();
    }
}
