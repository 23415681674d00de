/*
 * Dialog row offering a grid of two-color swatches, of which at most one is selected. createView
 * copies the constructor's swatch list into a SwatchAdapter, which draws each swatch with a
 * SwatchDrawable. A tap replaces the selection and redraws only the old and new cells.
 * getSelectedSwatch and setSelectedSwatch forward to the adapter, which holds the only selection
 * state, so a selection can be set before or after the view exists.
 */
package app.ui.dialog;

import app.ui.recycler.ViewHolderHelper;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Color;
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

import app.ui.recycler.SpacingItemDecoration;
import app.ui.util.DimensionUtils;

import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.color.scheme.UiColorScheme;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ColorPaletteItem implements ViewItem {
   public static final Companion Companion = new Companion(null);
   public static final int $stable = 8;
   /**
    * Number of grid columns. It is also passed to the spacing decoration so the gaps match the
    * column count.
    */
   private static final int SPAN_COUNT = 4;
   /**
    * Raw list whose elements are cast to ColorSwatch when bound, so an element of any other type
    * fails at bind time.
    */
   private final List colorSwatches;
   /**
    * Created once with the item rather than in createView, so the selection lives as long as the
    * item does.
    */
   private final SwatchAdapter adapter;
   private RecyclerView paletteGrid;

   public ColorPaletteItem(List colorSwatches) {
      this.colorSwatches = colorSwatches;
      this.adapter = this.new SwatchAdapter();
   }

   @Override
   public int getLayoutId() {
      return R.dimen.padding_normal;
   }

   @Override
   public View createView(LayoutInflater inflater, ViewGroup root) {
      View view = inflater.inflate(R.layout.list_color_palette, root, false);
      this.paletteGrid = (RecyclerView) view.findViewById(R.id.paletteGrid);
      this.paletteGrid.addItemDecoration(new SpacingItemDecoration(SPAN_COUNT,
            DimensionUtils.getDimenPixelSize(root.getContext(), R.dimen.padding_small)));
      this.paletteGrid.setLayoutManager(new GridLayoutManager(root.getContext(), SPAN_COUNT));
      // The adapter appends rather than clears, so the swatches are added only on the first
      // createView.
      if (this.adapter.getItemCount() == 0) {
         this.adapter.addSwatches(this.colorSwatches);
      }
      this.paletteGrid.setAdapter(this.adapter);
      return view;
   }

   @Override
   public void applyColorScheme(UiColorScheme scheme) {
      ColorSchemeDefaults.applyDefaultColorScheme(this, scheme);
   }

   public final ColorSwatch getSelectedSwatch() {
      return this.adapter.getSelectedSwatch();
   }

   /**
    * Works before createView as well. If no matching swatch is in the adapter yet, nothing is
    * redrawn, but the selection is still stored.
    */
   public final void setSelectedSwatch(ColorSwatch swatch) {
      this.adapter.setSelectedSwatch(swatch);
   }

   /**
    * Value type: equality and hashing use both colors and the tag, so two separately built
    * swatches with the same values count as the same selection.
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
      public boolean equals(Object other) {
         if (this == other) {
            return true;
         } else if (!(other instanceof ColorPaletteItem.ColorSwatch)) {
            return false;
         } else {
            ColorPaletteItem.ColorSwatch swatch = (ColorPaletteItem.ColorSwatch) other;
            if (this.topColor != swatch.topColor) {
               return false;
            } else if (this.bottomColor != swatch.bottomColor) {
               return false;
            } else {
               // Intrinsics.areEqual treats two null tags as equal and otherwise calls tag.equals.
               return Intrinsics.areEqual(this.tag, swatch.tag);
            }
         }
      }

      @Override
      public int hashCode() {
         // Combines the fields with multiplier 31. For example, topColor 1, bottomColor 2 and a
         // null tag give (1*31+2)*31+0 = 1023.
         int result = this.topColor;
         result = result * 31 + this.bottomColor;
         Object tag = this.tag;
         int tagHash;
         if (tag == null) {
            tagHash = 0;
         } else {
            tagHash = tag.hashCode();
         }

         return result * 31 + tagHash;
      }

      @Override
      public String toString() {
         int topColor = this.topColor;
         int bottomColor = this.bottomColor;
         Object tag = this.tag;
         return "ColorSwatch(topColor=" + topColor + ", bottomColor=" + bottomColor + ", tag=" + tag + ")";
      }
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }

   /**
    * Holds the displayed swatches and the current selection. It is an inner class, so each adapter
    * belongs to one ColorPaletteItem.
    */
   private final class SwatchAdapter extends RecyclerView.Adapter {
      private final List swatches;
      private ColorSwatch selectedSwatch;

      public SwatchAdapter() {
         this.swatches = new ArrayList();
      }

      /**
       * Linear search by equals. It returns -1 when nothing is selected or the selection is not in
       * the list. For example, swatches [A, B, C] with B selected give 1.
       */
      private int indexOfSelected() {
         if (this.selectedSwatch != null) {
            int index = 0;

            for (Iterator iterator = this.swatches.iterator(); iterator.hasNext(); ++index) {
               Object swatch = iterator.next();
               if (Intrinsics.areEqual((ColorPaletteItem.ColorSwatch) swatch, this.selectedSwatch)) {
                  return index;
               }
            }
         }

         return -1;
      }

      /**
       * Skips the -1 "not found" index, so notifyItemChanged only ever gets a real position.
       */
      private void refreshItem(int position) {
         if (position >= 0) {
            this.notifyItemChanged(position);
         }
      }

      private void onSwatchClicked(ColorPaletteItem.ColorSwatch colorSwatch, View view) {
         this.setSelectedSwatch(colorSwatch);
      }

      /**
       * Notifies only the range just appended. With 3 existing swatches and 4 added, getItemCount
       * is 7, so the range starts at 7 - 4 = 3 and covers 4 items.
       */
      public final void addSwatches(List colorSwatches) {
         this.swatches.addAll(colorSwatches);
         this.notifyItemRangeInserted(this.getItemCount() - colorSwatches.size(), colorSwatches.size());
      }

      public final ColorSwatch getSelectedSwatch() {
         return this.selectedSwatch;
      }

      /**
       * Builds a fresh drawable on every bind, outlined only when this swatch equals the current
       * selection. The click listener captures the swatch object, not the position.
       */
      public void bindSwatch(SwatchViewHolder viewHolder, int position) {
         ColorSwatch swatch = (ColorSwatch) this.swatches.get(position);
         ImageView swatchImage = viewHolder.getSwatchImage();
         SwatchDrawable drawable = new SwatchDrawable(swatch.getTopColor(), swatch.getBottomColor(),
               Intrinsics.areEqual(swatch, this.selectedSwatch));
         swatchImage.setImageDrawable(drawable);
         viewHolder.getSwatchImage().setOnClickListener((v) -> {
            onSwatchClicked(swatch, v);
         });
      }

      @Override
      public SwatchViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
         ImageView image = new ImageView(viewGroup.getContext());
         // Every cell is a fixed 48dp by 48dp square.
         image.setLayoutParams(new ViewGroup.LayoutParams(DimensionUtils.dpToPx(48), DimensionUtils.dpToPx(48)));
         ViewHolderHelper.apply(image);
         return new SwatchViewHolder(image);
      }

      /**
       * The old index has to be found before the field changes, or the previous cell could not be
       * located to clear its outline. Both cells are then rebound; reselecting the same swatch
       * just rebinds one cell twice.
       */
      public final void setSelectedSwatch(ColorSwatch swatch) {
         int previousIndex = this.indexOfSelected();
         this.selectedSwatch = swatch;
         this.refreshItem(previousIndex);
         this.refreshItem(this.indexOfSelected());
      }

      @Override
      public int getItemCount() {
         return this.swatches.size();
      }

      @Override
      public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
         this.bindSwatch((SwatchViewHolder) holder, position);
      }

      private final class SwatchViewHolder extends RecyclerView.ViewHolder {
         private final ImageView swatchImage;

         public SwatchViewHolder(ImageView colorSwatchImage) {
            super(colorSwatchImage);
            this.swatchImage = colorSwatchImage;
         }

         public final ImageView getSwatchImage() {
            return this.swatchImage;
         }
      }
   }

   /**
    * Draws a circle split horizontally, with the top half in one color and the bottom half in the
    * other, plus an optional small centre dot that marks the selection.
    */
   private static final class SwatchDrawable extends Drawable {
      private final int topColor;
      private final int bottomColor;
      private final boolean outlined;
      private final Paint paint;
      private int alpha = 255;

      public SwatchDrawable(int topColor, int bottomColor, boolean outlined) {
         this.topColor = topColor;
         this.bottomColor = bottomColor;
         this.outlined = outlined;
         this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      }

      private void applyColor(int color) {
         this.paint.setColor(color);
         this.paint.setAlpha(Color.alpha(color) * this.alpha / 255);
      }

      @Override
      public void draw(Canvas canvas) {
         Rect bounds = this.getBounds();
         float centerX = (float) bounds.centerX();
         float centerY = (float) bounds.centerY();
         // The radius is half the bounds' width, and the circle is centred in the bounds.
         float radius = (float) bounds.width() / 2.0F;
         // Top half in one color, bottom half in the other
         this.applyColor(this.topColor);
         RectF oval = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
         // Arc angles start at the positive x axis and run clockwise, so start 180 with sweep 180
         // fills the top half and start 0 with sweep 180 fills the bottom half; useCenter true
         // makes each arc a filled wedge.
         canvas.drawArc(oval, 180.0F, 180.0F, true, this.paint);
         this.applyColor(this.bottomColor);
         canvas.drawArc(oval, 0.0F, 180.0F, true, this.paint);
         if (this.outlined) {
            this.applyColor(-1);
            // Drawn last, at half the radius, so the marker sits over both halves.
            canvas.drawCircle(centerX, centerY, radius / 2.0F, this.paint);
         }

      }

      @Override
      public int getOpacity() {
         return PixelFormat.TRANSLUCENT;
      }

      @Override
      public void setAlpha(int alpha) {
         // A single Paint draws every shape, so alpha and the color filter affect all of them.
         // invalidateSelf asks the host to redraw.
         this.alpha = alpha;
         this.paint.setAlpha(alpha);
         this.invalidateSelf();
      }

      @Override
      public void setColorFilter(ColorFilter colorFilter) {
         this.paint.setColorFilter(colorFilter);
         this.invalidateSelf();
      }
   }
}
