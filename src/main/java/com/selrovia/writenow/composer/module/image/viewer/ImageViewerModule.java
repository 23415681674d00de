/*
 * Shows one image full-screen, loaded either from an ImageAttachment URI or from a stored image
 * asset, and offers crop, export, details and, in picker mode, a compression-quality choice.
 * onCreateView must run before onStart, because onStart sets up the toolbar and fab and
 * then calls restoreState, which starts the load. picassoCallback reveals the image once it loads
 * and plays the entrance, either from the host's start bounds through ViewerAnimator or as a plain
 * fade. Every exit goes through the exitWithResult override: it records the first result code and may
 * animate the image back to the start bounds. Only then does notifyParentResult deliver the
 * result.
 */
package com.selrovia.writenow.composer.module.image.viewer;

import theme.ThemeColors;
import app.ui.util.ViewAnimator;
import android.view.animation.DecelerateInterpolator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import asset.Asset;
import app.util.BundleBuilder;
import com.selrovia.writenow.composer.model.ImageAttachment;
import com.selrovia.writenow.composer.module.image.cropper.ImageCropperModule;
import com.selrovia.writenow.data.model.AssetType;
import com.selrovia.writenow.data.util.ImageFileUtil;
import com.selrovia.writenow.settings.general.CompressionSettings;
import com.selrovia.writenow.ui.color.scheme.UiColorScheme;
import com.selrovia.writenow.ui.icon.Icon;
import com.selrovia.writenow.ui.photo.PhotoView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Preconditions;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import app.action.ActionSource;

import app.dialog.MessageDialog;

import app.export.ExportController;

import app.file.FileSizes;

import java.io.File;

import input.ScreenModule;

import tasks.AsyncTask;


import app.ui.option.OptionSheet;
import app.ui.option.LabelItem;
import app.ui.option.OptionItem;
import app.ui.option.OptionSelectListener;

import transform.UriTransformation;

import app.anim.AnimationLoader;

public class ImageViewerModule extends ScreenModule {
    private static final String KEY_SOURCE = "imageSource";
    private static final String KEY_ASSET = "assetId";
    private static final String KEY_PICKER_MODE = "pickerModeEnabled";
    private static final String KEY_DRAG_DISMISS_ENABLED = "dragDismissEnabled";

    private static final String PICK_CMD_QUALITY = "imageQuality";
    private static final String PICK_VAL_QUALITY = "imageQuality";

    private static final String TAG_CMD_CROP = "crop";
    private static final String TAG_CMD_EXPORT = "export";
    private static final String TAG_CMD_DETAILS = "details";

    private final SourceProvider sourceProvider;
    private final boolean dragDismissEnabled;

    private PhotoView photoView;
    private FloatingActionButton fab;
    private ViewerAnimator viewerAnimator;

    private boolean loaded;
    private boolean fabHidden;
    private boolean pickerMode;

    /**
     * -1 means no result has been sent yet. The exitWithResult override stores the first code here and
     * ignores every later request, and getExitAnimation checks it for 1.
     */
    private int resultCode = -1;
    /**
     * Holds a byte count: setFileSize fills it from the file size. The quality dialog
     * and details dialog both format it as a size.
     */
    private long fileSize;

    private ImageAttachment imageSource;
    private Asset selectedAsset;
    private Size imageSize;
    /**
     * Starts at ORIGINAL and is replaced on every load, because setFileSize picks a quality from
     * the file size.
     */
    private ImageFileUtil.CompressionQuality compressionQuality = ImageFileUtil.CompressionQuality.ORIGINAL;

    private OptionSheet toolbarConfig;
    /**
     * Kept in a field so that both toolbar variants dispatch to the same onToolbarEvent.
     */
    private final OptionSelectListener toolbarListener = this::onToolbarEvent;


    private OptionSheet createPickerToolbar() {
        return OptionSheet.newBuilder()
                .addItem(createQualityItem())
                .addItem(LabelItem.of(TAG_CMD_CROP, Icon.toolbar(Icon.CROP_ROTATE), 2131886974))
                .addItem(LabelItem.of(TAG_CMD_DETAILS, Icon.toolbar(Icon.INFO), 2131886975))
                .selectListener(toolbarListener)
                .title(getString(2131886161))
                .dismissListener(this::onPickerDoneClick)
                .build();
    }

    private OptionSheet createDefaultToolbar() {
        return OptionSheet.newBuilder()
                .addItem(LabelItem.of(TAG_CMD_EXPORT, Icon.toolbar(Icon.EXPORT), 2131886976))
                .addItem(LabelItem.of(TAG_CMD_CROP, Icon.toolbar(Icon.CROP_ROTATE), 2131886974))
                .addItem(LabelItem.of(TAG_CMD_DETAILS, Icon.toolbar(Icon.INFO), 2131886975))
                .selectListener(toolbarListener)
                .title(getString(2131886163))
                .dismissListener(this::onDefaultDoneClick)
                .build();
    }

    /**
     * Leaves out KEY_DRAG_DISMISS_ENABLED, so onStart falls back to true and keeps the drag
     * touch listener.
     */
    public static Bundle forAsset(String assetId, boolean pickerMode) {
        return BundleBuilder.create()
                .putBoolean(KEY_PICKER_MODE, pickerMode)
                .putString(KEY_ASSET, assetId)
                .getBundle();
    }

    public static Bundle forImageSourceUri(ImageAttachment imageAttachment, boolean pickerMode) {
        return forImageSourceUri(imageAttachment, pickerMode, true);
    }

    public static Bundle forImageSourceUri(ImageAttachment imageAttachment, boolean pickerMode, boolean dragDismissEnabled) {
        return BundleBuilder.create()
                .putBoolean(KEY_DRAG_DISMISS_ENABLED, dragDismissEnabled)
                .putBoolean(KEY_PICKER_MODE, pickerMode)
                .putParcelable(KEY_SOURCE, imageAttachment)
                .getBundle();
    }

    public static ImageViewerModule getInstance(SourceProvider sourceProvider) {
        return getInstance(sourceProvider, false);
    }

    public static ImageViewerModule getInstance(SourceProvider sourceProvider, boolean dragDismissEnabled) {
        return new ImageViewerModule(sourceProvider, dragDismissEnabled);
    }

    private ImageViewerModule(SourceProvider sourceProvider, boolean dragDismissEnabled) {
        // Fails at once if sourceProvider is null, since picassoCallback and exitWithResult call it
        // without checks.
        this.sourceProvider = Preconditions.checkNotNull(sourceProvider);
        this.dragDismissEnabled = dragDismissEnabled;
    }

    private void setImageSize(Size size) {
        imageSize = size;
    }

    private void onDefaultDoneClick(View v) {
        exit(0);
    }

    private void onPickerDoneClick(View v) {
        exit(0);
    }

    /**
     * Item titles are the tag strings passed to LabelItem.of, so matching on the title
     * finds the command. Unknown titles are ignored.
     */
    private void onToolbarEvent(OptionItem menuItem) {
        switch (menuItem.getTitle()) {
            case TAG_CMD_EXPORT:
                exportImage();
                break;
            case TAG_CMD_CROP:
                startCrop();
                break;
            case PICK_CMD_QUALITY:
                showQualityPicker();
                break;
            case TAG_CMD_DETAILS:
                showDetails();
                break;
        }
    }

    private void showQualityPicker() {
        MessageDialog dialog = createDialog();

        // Which title resource is used depends on whether CompressionSettings treats the stored
        // byte count as a large file.
        String title = getString(CompressionSettings.isLargeFile(fileSize) ?
                2131886973 :
                2131886968);

        // The size suffix is added only when the byte count is positive. For example, 0 gives an
        // empty suffix rather than a formatted ", 0" size.
        CompressionSettings.showQualityDialog(dialog, title,
                getContext().getString(2131886972,
                fileSize > 0 ? ", " + FileSizes.formatSize(fileSize) : ""),
                compressionQuality, this::applyCompressionQuality);
    }

    private void showDetails() {
        MessageDialog dialog = createDialog();
        dialog.setTitle(2131886971);

        String formattedMessage = getContext().getString(2131886970,
                FileSizes.formatSize(fileSize),
                imageSize == null ? getString(2131887040) : imageSize.getWidth() + "x" + imageSize.getHeight());

        dialog.setMessage(Html.fromHtml(formattedMessage));
        dialog.setPositiveButton(getString(2131886170), null);
        dialog.show();
    }

    private void exportImage() {
        // Export works only for stored assets; when the viewer shows a URI source, this does
        // nothing.
        if (selectedAsset != null) {
            ExportController.createWithExecutor(getContext(), getTasks(), this::startActivity)
                    .exportFromPicker(getDialogFactory(), selectedAsset);
        }
    }

    private void onQualityClick(View v) {
        // Goes through the exitWithResult override with code 1, so the viewer closes with the current
        // quality name as its result. Code 1 skips the return-to-bounds animation and uses the
        // exit animation instead.
        exitWithResult(1, BundleBuilder.create()
                .putString(PICK_VAL_QUALITY, compressionQuality.name())
                .getBundle());
    }

    private LabelItem createQualityItem() {
        // The item is highlighted whenever the chosen quality differs from ORIGINAL.
        return LabelItem.ofHighlighted(PICK_CMD_QUALITY,
                Icon.toolbar(Icon.IMAGE_RESIZE), 2131886977,
                compressionQuality != ImageFileUtil.CompressionQuality.ORIGINAL);
    }

    private void restoreState(Bundle args) {
        // Both sources are cleared so that only the one loaded below is set; picassoCallback
        // passes both to the provider.
        imageSource = null;
        selectedAsset = null;
        // Kept invisible until picassoCallback succeeds, so the entrance animation starts from a
        // hidden view.
        photoView.setVisibility(View.INVISIBLE);

        // A URI source wins over an asset id when both are present. With neither, the viewer
        // closes at once.
        if (args.containsKey(KEY_SOURCE)) {
            loadImageSource(args.getParcelable(KEY_SOURCE));
        } else if (args.containsKey(KEY_ASSET)) {
            loadAsset(getHost().getRepository().getAsset(args.getString(KEY_ASSET)));
        } else {
            exit(0);
        }
    }

    private void loadAsset(Asset asset) {
        if (asset != null && asset.getType() == AssetType.IMAGE) {
            // Reset so that picassoCallback plays the entrance again for this new load.
            loaded = false;
            File file = asset.getFile();

            Picasso.get().invalidate(file);
            Picasso.get().load(file).noFade().into(photoView, picassoCallback);

            // This also recomputes the compression quality and refreshes the toolbar's quality
            // item.
            setFileSize(FileSizes.getFileSize(file));

            // The dimensions are read on the task runner. setImageSize runs later, so showDetails
            // may run before it has a value.
            getTasks().add(AsyncTask.of(() -> ImageFileUtil.readImageSize(file))
                    .onResult(this::setImageSize));

            this.selectedAsset = asset;
        } else {
            exit(0);
        }
    }

    private void loadImageSource(ImageAttachment imageSource) {
        if (imageSource != null) {
            loaded = false;
            Uri uri = imageSource.getUri();

            Picasso.get().invalidate(uri);
            Picasso.get().load(uri).transform(new UriTransformation(getContext(), uri)).noFade().into(photoView, picassoCallback);

            // URI sources carry their own dimensions, so no background read is needed.
            imageSize = imageSource.getDimensions();
            setFileSize(imageSource.getFileSize());

            this.imageSource = imageSource;
        } else {
            exit(0);
        }
    }

    private void startCrop() {
        // Toolbar items are made unclickable before the zoom animation and the cropper start.
        getToolbar().setClickableForAllItems(false);

        // The zoom is reset to 1 first; the cropper opens only after that animation ends.
        viewerAnimator.animateZoomReset(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                Bundle cropperArgs;

                // The URI source takes precedence, and only that path passes the current
                // compression quality to the cropper.
                if (imageSource != null) {
                    cropperArgs = ImageCropperModule.forUri(imageSource.getUri(), compressionQuality);
                } else if (selectedAsset != null) {
                    cropperArgs = ImageCropperModule.forAsset(selectedAsset.getId());
                } else {
                    return;
                }

                openModule(ImageCropperModule.getInstance(), cropperArgs, (resultCode, result) -> {
                    // Only result code 2 with a non-null assetId counts as a finished crop;
                    // anything else leaves the viewer as it is.
                    if (resultCode == 2 && result != null) {
                        String assetId = result.getString("assetId", null);

                        if (assetId != null) {
                            // In picker mode the cropped asset id becomes this viewer's result
                            // (code 1), which closes it. Otherwise the new asset replaces the
                            // shown image.
                            if (pickerMode) {
                                exitWithResult(1, BundleBuilder.create()
                                        .putString("pickedAssetId", assetId)
                                        .getBundle());
                            } else {
                                // The data store is refreshed before the returned id is looked up.
                                getHost().onContentChanged();
                                loadAsset(getHost().getRepository().getAsset(assetId));
                            }
                        }
                    }
                });
            }
        });
    }

    private void applyCompressionQuality(ImageFileUtil.CompressionQuality quality) {
        this.compressionQuality = quality;
        LabelItem item = createQualityItem();
        // The toolbar item is keyed by title, so the quality item is replaced in place with its new
        // highlight state.
        getToolbar().passToCurrentContent(item.getTitle(), item);
    }

    private void notifyParentResult(int result, Bundle resultData) {
        // Calls the base exitWithResult directly, skipping the override's one-result guard and
        // animation. This is the final delivery step.
        super.exitWithResult(result, resultData);
    }

    private void setFileSize(long fileSize) {
        this.fileSize = fileSize;
        applyCompressionQuality(CompressionSettings.getQualityForSize(getContext(), fileSize));
    }

    private void showFabAnimated() {
        // Showing checks the fab's real visibility, but hiding checks the fabHidden flag.
        // fabHidden is cleared even when no animation was needed.
        if (fab.getVisibility() != View.VISIBLE) {
            ViewAnimator.cancelAnimation(fab);

            ViewAnimator.fadeAndScale(fab, 0f, 1f)
                    .withDuration(250)
                    .showOnStart()
                    .withInterpolator(new DecelerateInterpolator())
                    .build()
                    .start();
        }
        fabHidden = false;
    }

    private void hideFabAnimated() {
        if (!fabHidden) {
            // The flag is set before the animation starts, so repeated drag events do not restart
            // the hide.
            fabHidden = true;

            ViewAnimator.cancelAnimation(fab);

            ViewAnimator.fadeAndScale(fab, 1f, 0f)
                    .withDuration(250)
                    .hideOnEnd()
                    .withInterpolator(new DecelerateInterpolator())
                    .build()
                    .start();
        }
    }

    @Override
    protected void exitWithResult(int result, Bundle resultData) {
        if (resultCode != -1) {
            // Dismiss has already been called, ignore additional requests.
            return;
        }

        // Recorded before any animation, so calls made while the exit animation runs are ignored.
        resultCode = result;
        Rect startBounds = sourceProvider.getStartBounds();

        // The image animates back only when drag-dismiss is off, the image has loaded, the
        // provider has bounds, and the code is not 1. In every other case the result is delivered
        // at once.
        if (!dragDismissEnabled && loaded && startBounds != null && resultCode != 1) {
            viewerAnimator.animateToRect(startBounds, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    getToolbar().setClickableForAllItems(false);

                    if (pickerMode) {
                        hideFabAnimated();
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Android's Animator also calls onAnimationEnd after a cancel, so the result
                    // is still delivered if the animation is interrupted.
                    notifyParentResult(result, resultData);
                }
            });
        } else {
            notifyParentResult(result, resultData);
        }
    }

    @Override
    public Animation getEnterAnimation() {
        // Only drag-dismiss mode uses a view enter animation; otherwise the entrance comes from
        // picassoCallback.
        return dragDismissEnabled ?
                AnimationLoader.loadEnterAnimation(getContext()) : null;
    }

    @Override
    public Animation getExitAnimation() {
        // Code 1 exits, which are picker results, skip the return animation in exitWithResult, so they
        // use the standard exit animation instead.
        return dragDismissEnabled || resultCode == 1 ?
                AnimationLoader.loadExitAnimation(getContext()) : null;
    }

    @Override
    public ActionSource getToolbarConfig() {
        return toolbarConfig;
    }

    @Override
    protected void onResume() {
        if (pickerMode) {
            // The fab is shown again when the viewer resumes, but only in picker mode.
            showFabAnimated();
        }
    }

    @Override
    protected void applyColorScheme(UiColorScheme colorScheme) {
        ThemeColors.apply(fab, colorScheme);
        // Reapplies the current background alpha so it uses the new scheme's wash color.
        viewerAnimator.refreshBackground();
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View contentView = inflater.inflate(2131492968, container, false);

        ViewGroup frame = contentView.findViewById(2131296665);
        fab = contentView.findViewById(2131296664);
        photoView = contentView.findViewById(2131296666);

        // A 300 px drag reaches delta 1 and dismisses on release. For example, a 150 px drag gives
        // delta 0.5 and background alpha 0.5.
        DragDismissHandler dragDismissHandler = DragDismissHandler.create(300, new DragDismissHandler.DragListener() {
            @Override
            public void onDrag(float positionX, float positionY, float delta) {
                if (pickerMode) {
                    // Any movement away from the origin hides the fab; it comes back only when
                    // delta returns to 0.
                    if (delta > 0f) {
                        hideFabAnimated();
                    } else {
                        showFabAnimated();
                    }
                }
                photoView.setX(positionX);
                photoView.setY(positionY);
                // Background alpha is 1 minus delta, clamped at 0. For example, delta 0.25 gives
                // 0.75, and delta 1.4 gives 0.
                viewerAnimator.setBackgroundAlpha(1 - Math.min(1, delta));
            }

            @Override
            public void onDismiss() {
                exit(0);
            }
        });

        photoView.setOnTouchListener(dragDismissHandler.getTouchListener());
        // The pivot is the top-left corner, so ViewerAnimator's scaling matches the top-left x/y
        // positions from TransitionRects.
        photoView.setPivotX(0f);
        photoView.setPivotY(0f);

        viewerAnimator = new ViewerAnimator(frame, photoView, getThemeState());

        // Drag-dismiss mode has no rect transition, so the background is made opaque at once.
        if (dragDismissEnabled) {
            viewerAnimator.setBackgroundAlpha(1f);
        }

        applyColorScheme(getThemeState().getColorScheme());

        return contentView;
    }

    @Override
    protected void onStart(Bundle args) {
        // The bundle flag only controls the touch listener, and defaults to true. The
        // constructor's dragDismissEnabled separately controls the animations.
        if (!args.getBoolean(KEY_DRAG_DISMISS_ENABLED, true)) {
            photoView.setOnTouchListener(null);
        }

        pickerMode = args.getBoolean(KEY_PICKER_MODE, false);

        if (pickerMode) {
            toolbarConfig = createPickerToolbar();
            fab.setOnClickListener(this::onQualityClick);
        } else {
            toolbarConfig = createDefaultToolbar();
            fab.setVisibility(View.GONE);
            fab.setOnClickListener(null);
        }

        // Runs last because loading depends on pickerMode and on the fab and toolbar set up above.
        restoreState(args);
    }

    private final Callback picassoCallback = new Callback() {
        @Override
        public void onSuccess() {
            // Called on every successful load, including reloads after a crop, so the provider
            // always sees the current source.
            sourceProvider.setSource(imageSource, selectedAsset);

            // The entrance runs once per load; loadAsset and loadImageSource reset loaded before
            // each load.
            if (!loaded) {
                photoView.setVisibility(View.VISIBLE);
                if (pickerMode) {
                    showFabAnimated();
                }

                Rect startBounds = sourceProvider.getStartBounds();
                // Without start bounds, or in drag-dismiss mode, the background becomes opaque at
                // once. The image fades in only when drag-dismiss is off, because drag mode
                // already has an enter animation.
                if (dragDismissEnabled || startBounds == null) {
                    viewerAnimator.setBackgroundAlpha(1f);
                    if (!dragDismissEnabled) {
                        ViewAnimator.fade(photoView, 0f, 1f)
                                .withDuration(180)
                                .build()
                                .start();
                    }
                } else {
                    viewerAnimator.animateFromRect(startBounds);
                }
                loaded = true;
            }
        }

        @Override
        public void onError(Exception ex) {
            // Any load failure closes the viewer with code 0.
            exit(0);
        }
    };

    /**
     * The Rect from getStartBounds is in screen coordinates. ViewerAnimator's TransitionRects
     * offsets and widens that Rect in place.
     */
    public interface SourceProvider {
        void setSource(ImageAttachment imageAttachment, Asset asset);
        Rect getStartBounds();
    }
}
