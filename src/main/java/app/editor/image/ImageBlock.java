/*
 * Displays an image asset inside the editor as one content element. Content arrives through
 * bindContent; if the asset is an image with a file, the image height is read on a queued
 * background task and Picasso then loads the file, and in any other case a placeholder icon is
 * shown. A tap opens the image viewer, which hides the thumbnail while open and can hand back a
 * replacement asset, and a long press offers delete or export. The imageView field is only created
 * in attachTo, so that call must come before any method that touches the view.
 */
package app.editor.image;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import app.content.ImageContent;
import app.content.NoteContent;
import app.dialog.ModalDialog;
import app.element.BaseElement;

import com.selrovia.writenow.R;
import com.selrovia.writenow.composer.model.ImageAttachment;
import com.selrovia.writenow.composer.module.image.viewer.ImageViewerModule;
import com.selrovia.writenow.data.model.AssetType;
import com.selrovia.writenow.data.util.ImageFileUtil;
import com.selrovia.writenow.ui.icon.Icon;
import com.selrovia.writenow.ui.modal.extension.ListOption;
import com.selrovia.writenow.ui.modal.extension.ListOptionsSection;
import com.google.common.collect.ImmutableList;
import com.squareup.picasso.Picasso;

import asset.Asset;

import java.io.File;

import app.graphics.ColorIconUtils;

import tasks.AsyncTask;

import app.export.ExportController;

/**
 * Instances are built only through create, since the constructor is private.
 */
public class ImageBlock extends BaseElement {

    // Views
    private ImageView imageView;

    /**
     * Holds the bound image asset; a null or non-image asset passed to setAsset leaves the earlier
     * value in place, and commitContent returns null while this is unset.
     */
    private Asset asset;


    private ImageBlock(Context context) {
        super(context);
    }

    public static ImageBlock create(Context context) {
        return new ImageBlock(context);
    }

    /**
     * getLocationOnScreen fills the top-left corner as [x, y], and width and height give the right
     * and bottom edges; a 300x200 view at (40, 500) yields Rect(40, 500, 340, 700), which the
     * viewer gets as its start bounds.
     */
    private Rect measureOnScreen() {
        int[] screenLoc = new int[2];
        imageView.getLocationOnScreen(screenLoc);
        return new Rect(
                screenLoc[0],
                screenLoc[1],
                screenLoc[0] + imageView.getWidth(),
                screenLoc[1] + imageView.getHeight()
        );
    }

    // Handlers
    private void onImageClick(View v) {
        openViewer();
    }

    private boolean onImageLongClick(View v) {
        showContextMenu();
        // Returning true consumes the long press, so the click listener does not also fire and
        // open the viewer.
        return true;
    }

    private void onViewerClosed(int result, Bundle resultData) {
        // Undoes the hide made by the viewer's first setSource call; the result code and bundle
        // are not used.
        imageView.setVisibility(View.VISIBLE);
    }

    /**
     * Runs inside the background task queued by setAsset, and the height it returns becomes the
     * target height in loadImage.
     */
    private static Integer readImageHeight(File imageFile) {
        return ImageFileUtil.readImageSize(imageFile).getHeight();
    }

    /**
     * Switches the view out of placeholder mode, drops Picasso's memory-cached bitmap for this
     * file so a file rewritten at the same path is read fresh, then loads it resized to the
     * composer view's width and the file's height with centerInside, which scales to fit that box
     * without cropping; a 1080 px wide composer and a 2000 px image height give a 1080x2000 box.
     */
    private void loadImage(File imageFile, Integer imageHeight) {
        imageView.setEnabled(true);
        imageView.setPadding(0, 0, 0, 0);
        imageView.setAdjustViewBounds(true);
        // Clearing the drawable removes any placeholder icon so it does not stay visible while
        // Picasso loads.
        imageView.setImageDrawable(null);
        imageView.setBackgroundColor(Color.TRANSPARENT);

        // Purge Picasso cache
        Picasso.get().invalidate(imageFile);

        // Load image
        Picasso.get()
                .load(imageFile)
                .resize(getComposer().getView().getWidth(), imageHeight)
                .centerInside()
                .into(imageView);
    }

    /**
     * Serves as the export controller's result callback in onContextOption; the intent may be null
     * and is handed to getCore().startActivity as is.
     */
    private void onViewerResult(@Nullable Intent data) {
        getCore().startActivity(data);
    }

    /**
     * Item ids 1 and 2 are the ids set in showContextMenu, and the dialog is dismissed after any
     * choice, including an id that matches neither case.
     */
    private void onContextOption(ModalDialog dialog, ListOption option, ListOptionsSection section) {
        switch (option.getItemId()) {
            // Delete removes the asset from the session host by id first, then removes this
            // element.
            case 1:
                // Delete
                getCore().getSessionHost().removeAsset(asset.getId());
                removeSelf();
                break;
            // Export runs only when an asset is bound, with onViewerResult as the result callback.
            case 2:
                // Export
                if (asset != null) {
                    ExportController
                            .create(context, data -> onViewerResult(data))
                            .exportFromPicker(getCore().getDialogFactory(), asset);
                }
                break;
        }
        dialog.dismiss();
    }

    /**
     * The viewer calls setSource on open and again on exit: the first call hides the
     * thumbnail, and a later call with an asset swaps in the new image.
     */
    private void openViewer() {
        // The provider, the asset-id request and the close callback go to the picker together;
        // getStartBounds hands the viewer the thumbnail's current screen rectangle from
        // measureOnScreen.
        getCore().startPicker(
                ImageViewerModule.getInstance(new ImageViewerModule.SourceProvider() {
                    @Override
                    public void setSource(ImageAttachment from, Asset asset) {
                        // Hide after open and show on exit
                        if (imageView.getVisibility() == View.VISIBLE) {
                            // INVISIBLE rather than GONE keeps the thumbnail's layout space while
                            // the viewer is open; while hidden, later calls swap the image only
                            // when an asset is given, and onViewerClosed makes the view visible
                            // again.
                            imageView.setVisibility(View.INVISIBLE);
                        } else {
                            // Change image
                            if (asset != null) setAsset(asset);
                        }
                    }

                    @Override
                    public Rect getStartBounds() {
                        return measureOnScreen();
                    }
                }),
                ImageViewerModule.forAsset(asset.getId(), false),
                (result, resultData) -> onViewerClosed(result, resultData)
        );
    }


    // Public
    public void setAssetByName(String fileName) {
        // If the repository lookup yields null or a non-image asset, setAsset falls back to the
        // empty placeholder.
        setAsset(getCore().getSessionHost().getRepository().getAsset(fileName));
    }

    /**
     * An image asset is stored in the asset field before its file is checked, so an image asset
     * with no file shows the placeholder yet is still returned by commitContent.
     */
    private void setAsset(@Nullable Asset asset) {
        if (asset == null || asset.getType() != AssetType.IMAGE) {
            // Not an image
            showEmptyPlaceholder();
        } else {
            this.asset = asset;
            final File imageFile = asset.getFile();
            if (imageFile == null) {
                showEmptyPlaceholder();
            } else {
                // Reading the height happens in a queued background command, and loadImage runs
                // with the result once it succeeds.
                queueCommand(
                        AsyncTask.fromCallable(() -> readImageHeight(imageFile))
                                .onSuccess(imageHeight -> loadImage(imageFile, imageHeight))
                );
            }
        }
    }


    // UI
    private void showContextMenu() {
        // Ids 1 (delete) and 2 (export) are what onContextOption switches on, so a change here
        // needs the same change there.
        ImmutableList<ListOption> options = ImmutableList.of(
                ListOption.builder()
                        .setItemId(1)
                        .setIcon(Icon.menu(Icon.TRASH_OUTLINE))
                        .setTitle(getString(R.string.menu_delete))
                        .build(),
                ListOption.builder()
                        .setItemId(2)
                        .setIcon(Icon.menu(Icon.EXPORT))
                        .setTitle(getString(R.string.menu_export))
                        .build()
        );

        // The dialog is final so the selection lambda can pass it to onContextOption for
        // dismissal.
        final ModalDialog dialog = createDialog();
        dialog.setTitle(R.string.element_image_context_menu_title);
        dialog.addContent(
                ListOptionsSection.create(
                        options,
                        (option, section) -> onContextOption(dialog, option, section)
                )
        );
        dialog.show();
    }

    /**
     * A disabled view ignores taps and long presses, so the viewer and menu stay closed until
     * loadImage enables the view again.
     */
    private void showEmptyPlaceholder() {
        showPlaceholder(R.drawable.ic_photo_white_24dp);
        imageView.setEnabled(false);
    }

    /**
     * Pads the view by the editor content padding on every side and turns off bound adjustment, so
     * the icon sits centered and only scales down if it does not fit; loadImage resets both.
     */
    private void showPlaceholder(@DrawableRes int drawableRes) {
        int padding = getContext().getResources().getDimensionPixelSize(R.dimen.editor_content_padding);
        imageView.setPadding(padding, padding, padding, padding);
        imageView.setAdjustViewBounds(false);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setImageDrawable(ColorIconUtils.load(
                getContext().getResources(),
                drawableRes
        ));
    }


    // Implementation
    @Override
    public void onInflate() {
        imageView.requestFocus();
    }

    @Override
    protected void bindContent(NoteContent content) {
        // The cast expects an ImageContent; any other content type throws ClassCastException.
        setAsset(((ImageContent) content).getAsset());
    }

    @Override
    protected NoteContent commitContent() {
        return (asset != null) ? ImageContent.fromAsset(asset) : null;
    }

    @Override
    public View createView() {
        // Returns the view built in attachTo, which is null if attachTo has not run yet.
        return imageView;
    }

    @Override
    protected void attachTo(ViewGroup parent) {
        // The measured height grows by whatever getComposer().paddingToLineGrid returns for it,
        // while the width is kept; a measured 333 px height with a returned 3 becomes 336 px.
        this.imageView = new AppCompatImageView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                setMeasuredDimension(
                        getMeasuredWidth(),
                        getMeasuredHeight() + getComposer().paddingToLineGrid(getMeasuredHeight())
                );
            }
        };
        imageView.setOnClickListener(v -> onImageClick(v));
        imageView.setOnLongClickListener(v -> onImageLongClick(v));
    }
}
