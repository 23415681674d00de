/*
 * Shows a list of legacy notes in a RecyclerView. Each row has a type icon, the title and a status
 * icon whose meaning depends on the render mode fixed at construction. Callers fill the list with
 * addNotes and may register a listener. Rows are clickable only if the listener was set before
 * their view holders were created, and a click reports the note bound to that row.
 */
package com.selrovia.writenow.legacy.migration;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.color.UiColor;
import com.selrovia.writenow.ui.icon.Icon;
import com.selrovia.writenow.ui.text.UiTextView;
import com.google.common.base.Preconditions;

import app.graphics.ColorIconUtils;
import model.LogEntry;

import java.util.ArrayList;
import java.util.List;

class LegacyMigratorNotesListAdapter extends RecyclerView.Adapter {

    public interface OnNoteSelectedListener {
        void onNoteSelected(LogEntry note);
    }

    enum RenderMode {
        DEFAULT,
        ENCRYPTION_STATE,
        MIGRATION_FAILURES
    }

    private final Context context;
    private final RenderMode renderMode;
    /**
     * Read only when a view holder is built, so changing it later has no effect on rows already
     * created.
     */
    private OnNoteSelectedListener listener;
    /**
     * Raw list that bindNote casts to LogEntry, so any other element type added through addNotes
     * fails at bind time.
     */
    private final List notes = new ArrayList();

    public LegacyMigratorNotesListAdapter(Context context, RenderMode renderMode) {
        this.context = context;
        this.renderMode = Preconditions.checkNotNull(renderMode);
    }

    /**
     * Runs on every bind and sets the status icon in every branch, including to null, so a
     * recycled holder never keeps the previous row's icon.
     */
    public void bindNote(NoteViewHolder holder, int position) {
        LogEntry note = (LogEntry) notes.get(position);
        holder.note = note;
        holder.iconView.setImageDrawable(ColorIconUtils.load(context.getResources(), iconForNote(note)));
        holder.titleView.setText(note.getTitle());

        switch (renderMode) {
            case ENCRYPTION_STATE:
                // An encrypted note with an empty password gets the plain lock icon, and one with
                // a non-empty password gets a green valid icon.
                if (note.isEncrypted()) {
                    holder.lockView.setImageDrawable(
                            TextUtils.isEmpty(note.getPassword())
                                    ? ColorIconUtils.load(context.getResources(), Icon.explorerListItem(Icon.LOCK))
                                    : ColorIconUtils.tint(context.getResources(), Icon.inputField(Icon.VALID), UiColor.GREEN)
                    );
                } else {
                    holder.lockView.setImageDrawable(null);
                }
                break;
            case MIGRATION_FAILURES:
                holder.lockView.setImageDrawable(ColorIconUtils.tint(context.getResources(), Icon.inputField(Icon.WARNING), UiColor.RED));
                break;
            default:
                holder.lockView.setImageDrawable(null);
                break;
        }
    }

    /**
     * Types 1, 2 and 3 map to the note, checklist and mic icons, the same codes loadNoteContent
     * switches on. Any other type yields 0.
     */
    private int iconForNote(LogEntry note) {
        switch (note.getType()) {
            case 1:
                return Icon.explorerListItem(Icon.NOTE);
            case 2:
                return Icon.explorerListItem(Icon.CHECKLIST);
            case 3:
                return Icon.explorerListItem(Icon.MIC);
            default:
                return 0;
        }
    }

    /**
     * Appends without notifying the adapter, so rows already on screen update only after a
     * separate notify call.
     */
    public void addNotes(List l) {
        notes.addAll(l);
    }

    public void setListener(OnNoteSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return notes.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindNote((NoteViewHolder) viewHolder, i);
    }

    @Override
    public NoteViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(2131492946, viewGroup, false);
        return new NoteViewHolder(view);
    }

    class NoteViewHolder extends RecyclerView.ViewHolder {
        private final CardView cardView;
        private final ImageView iconView;
        private final UiTextView titleView;
        private final ImageView lockView;

        private LogEntry note;

        private NoteViewHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.cardView);
            iconView = itemView.findViewById(R.id.image_icon);
            titleView = itemView.findViewById(R.id.text_label);
            lockView = itemView.findViewById(R.id.image_lock);

            // The listener is checked once per holder. With none set, the card is disabled and
            // gets no click handler.
            if (listener != null) {
                cardView.setEnabled(true);
                cardView.setOnClickListener(this::onItemClick);
            } else {
                cardView.setEnabled(false);
            }
        }

        /**
         * Reports the note last stored by bindNote, so a rebound holder reports its current note.
         */
        private void onItemClick(View view) {
            listener.onNoteSelected(note);
        }
    }
}
