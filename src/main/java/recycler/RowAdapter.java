/*
 * Shows the rows of every settings group in one list, group after group in the order they were
 * added. A section row shows its title and icon; any other row shows its title, subtitle and
 * widget (a switch, a value text or an arrow), dims when disabled and hands clicks to its handler.
 */
package recycler;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selrovia.writenow.R;

import rowbuilder.RowAction;
import rowbuilder.RowSubtitles;
import rowbuilder.RowWidget;
import rowbuilder.ToggleState;
import rows.RowGroup;
import rows.SectionRow;
import rows.SettingsRow;
import rows.ValueRow;

import java.util.ArrayList;
import java.util.List;

public class RowAdapter extends RecyclerView.Adapter<RowAdapter.RowHolder> {
    private static final int TYPE_SECTION = 0;
    private static final int TYPE_ROW = 1;

    private final LayoutInflater inflater;
    private final List<RowGroup> groups = new ArrayList<>();
    private final List<SettingsRow> rows = new ArrayList<>();
    private final List<RowGroup> rowGroups = new ArrayList<>();

    public RowAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void addGroup(RowGroup group) {
        groups.add(group);
        notifyDataChanged();
    }

    public void updateGroup(RowGroup group) {
        notifyDataChanged();
    }

    public void notifyDataChanged() {
        rows.clear();
        rowGroups.clear();
        for (RowGroup group : groups) {
            for (SettingsRow row : group.getRows()) {
                rows.add(row);
                rowGroups.add(group);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * The position of the group's first row, or NO_POSITION when no group has this id.
     */
    public int indexOfGroup(String groupId) {
        for (int i = 0; i < rowGroups.size(); i++) {
            if (rowGroups.get(i).getGroupId().equals(groupId)) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position) instanceof SectionRow ? TYPE_SECTION : TYPE_ROW;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_SECTION ? R.layout.settings_section_row : R.layout.settings_row;
        return new RowHolder(inflater.inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        SettingsRow row = rows.get(position);
        if (row instanceof SectionRow) {
            holder.title.setText(row.getTitle());
            holder.title.setCompoundDrawablesWithIntrinsicBounds(((SectionRow) row).getIcon(), 0, 0, 0);
            return;
        }
        RowWidget widget = row.getWidget();
        String value = row instanceof ValueRow ? ((ValueRow) row).getValue() : null;
        if (widget instanceof RowSubtitles) {
            value = ((RowSubtitles) widget).getText();
        } else if (widget instanceof RowAction && ((RowAction) widget).hasArrow()) {
            value = "\u203A";
        }
        setText(holder.title, row.getTitle());
        setText(holder.subtitle, row.getSubtitle());
        setText(holder.value, value);
        holder.toggle.setVisibility(widget instanceof ToggleState ? View.VISIBLE : View.GONE);
        if (widget instanceof ToggleState) {
            holder.toggle.setChecked(((ToggleState) widget).isOn());
            holder.toggle.setEnabled(((ToggleState) widget).isEnabled());
        }
        holder.itemView.setEnabled(row.isEnabled());
        holder.itemView.setActivated(row.isChecked());
        holder.itemView.setAlpha(row.isEnabled() ? 1f : 0.5f);
        View.OnClickListener onClick = row.getOnClick();
        holder.itemView.setOnClickListener(onClick == null ? null : v -> {
            if (row.isEnabled()) {
                onClick.onClick(v);
            }
        });
    }

    private static void setText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;
        final TextView value;
        final Switch toggle;

        RowHolder(View view) {
            super(view);
            title = view.findViewById(R.id.s11_row_title);
            subtitle = view.findViewById(R.id.s11_row_subtitle);
            value = view.findViewById(R.id.s11_row_value);
            toggle = view.findViewById(R.id.s11_row_toggle);
        }
    }
}
