/*
 * The home list's adapter and the list controller that the home modes read and replace: it holds
 * the rows (EntityItem for a folder, CheckableItem for a note with its trashed flag, IntRangeItem
 * for a section header with its title and icon), binds each to a title and an icon, and hands row
 * clicks and long clicks to its Listener. An empty list is reported through onEmptyChanged, so
 * the host can show its empty-state modal. While selection is on, a row shows its selected flag.
 */
package notes;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.color.UiColor;
import com.selrovia.writenow.ui.icon.Icon;

import java.util.ArrayList;
import java.util.List;

import app.model.Typed;
import app.ui.item.CheckableItem;
import app.ui.item.EntityItem;
import app.ui.item.IntRangeItem;
import app.ui.item.SelectableItem;

public class NoteAdapter extends RecyclerView.Adapter<NoteAdapter.RowHolder> {

    public interface Listener {
        void onNoteClicked(CheckableItem note);
        void onFolderClicked(EntityItem folder);
        /** Called with true when the list becomes empty and false when it has rows again. */
        void onEmptyChanged(boolean empty);
        boolean onFolderLongClicked(EntityItem folder);
        boolean onNoteLongClicked(CheckableItem note);
    }

    private final List<SelectableItem> items = new ArrayList<>();
    private Listener listener;
    private boolean selecting;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setItems(List items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
        if (listener != null)
            listener.onEmptyChanged(this.items.isEmpty());
    }

    public List getItems() {
        return items;
    }

    /** The row showing the given folder (by id) or note (by name), or null. */
    public SelectableItem rowFor(Typed item) {
        for (SelectableItem row : items) {
            if (row instanceof EntityItem && item instanceof app.model.Note
                    && ((EntityItem) row).getEntity().getId() == ((app.model.Note) item).getId())
                return row;
            if (row instanceof CheckableItem && item instanceof app.model.Attachment
                    && ((CheckableItem) row).getItem().getNoteId().equals(((app.model.Attachment) item).getNoteId()))
                return row;
        }
        return null;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void startSelection() {
        selecting = true;
        notifyDataSetChanged();
    }

    public void endSelection() {
        selecting = false;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.home_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        SelectableItem item = items.get(position);
        String title;
        int icon;
        if (item instanceof EntityItem) {
            title = ((EntityItem) item).getName();
            icon = Icon.listSection(Icon.FOLDER_OUTLINE);
        } else if (item instanceof CheckableItem) {
            title = ((CheckableItem) item).getItem().getTitle();
            icon = Icon.listSection(Icon.NOTE_OUTLINE);
        } else if (item instanceof IntRangeItem) {
            title = holder.itemView.getContext().getString(((IntRangeItem) item).getStart());
            icon = ((IntRangeItem) item).getEnd();
        } else {
            title = "";
            icon = 0;
        }
        holder.title.setText(title);
        holder.icon.setImageResource(icon);
        holder.itemView.setBackgroundColor(selecting && item.isSelected() ? UiColor.WASH_ESCAPE.value() : 0);
        holder.itemView.setOnClickListener((view) -> onClick(item));
        holder.itemView.setOnLongClickListener((view) -> onLongClick(item));
    }

    private void onClick(SelectableItem item) {
        if (listener == null)
            return;
        if (item instanceof EntityItem)
            listener.onFolderClicked((EntityItem) item);
        else if (item instanceof CheckableItem)
            listener.onNoteClicked((CheckableItem) item);
    }

    private boolean onLongClick(SelectableItem item) {
        if (listener == null)
            return false;
        if (item instanceof EntityItem)
            return listener.onFolderLongClicked((EntityItem) item);
        if (item instanceof CheckableItem)
            return listener.onNoteLongClicked((CheckableItem) item);
        return false;
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;

        RowHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.home_row_icon);
            title = view.findViewById(R.id.home_row_title);
        }
    }
}
