/*
 * A modal extension that shows color swatches in a four-column grid and tracks one selected
 * swatch. The item owns a single PaletteAdapter for its whole life, so the swatch list and the
 * selection survive createView being called again. getSelectedSwatch and setSelectedSwatch just
 * forward to that adapter. Each swatch is drawn by a SwatchDrawable as a circle split into a top
 * and a bottom color, with a dot on the selected one. Tapping a swatch selects it through the
 * adapter.
 */
package app.ui.picker;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.color.scheme.UiColorScheme;

import app.ui.util.DimensionUtils;
import layout.GridSpacingDecoration;
import layout.ViewStyles;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.o_2;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ColorPaletteItem implements ModalExtension {

    public static final Companion Companion = new Companion(null);

    private final PaletteAdapter adapter;
    /**
     * The caller's list is kept as passed and copied into the adapter on the first createView.
     */
    private final List swatches;

    private RecyclerView paletteGrid;

    public ColorPaletteItem(List colorSwatches) {
        Intrinsics.checkNotNullParameter(colorSwatches, "colorSwatches");

        this.swatches = colorSwatches;
        this.adapter = new PaletteAdapter();
    }

    @Override
    public int getPadding() {
        // Returns a dimension resource id, not a pixel value.
        return R.dimen.u1;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup root) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        Intrinsics.checkNotNullParameter(root, "root");
        View view = inflater.inflate(R.layout.color_palette_extension, root, false);
        View recyclerView = view.findViewById(R.id.color_palette_grid);
        Intrinsics.checkNotNullExpressionValue(recyclerView, "view.findViewById(R.id.color_palette_grid)");
        RecyclerView recyclerView2 = (RecyclerView) recyclerView;
        this.paletteGrid = recyclerView2;
        if (this.paletteGrid == null) {
            Intrinsics.throwUninitializedPropertyAccessException("paletteGrid");
            paletteGrid = null;
        }
        // The decoration gets the same column count, 4, as the layout manager below, and the u2
        // dimension converted to pixels as its gap.
        paletteGrid.h(new GridSpacingDecoration(4, DimensionUtils.getDimenPixelSize(root.getContext(), R.dimen.u2)));
        paletteGrid.setLayoutManager(new GridLayoutManager(root.getContext(), 4));
        // The swatches are added to the adapter only on the first call to createView.
        if (this.adapter.getItemCount() == 0) {
            this.adapter.addSwatches(this.swatches);
        }
        paletteGrid.setAdapter(this.adapter);
        Intrinsics.checkNotNullExpressionValue(view, "view");
        return view;
    }


    @Override
    public void applyColorScheme(UiColorScheme scheme) {
        ColorSchemeBinder.applyColorScheme(this, scheme);
    }

    public final ColorSwatch getSelectedSwatch() {
        return this.adapter.getSelectedSwatch();
    }

    /**
     * Can be called before createView, because the adapter exists from construction and, with no
     * swatches loaded yet, no row is refreshed. Passing null clears the selection.
     */
    public final void setSelectedSwatch(ColorSwatch value) {
        this.adapter.selectSwatch(value);
    }

    /**
     * Value type holding the two color ints drawn in the upper and lower halves, plus an arbitrary
     * caller tag. Two swatches are equal only when both colors and the tag match.
     */
    public static final class ColorSwatch {
        private final int topColor;
        private final int bottomColor;
        private final Object tag;

        public ColorSwatch(int topColor, int bottomColor, Object tag) {
            this.topColor = topColor;
            this.bottomColor = bottomColor;
            this.tag = tag;
        }

        public final int getBottomColor() {
            return this.bottomColor;
        }

        public final Object getTag() {
            return this.tag;
        }

        public final int getTopColor() {
            return this.topColor;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof ColorSwatch)) {
                return false;
            }
            ColorSwatch colorSwatch = (ColorSwatch) obj;
            if (this.topColor != colorSwatch.topColor) {
                return false;
            }
            if (this.bottomColor != colorSwatch.bottomColor) {
                return false;
            }
            if (!Intrinsics.areEqual(this.tag, colorSwatch.tag)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Follows the fields compared in equals: for topColor 1, bottomColor 2 and a null tag,
            // 31 * (1 * 31 + 2) = 1023, plus 0 for the tag.
            int i = 31 * ((this.topColor * 31) + this.bottomColor);
            Object obj = this.tag;
            return i + (obj == null ? 0 : obj.hashCode());
        }

        @Override
        public String toString() {
            return "ColorSwatch(topColor=" + this.topColor + ", bottomColor=" + this.bottomColor + ", tag=" + this.tag + ")";
        }
    }

    public static final class Companion {

        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultArgsMarker) {
            this();
        }
    }

    /**
     * Holds its own copy of the swatches plus the current selection. Selection works by equality,
     * so an equal swatch from another list counts as selected.
     */
    private final class PaletteAdapter extends RecyclerView.Adapter {
        private final List swatches = new ArrayList();

        private ColorSwatch selectedSwatch;

        public PaletteAdapter() {
        }

        public final ColorSwatch getSelectedSwatch() {
            return this.selectedSwatch;
        }

        /**
         * Linear scan for the first swatch equal to the selection. Returns -1 when nothing is
         * selected or the selection is not in the list.
         */
        private final int indexOfSelected() {
            ColorSwatch colorSwatch = this.selectedSwatch;
            if (colorSwatch != null) {
                int i = 0;
                for (Object obj : this.swatches) {
                    int next = i + 1;
                    if (i < 0) {
                        o_2.o();
                    }
                    if (Intrinsics.areEqual((ColorSwatch) obj, this.selectedSwatch)) {
                        return i;
                    }
                    i = next;
                }
            }
            return -1;
        }

        private final void refreshItemAt(int i) {
            // Negative indices, the not-found result of indexOfSelected, are skipped.
            if (i >= 0) {
                i(i);
            }
        }

        private static final void onSwatchClicked(PaletteAdapter paletteAdapter, ColorSwatch colorSwatch, View view) {
            Intrinsics.checkNotNullParameter(paletteAdapter, "this$0");
            Intrinsics.checkNotNullParameter(colorSwatch, "$colorSwatch");
            paletteAdapter.selectSwatch(colorSwatch);
        }

        /**
         * Builds a new SwatchDrawable on each bind, with the dot on only for the swatch equal to
         * the selection. It also sets the click listener again so that a tap selects this row's
         * swatch.
         */
        public void bindViewHolder(PaletteViewHolder paletteViewHolder, final int i) {
            Intrinsics.checkNotNullParameter(paletteViewHolder, "viewHolder");
            final ColorSwatch colorSwatch = (ColorSwatch) this.swatches.get(i);
            paletteViewHolder.getImage().setImageDrawable(new SwatchDrawable(colorSwatch.getTopColor(), colorSwatch.getBottomColor(), Intrinsics.areEqual(colorSwatch, this.selectedSwatch)));
            paletteViewHolder.getImage().setOnClickListener(view -> onSwatchClicked(PaletteAdapter.this, colorSwatch, view));
        }

        @Override
        public PaletteViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            Intrinsics.checkNotNullParameter(viewGroup, "viewGroup");
            ImageView imageView = new ImageView(viewGroup.getContext());
            // Every cell is a fixed 48 dp square, which gives the round drawable square bounds.
            imageView.setLayoutParams(new ViewGroup.LayoutParams(DimensionUtils.dpToPx(48), DimensionUtils.dpToPx(48)));

            ViewStyles.applyCircleOutline(imageView);

            return new PaletteViewHolder(imageView);
        }

        /**
         * Looks up the old index before replacing the selection, because afterwards the lookup
         * would find the new one; then both rows are refreshed. Example: with the third swatch
         * selected, choosing the fifth refreshes index 2, then index 4. Reselecting the same
         * swatch refreshes one row twice.
         */
        public final void selectSwatch(ColorSwatch colorSwatch) {
            int indexOfSelected = indexOfSelected();
            this.selectedSwatch = colorSwatch;
            refreshItemAt(indexOfSelected);
            refreshItemAt(indexOfSelected());
        }

        @Override
        public int getItemCount() {
            return this.swatches.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            bindViewHolder((PaletteViewHolder) viewHolder, i);
        }

        /**
         * Appends after any existing entries and passes the start and length of the new block.
         * With 3 swatches present and 5 added, the size becomes 8, and the call gets 8 - 5 = 3 and
         * 5.
         */
        public final void addSwatches(List swatches) {
            Intrinsics.checkNotNullParameter(swatches, "colorSwatches");
            this.swatches.addAll(swatches);
            k(getItemCount() - swatches.size(), swatches.size());
        }

        private final class PaletteViewHolder extends RecyclerView.ViewHolder {
            private final ImageView image;

            public PaletteViewHolder(ImageView imageView) {
                super(imageView);
                Intrinsics.checkNotNullParameter(imageView, "colorSwatchImage");
                this.image = imageView;
            }

            public final ImageView getImage() {
                return this.image;
            }
        }
    }

    /**
     * Draws a swatch as a circle whose upper half is topColor and lower half is bottomColor, with
     * an optional centered dot. One Paint is reused for every fill.
     */
    private static final class SwatchDrawable extends Drawable {
        private final int topColor;
        private final int bottomColor;
        private final boolean showDot;
        private final Paint paint;

        public SwatchDrawable(int topColor, int bottomColor, boolean showDot) {
            this.topColor = topColor;
            this.bottomColor = bottomColor;
            this.showDot = showDot;
            this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }

        @Override
        public void draw(Canvas canvas) {
            Intrinsics.checkNotNullParameter(canvas, "canvas");
            Rect bounds = getBounds();
            Intrinsics.checkNotNullExpressionValue(bounds, "bounds");
            float centerX = bounds.centerX();
            float centerY = bounds.centerY();
            // The radius is half the bounds width, so on non-square bounds the circle follows the
            // width; the 48 dp cells keep it square.
            float width = bounds.width() / 2.0f;
            this.paint.setColor(this.topColor);
            // Android measures angles clockwise from 3 o'clock, so starting at 180 and sweeping
            // 180 covers the upper half. The next arc, starting at 0, covers the lower half.
            canvas.drawArc(new RectF(centerX - width, centerY - width, centerX + width, centerY + width), 180.0f, 180.0f, true, this.paint);
            this.paint.setColor(this.bottomColor);
            canvas.drawArc(new RectF(centerX - width, centerY - width, centerX + width, centerY + width), 0.0f, 180.0f, true, this.paint);
            if (this.showDot) {
                // -1 is the color int 0xFFFFFFFF, opaque white. The dot's radius is a quarter of
                // the width, half the circle's radius.
                this.paint.setColor(-1);
                canvas.drawCircle(centerX, centerY, width / 2.0f, this.paint);
            }
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setAlpha(int value) {
            // Alpha and the color filter go onto the shared Paint, so they apply to both halves
            // and to the dot.
            this.paint.setAlpha(value);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            this.paint.setColorFilter(colorFilter);
            invalidateSelf();
        }
    }
}
