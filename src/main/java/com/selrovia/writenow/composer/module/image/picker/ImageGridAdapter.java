/*
 * Feeds a RecyclerView grid: position 0 is a camera tile, later positions show the ImageAttachment
 * at the same index in items, and an optional action footer follows the last item. Items and
 * footer change only through addItems, clear, setFooterVisible and updateSelection, each sending
 * the matching notification. View holder clicks go straight to the ImageGridListener, which also
 * supplies the color scheme read on every bind.
 */
package com.selrovia.writenow.composer.module.image.picker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.selrovia.writenow.R;
import com.selrovia.writenow.composer.model.ImageAttachment;
import com.selrovia.writenow.ui.color.scheme.UiColorScheme;
import com.squareup.picasso.Picasso;

import app.ui.helpers.PressAnimator;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import transform.UriTransformation;

import app.graphics.ColorIconUtils;

class ImageGridAdapter extends RecyclerView.Adapter {

    public interface ImageGridListener {
        UiColorScheme getColorScheme();
        void onCameraClicked();
        void onPhotoClicked(View source, ImageAttachment attachment);
        void onActionClicked();
    }

    /**
     * View types from getItemViewType; onCreateViewHolder throws on any other value.
     */
    private static final int TYPE_CAMERA = 1;
    private static final int TYPE_IMAGE = 2;
    private static final int TYPE_FOOTER = 3;

    private final Context context;
    private final ImageGridListener listener;
    /**
     * Indexed by adapter position, so items.get(0) sits under the camera tile and is never drawn
     * as a photo.
     */
    private final List<GridItem> items = new ArrayList<>();
    /**
     * When true the footer takes the position right after the last item.
     */
    private boolean hasFooter;

    public ImageGridAdapter(Context context, ImageGridListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void addItems(List<ImageAttachment> photos) {
        // New rows are announced from the old count onward; a visible footer simply shifts down.
        final int start = getDataCount();
        for (ImageAttachment photo : photos) {
            items.add(new GridItem(photo));
        }
        notifyItemRangeInserted(start, photos.size());
    }

    public boolean hasImages() {
        for (GridItem item : items) {
            // Items with a null URI don't count, so this tells whether any real photo is present.
            if (item.photo.getUri() != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_CAMERA:
                return new CameraViewHolder(mInflater.inflate(R.layout.writenow_item_square_image_view, parent, false));
            case TYPE_IMAGE:
                return new PhotoViewHolder(mInflater.inflate(R.layout.writenow_item_square_image_view, parent, false));
            case TYPE_FOOTER:
                return new ActionViewHolder(new ImagePickerActionView(context));
        }
        throw new IllegalStateException("Unrecognized item type: " + viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((BaseViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // Example: 4 items plus footer give 5 positions: 0 camera, 1 to 3 photos, 4 footer.
        return getDataCount() + (hasFooter ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // The footer is tested first, so with no items and the footer visible, position 0 is the
        // footer rather than the camera.
        if (isFooterPosition(position)) {
            return TYPE_FOOTER;
        }
        return position == 0 ? TYPE_CAMERA : TYPE_IMAGE;
    }

    public int getDataCount() {
        return items.size();
    }

    public boolean isFooterPosition(int position) {
        return hasFooter && position == getDataCount();
    }

    public void bindItem(final BaseViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case TYPE_CAMERA:
                CameraViewHolder castHolder = (CameraViewHolder) holder;
                castHolder.imageView.setBackgroundColor(UiColorScheme.accentPlaceholderColor(listener.getColorScheme()));
                return;
            case TYPE_IMAGE:
                final PhotoViewHolder photoHolder = (PhotoViewHolder) holder;
                final SquareImageView imageView = photoHolder.imageView;
                final GridItem currentItem = items.get(position);
                // The holder remembers the photo it shows, so rebinding the same photo, as after a
                // selection change, skips reloading it.
                if (!Objects.equals(photoHolder.photo, currentItem.photo)) {
                    photoHolder.photo = currentItem.photo;
                    final ImageAttachment currentPhoto = photoHolder.photo;
                    if (currentPhoto.getUri() == null) {
                        // A null URI clears any image left over in a recycled holder.
                        imageView.setImageDrawable(null);
                    }
                    else {
                        // Decoded at 512 by 512 and center-cropped to fill the square cell.
                        Picasso.get().load(currentPhoto.getUri()).
                                transform(new UriTransformation(context, currentPhoto.getUri())).
                                resize(512, 512).centerCrop().into(imageView);
                    }
                }
                // Background and visibility are reapplied on every bind; a selected photo turns
                // INVISIBLE but keeps its cell's space.
                imageView.setBackgroundColor(UiColorScheme.accentPlaceholderColor(listener.getColorScheme()));
                imageView.setVisibility(currentItem.selected ? View.INVISIBLE : View.VISIBLE);
                return;
        }
    }

    public void refreshAll() {
        notifyItemRangeChanged(0, getItemCount());
    }

    public void clear() {
        // The count is read before clearing so the removal range includes the footer.
        final int itemCount = getItemCount();
        items.clear();
        hasFooter = false;
        notifyItemRangeRemoved(0, itemCount);
    }

    public void setFooterVisible(boolean visible) {
        // No-op when unchanged, so notifications only follow real changes.
        if (this.hasFooter == visible) return;
        this.hasFooter = visible;
        if (visible) {
            // The footer's position equals the data count both when it appears and when it is
            // removed.
            notifyItemInserted(getDataCount());
        }
        else {
            notifyItemRemoved(getDataCount());
        }
    }

    public void updateSelection(ImageAttachment asset, boolean selected) {
        // Only the first matching item is updated; its list index equals its adapter position.
        for (int i = 0; i < items.size(); ++i) {
            final GridItem item = items.get(i);
            if (item.photo.equals(asset)) {
                item.selected = selected;
                notifyItemChanged(i);
                return;
            }
        }
    }

    abstract static class BaseViewHolder extends RecyclerView.ViewHolder {

        private BaseViewHolder(View itemView) {
            super(itemView);
        }

    }

    private static class GridItem {

        private GridItem(ImageAttachment photo) {
            this.photo = photo;
        }

        ImageAttachment photo;
        /**
         * Read by bindItem to hide the cell.
         */
        boolean selected;

    }

    private class CameraViewHolder extends BaseViewHolder {

        SquareImageView imageView;

        /**
         * The icon and scale type are set once here; bindItem only refreshes the background.
         */
        private CameraViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.image_view);
            imageView.setBackgroundColor(UiColorScheme.accentPlaceholderColor(listener.getColorScheme()));
            Drawable cameraIcon = ColorIconUtils.load(context.getResources(), R.drawable.ic_camera_alt_24dp);
            imageView.setImageDrawable(cameraIcon);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setOnClickListener(this::onItemClicked);
            PressAnimator.attachPressListener(imageView);
        }

        private void onItemClicked(View view) {
            listener.onCameraClicked();
        }

    }

    private class PhotoViewHolder extends BaseViewHolder {

        /**
         * The photo last bound into this holder, used for the skip-reload check and passed on
         * click.
         */
        ImageAttachment photo;
        SquareImageView imageView;

        private PhotoViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.image_view);
            imageView.setBackgroundColor(UiColorScheme.accentPlaceholderColor(listener.getColorScheme()));
            imageView.setOnClickListener(this::onItemClicked);
            PressAnimator.attachPressListener(imageView);
        }

        private void onItemClicked(View view) {
            // The image view is passed as the click source along with the photo.
            listener.onPhotoClicked(imageView, photo);
        }

    }

    private class ActionViewHolder extends BaseViewHolder {

        private ActionViewHolder(ImagePickerActionView actionView) {
            super(actionView);
            // Full-width, wrap-content layout params are set here because this view is built in
            // code rather than inflated with a parent.
            actionView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            actionView.setOnActionClickListener(this::onActionClick);
        }

        private void onActionClick(View view) {
            listener.onActionClicked();
        }

    }

}
