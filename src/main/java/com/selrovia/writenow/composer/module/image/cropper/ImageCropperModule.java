/*
 * Crops an image and saves the result into an image asset. Arguments from forAsset or forUri are
 * read by onStart, which starts an asynchronous load into a CropImageView;
 * onImageLoaded clears the busy flag, after which toolbar edits and the save button take effect.
 * cropImage either overwrites the source asset's own file or first requests a new asset, and the
 * crop listener passes the outcome to handleCropResult, which reports result code 2 with the asset
 * id. Load errors and closing end with result code 1. The shared busy flag gates every action and
 * drives a progress bar that appears only after a delay.
 */
package com.selrovia.writenow.composer.module.image.cropper;

import theme.ThemeColors;
import imaging.ImageCompressor;
import asset.Asset;
import app.ui.util.ViewAnimator;
import app.dialog.DialogHelper;
import app.dialog.MessageDialog;
import app.file.FileUtils;
import app.ui.option.OptionSheet;
import app.ui.option.LabelItem;
import app.ui.option.OptionItem;
import app.ui.option.OptionSelectListener;
import app.util.BundleBuilder;
import app.util.CountdownTimer;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.selrovia.writenow.R;
import com.selrovia.writenow.data.model.AssetType;
import com.selrovia.writenow.data.util.ImageFileUtil;
import com.selrovia.writenow.ui.color.scheme.UiColorScheme;
import com.selrovia.writenow.ui.icon.Icon;
import com.selrovia.writenow.ui.modal.extension.ListModalExtension;
import com.selrovia.writenow.ui.modal.extension.ListOption;
import com.canhub.cropper.CropImageView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.collect.ImmutableList;

import input.ScreenModule;


import app.action.ActionSource;

import tasks.ResultCallback;

public class ImageCropperModule extends ScreenModule {

    private CropImageView cropView;
    private FloatingActionButton fab;
    private ProgressBar progressBar;
    /**
     * Id of the asset that receives the crop. It is set during restore for asset arguments, but
     * for URI arguments only once the new asset arrives, and it is the value reported in the
     * result.
     */
    private String assetId;
    private Uri uri;
    /**
     * True when the image came from an existing asset; the crop is then written back over that
     * same file instead of into a new asset.
     */
    private boolean fromAsset;
    /**
     * Compression quality for the saved crop. It is reset to ORIGINAL on every restore and
     * replaced only by an imageQuality argument.
     */
    private ImageFileUtil.CompressionQuality quality = ImageFileUtil.CompressionQuality.ORIGINAL;
    /**
     * Set while loading or cropping; toolbar actions and the save action are ignored until it
     * clears.
     */
    private boolean busy;
    // Fades in the progress bar only once the work has taken longer than the delay
    private final CountdownTimer progressDelayTimer = CountdownTimer.create(500L,
            new CountdownTimer.OnFinishListener() {
                @Override
                public void onFinish() {
                    // Skips the fade when the bar is already showing, so a restart does not replay
                    // it from fully transparent.
                    if(progressBar.getVisibility() != View.VISIBLE) {
                        ViewAnimator.fade(progressBar, 0.f, 1.f)
                                .withInterpolator(new DecelerateInterpolator(1.7f))
                                .showOnStart()
                                .start();
                    }
                }
            });

    private ImageCropperModule() {}

    public static ImageCropperModule getInstance() {
        return new ImageCropperModule();
    }

    /**
     * Argument bundle naming an existing asset; onStart accepts it only if the asset
     * exists and is of image type.
     */
    public static Bundle forAsset(String assetId) {
        return BundleBuilder.create()
                .putString("asset", assetId)
                .getBundle();
    }

    /**
     * Argument bundle for an image at a URI. A null quality falls back to ORIGINAL, and the enum
     * is stored by name so onStart can parse it back with valueOf.
     */
    public static Bundle forUri(Uri uri, ImageFileUtil.CompressionQuality compressionQuality) {
        if(compressionQuality == null) {
            compressionQuality = ImageFileUtil.CompressionQuality.ORIGINAL;
        }
        return BundleBuilder.create()
                .putParcelable("uri", uri)
                .putString("imageQuality", compressionQuality.name())
                .getBundle();
    }

    @Override
    public ActionSource getToolbarConfig() {
        // Reads the guideline and square-ratio highlight states from cropView, so it needs the
        // content view to exist first. The item titles given here are the keys matched in
        // onToolbarAction.
        return OptionSheet.newBuilder()
                .addItem(createGuidelinesItem())
                .addItem(createSquareRatioItem())
                .addItem(LabelItem.of("rotateClockwise",
                        Icon.toolbar(Icon.ROTATE_CLOCKWISE), R.string.image_cropper_cw))
                .addItem(LabelItem.of("rotateCounterClockwise",
                        Icon.toolbar(Icon.ROTATE_COUNTER_CLOCKWISE), R.string.image_cropper_ccw))
                .addItem(LabelItem.of("flip",
                        Icon.toolbar(Icon.FLIP), R.string.image_cropper_flip))
                .selectListener(toolbarListener)
                .title(getString(R.string.commonButtonClose))
                .dismissListener(this::onCloseClick)
                .build();
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup parent) {
        View root = inflater.inflate(R.layout.module_image_cropper, parent, false);
        cropView = root.findViewById(R.id.cropView);
        cropView.setMultiTouchEnabled(false);
        // The library's own progress bar is turned off; this module shows its delayed bar instead.
        cropView.setShowProgressBar(false);
        cropView.setGuidelines(CropImageView.Guidelines.ON);
        // Load completion, success or failure, goes to onImageLoaded, which ends the busy state
        // begun in onStart.
        cropView.setOnSetImageUriCompleteListener((view, uri, error) ->
                onImageLoaded(root, view, uri, error));
        // Fires when croppedImageAsync finishes, whichever branch of cropImage started it.
        cropView.setOnCropImageCompleteListener(this::onCropComplete);
        fab = root.findViewById(R.id.fab);
        fab.setOnClickListener(this::onSaveClick);
        progressBar = root.findViewById(R.id.progressBar);
        RelativeLayout cropViewContainer = root.findViewById(R.id.cropViewContainer);
        cropViewContainer.addOnLayoutChangeListener(this::onCropLayoutChanged);
        applyColorScheme(getThemeState().getColorScheme());
        return root;
    }

    @Override
    protected void applyColorScheme(UiColorScheme scheme) {
        ThemeColors.apply(fab, scheme);
        ThemeColors.apply(progressBar, scheme);
    }

    @Override
    protected void onStart(Bundle args) {
        // Busy from the start, so nothing can be edited or cropped until the asynchronous load
        // reports back.
        setBusy(true);
        // All fields are cleared first so no value from earlier arguments survives into this load.
        assetId = null;
        uri = null;
        fromAsset = false;
        quality = ImageFileUtil.CompressionQuality.ORIGINAL;
        if(args.containsKey("imageQuality")) {
            // valueOf throws for a name that is not a CompressionQuality constant.
            quality = ImageFileUtil.CompressionQuality
                    .valueOf(args.getString("imageQuality", quality.name()));
        }
        // A uri key wins when both keys are present, and fromAsset stays false, so saving will
        // create a new asset.
        if(args.containsKey("uri")) {
            Uri toLoad = args.getParcelable("uri");
            if(toLoad == null) {
                showLoadErrorAndClose();
                return;
            } else {
                uri = toLoad;
                cropView.setImageUriAsync(uri);
                return;
            }
        }
        if(args.containsKey("asset")) {
            String toLoad = args.getString("asset");
            // The asset must exist and be an image; otherwise the module closes with the load
            // error.
            Asset asset = getHost().getRepository().getAsset(toLoad);
            if (asset != null && asset.getType() == AssetType.IMAGE) {
                assetId = toLoad;
                uri = Uri.fromFile(asset.getFile());
                fromAsset = true;
                cropView.setImageUriAsync(uri);
                return;
            } else {
                showLoadErrorAndClose();
            }
        } else {
            showLoadErrorAndClose();
        }
    }

    /**
     * Shows the error toast and ends with result code 1, the same code the close button sets.
     */
    private void showLoadErrorAndClose() {
        Toast.makeText(getContext(), R.string.image_cropper_loadError, Toast.LENGTH_SHORT).show();
        exit(1);
    }

    /**
     * Picks the save format from the content resolver's MIME type, mapped to a file extension. If
     * that mapping yields null, it uses the extension of the URI's last path segment instead. For
     * example, a URI ending in photo.png with no known type falls back to png.
     */
    private Bitmap.CompressFormat resolveCompressFormat(Uri uri) {
        ContentResolver contentResolver = getContext().getContentResolver();
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(uri));
        if(extension != null) {
            return ImageCompressor.fromExtension(extension);
        } else {
            return ImageCompressor.fromExtension(FileUtils.getExtension(uri.getLastPathSegment()));
        }
    }

    private LabelItem createGuidelinesItem() {
        return LabelItem.ofHighlighted("guidelines",
                Icon.toolbar(Icon.GRID), R.string.image_cropper_guidelines,
                cropView.getGuidelines() == CropImageView.Guidelines.ON);
    }

    private LabelItem createSquareRatioItem() {
        return LabelItem.ofHighlighted("squareRatio",
                Icon.toolbar(Icon.SQUARE_RATIO), R.string.image_cropper_squareRatio,
                cropView.isFixAspectRatio());
    }

    /**
     * Cancelling the timer first means work that finishes within 500 ms never shows the bar; the
     * fade-out runs only if the bar had become visible.
     */
    private void hideProgressBar() {
        progressDelayTimer.cancel();
        if(progressBar.getVisibility() == View.VISIBLE) {
            ViewAnimator.fade(progressBar, 1.f, 0.f)
                    .withInterpolator(new DecelerateInterpolator(1.7f))
                    .hideOnEnd()
                    .start();
        }
    }

    private void onCloseClick(View view) {
        exit(1);
    }

    /**
     * Ignored while busy; a title not listed here has no effect.
     */
    private void onToolbarAction(OptionItem item) {
        if(busy) {
            return;
        }
        switch (item.getTitle()) {
            case "guidelines":
                toggleGuidelines();
                break;
            case "squareRatio":
                toggleSquareRatio();
                break;
            case "rotateClockwise":
                rotateClockwise();
                break;
            case "rotateCounterClockwise":
                rotateCounterClockwise();
                break;
            case "flip":
                showFlipMenu();
                break;
        }
    }

    /**
     * Ends the busy state either way; the wash background is applied only when the image loaded
     * without error.
     */
    private void onImageLoaded(View root, CropImageView cropImageView, Uri uri, Exception error) {
        setBusy(false);
        if(error == null) {
            root.setBackgroundColor(getThemeState().getColorScheme().getWashColor().value());
        } else {
            showLoadErrorAndClose();
        }
    }

    private void onCropComplete(CropImageView view, CropImageView.CropResult cropResult) {
        handleCropResult(cropResult);
    }

    private void onSaveClick(View view) {
        cropImage();
    }

    private void onCropLayoutChanged(View v, int left, int top, int right, int bottom,
                                     int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Re-layout the crop view if the container's size changed
        int horizontalPrevious = Math.abs(oldRight - oldLeft);
        int verticalPrevious = Math.abs(oldBottom - oldTop);
        int horizontal = Math.abs(right - left);
        int vertical = Math.abs(bottom - top);
        int horizontalDiff = Math.abs(horizontal - horizontalPrevious);
        int verticalDiff = Math.abs(vertical - verticalPrevious);

        // Only a change in width or height counts. A container that moves but keeps its size, say
        // from left 0 right 1080 to left 100 right 1180, gives a horizontal width of 1080 both
        // times, a diff of 0, and no reset.
        if(horizontalDiff > 0 || verticalDiff > 0) {
            resetCropViewLayout();
        }
    }

    /**
     * Option ids 1 and 2 are the ones built in showFlipMenu; the dialog is dismissed whatever was
     * picked.
     */
    private void onFlipOptionSelected(MessageDialog dialog, ListOption option, ListModalExtension extension) {
        switch(option.getId()) {
            case 1:
                toggleFlipHorizontal();
                break;
            case 2:
                toggleFlipVertical();
                break;
        }
        dialog.dismiss();
    }

    /**
     * Returns at once while busy, so repeated taps on the save button start only one crop.
     */
    private void cropImage() {
        if(busy) {
            return;
        }
        setBusy(true);
        if(uri != null) {
            Bitmap.CompressFormat format = resolveCompressFormat(uri);
            String extension = ImageCompressor.toExtension(format);
            // For an existing asset, the crop is written over the file the image was loaded from.
            if(fromAsset) {
                // Zero width and height with RequestSizeOptions.NONE ask for no resizing; only the
                // format and quality are applied.
                cropView.croppedImageAsync(format, quality.getQuality(), 0, 0,
                        CropImageView.RequestSizeOptions.NONE, this.uri);
            } else {
                // A new image asset with the resolved extension is requested first, and the crop
                // is written into its file only once it arrives.
                ResultCallback<Asset> callback = new ResultCallback<Asset>() {
                    @Override
                    public void onSuccess(Asset asset) {
                        onAssetLoaded(asset);
                    }

                    @Override
                    public void onError(int errorCode) {
                        setBusy(false);
                        showLoadErrorAndClose();
                    }

                    void onAssetLoaded(Asset asset) {
                        // assetId is set before the crop starts, so handleCropResult can report
                        // it.
                        assetId = asset.getId();
                        cropView.croppedImageAsync(format, quality.getQuality(), 0, 0,
                                CropImageView.RequestSizeOptions.NONE, Uri.fromFile(asset.getFile()));
                    }
                };

                getHost().attachAsset(AssetType.IMAGE, extension, callback);
            }
        } else {
            showLoadErrorAndClose();
        }
    }

    /**
     * If the module has already finished, the crop is not reported and the non-null bitmaps are
     * recycled. Otherwise a known assetId is returned with result code 2 under the key
     * assetId.
     */
    private void handleCropResult(CropImageView.CropResult cropResult) {
        if(isFinished()) {
            // Module already closed; release the bitmaps
            setBusy(false);
            if(cropResult.getBitmap() != null) {
                cropResult.getBitmap().recycle();
            }
            if(cropResult.getOriginalBitmap() != null) {
                cropResult.getOriginalBitmap().recycle();
            }
        } else if(cropResult.getError() != null) {
            setBusy(false);
            showLoadErrorAndClose();
        } else {
            if(assetId != null) {
                Bundle resultData = BundleBuilder.create()
                        .putString("assetId", assetId)
                        .getBundle();
                exitWithResult(2, resultData);
            }
        }
    }

    /**
     * Fresh MATCH_PARENT params make the crop view fill the resized container again.
     */
    private void resetCropViewLayout() {
        ViewGroup.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        cropView.setLayoutParams(layoutParams);
    }

    private void toggleGuidelines() {
        CropImageView.Guidelines guidelines = cropView.getGuidelines();
        // Switches between ON and OFF only; the toolbar item is rebuilt so its highlight matches.
        cropView.setGuidelines(guidelines == CropImageView.Guidelines.ON ? CropImageView.Guidelines.OFF : CropImageView.Guidelines.ON);
        updateToolbarItem(createGuidelinesItem());
    }

    private void toggleSquareRatio() {
        cropView.setFixedAspectRatio(!cropView.isFixAspectRatio());
        updateToolbarItem(createSquareRatioItem());
    }

    /**
     * Rotates by a quarter turn; rotateCounterClockwise uses -90.
     */
    private void rotateClockwise() {
        cropView.rotateImage(90);
    }

    private void rotateCounterClockwise() {
        cropView.rotateImage(-90);
    }

    /**
     * The save button is disabled while busy. Becoming busy restarts the delayed progress timer;
     * becoming idle cancels it and fades the bar out.
     */
    private void setBusy(boolean busy) {
        this.busy = busy;
        fab.setEnabled(!this.busy);
        if(this.busy) {
            startProgressAnimation();
        } else {
            hideProgressBar();
        }
    }

    /**
     * Shows a list dialog whose picks go to onFlipOptionSelected together with this dialog, so it
     * can be dismissed there.
     */
    private void showFlipMenu() {
        ImmutableList<ListOption> options = ImmutableList.of(
                ListOption.builder().id(1)
                        .label(getString(R.string.image_cropper_flipHorizontal)).build(),
                ListOption.builder().id(2)
                        .label(getString(R.string.image_cropper_flipVertical)).build());
        MessageDialog dialog = createDialog();
        DialogHelper.configureDialogWithContents(dialog, R.string.image_cropper_flipInstructions, 0,
                R.string.commonButtonClose, null, ListModalExtension.create(options,
                        (option, extension) -> onFlipOptionSelected(dialog, option, extension)));
    }

    private void toggleFlipHorizontal() {
        cropView.setFlippedHorizontally(!cropView.isFlippedHorizontally());
    }

    private void toggleFlipVertical() {
        cropView.setFlippedVertically(!cropView.isFlippedVertically());
    }

    /**
     * Replaces the item the toolbar host holds under the same title, so the new highlight state
     * shows.
     */
    private void updateToolbarItem(LabelItem updatedItem) {
        getToolbar().passToCurrentContent(updatedItem.getTitle(), updatedItem);
    }

    private void startProgressAnimation() {
        // Restart rather than start, so each busy phase counts its 500 ms from the current moment.
        progressDelayTimer.restart();
    }

    /**
     * Routes every toolbar click to onToolbarAction. It is created with the instance, before
     * getToolbarConfig hands it to the menu.
     */
    private final OptionSelectListener toolbarListener = this::onToolbarAction;

}
