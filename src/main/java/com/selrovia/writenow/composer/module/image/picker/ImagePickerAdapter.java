/*
 * Backs the image picker grid from one list of ImageItem entries, each a MediaAttachment plus a
 * hidden flag. Position 0 is bound as the camera cell and every later position as an image cell.
 * Image cells reload through Picasso only when their holder's asset changes. Taps and the color
 * scheme come through ImagePickerListener.
 */
package com.selrovia.writenow.composer.module.image.picker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.selrovia.writenow.R;
import com.selrovia.writenow.composer.model.MediaAttachment;
import com.selrovia.writenow.ui.color.scheme.UiColorScheme;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.graphics.ColorIconUtils;

import app.ui.util2.PressFeedback;

class ImagePickerAdapter extends RecyclerView.g_2<ImagePickerAdapter.GridViewHolder> {
    private final Context context;
    private final ImagePickerListener listener;
    /**
     * Only appendItems and clearItems change its length; c() returns its size.
     */
    private final List<ImageItem> items = new ArrayList<>();

    public interface ImagePickerListener {
        UiColorScheme getColorScheme();
        void onCameraClicked();
        void onImageClicked(View v, MediaAttachment asset);
    }

    private static class ImageItem {
        MediaAttachment asset;
        /**
         * Set by setItemHidden; bindItem maps true to View.INVISIBLE, which keeps the cell's space
         * in the grid.
         */
        boolean hidden;

        private ImageItem(MediaAttachment asset) {
            this.asset = asset;
        }
    }

    abstract static class GridViewHolder extends RecyclerView.c0_2 {
        private GridViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class ImageViewHolder extends GridViewHolder {
        SquareImageView imageView;
        /**
         * The asset this holder last bound, compared in bindItem to skip reloading the same image;
         * null until the first bind.
         */
        MediaAttachment asset;

        private void onTap(View v) {
            listener.onImageClicked(imageView, asset);
        }

        private ImageViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_picker_grid_cell_image);
            // Gives the cell a background before any image loads; bindItem sets it again on every
            // bind.
            imageView.setBackgroundColor(UiColorScheme.accentPlaceholderColor(listener.getColorScheme()));
            imageView.setOnClickListener(this::onTap);
            PressFeedback.attachPressFeedback(imageView);
        }
    }

    private class CameraViewHolder extends GridViewHolder {
        SquareImageView imageView;

        private void onTap(View v) {
            listener.onCameraClicked();
        }

        private CameraViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_picker_grid_cell_image);
            imageView.setBackgroundColor(
                    UiColorScheme.accentPlaceholderColor(listener.getColorScheme())
            );

            // Camera cells get a fixed icon, left unscaled and centered by the setScaleType call
            // below.
            imageView.setImageDrawable(
                    ColorIconUtils.load(context.getResources(), 2131230960)
            );

            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setOnClickListener(this::onTap);
            PressFeedback.attachPressFeedback(imageView);

        }
    }

    public ImagePickerAdapter(Context context, ImagePickerListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void appendItems(List<MediaAttachment> assets) {
        for (MediaAttachment asset : assets) {
            items.add(new ImageItem(asset));
        }
        // Arguments are computed after the adds: with 5 items and 3 appended, start is 8 - 3 = 5
        // and count is 3.
        k(c() - assets.size(), assets.size());
    }

    public void clearItems() {
        // Read before clear, since c() returns 0 afterward; with 4 items, l gets start 0 and count
        // 4.
        int removedCount = c();
        items.clear();
        l(0, removedCount);
    }

    public void setItemHidden(MediaAttachment asset, boolean isHidden) {
        for (int position = 0; position < items.size(); position += 1) {
            ImageItem item = items.get(position);
            // Matching uses equals, and only the first match is changed; if none matches, nothing
            // happens.
            if (item.asset.equals(asset)) {
                item.hidden = isHidden;
                i(position);
                return;
            }
        }
    }

    @Override
    public int c() {
        return items.size();
    }

    @Override
    public int e(int position) {
        // Only position 0 has type 1; position 3 gives 2. p and bindItem switch on these same
        // values.
        return position == 0 ? 1 : 2;
    }

    @Override
    public void n(GridViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public void bindItem(GridViewHolder holder, int position) {
        int type = e(position);
        switch (type) {
            case 1: // camera
                ((CameraViewHolder) holder).imageView.setBackgroundColor(
                        UiColorScheme.accentPlaceholderColor(listener.getColorScheme())
                );
                break;
            case 2: // image
                ImageViewHolder imageHolder = (ImageViewHolder) holder;
                final SquareImageView imageView = imageHolder.imageView;
                final ImageItem item = items.get(position);
                if (!Objects.equals(imageHolder.asset, item.asset)) { // reload only when the holder shows a different asset
                        imageHolder.asset = item.asset;
                        MediaAttachment asset = imageHolder.asset;
                        // A null URI clears the drawable so a recycled holder does not keep
                        // another asset's picture.
                        if (asset.getUri() == null) {
                            imageView.setImageDrawable(null);
                        } else {
                            Picasso.g()
                                    .k(asset.getUri())
                                    .e()
                                    .a()
                                    .g(imageView);
                        }
                }
                // These may be temporarily hidden while the viewer is open.
                imageView.setBackgroundColor(
                        UiColorScheme.accentPlaceholderColor(listener.getColorScheme())
                );
                // Runs on every bind, outside the reload check, so a hidden-flag change applies
                // even when the asset is unchanged.
                imageView.setVisibility(item.hidden ? View.INVISIBLE : View.VISIBLE);
                break;
        }
    }

    public void refreshAll() {
        // Start 0 and count c() span every position, camera cell included.
        j(0, c());
    }

    @Override
    public GridViewHolder p(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Both holder types inflate this one layout and differ only in constructor setup.
        View rowView = inflater.inflate(R.layout.image_picker_grid_cell, parent, false);
        switch (viewType) {
            case 1: // camera
                return new CameraViewHolder(rowView);
            case 2: // image
                return new ImageViewHolder(rowView);
            default:
                throw new IllegalStateException("Unrecognized item type: " + viewType);
        }
    }
}
