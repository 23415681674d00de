/*
 * A modal picker for walking the folder tree from the root, either to choose a note or to choose a
 * folder. openFolder is the one place that sets currentFolder and rebuilds the row list;
 * refreshList and the back row both go through it. Rows are the folder's contents plus synthetic
 * ActionUnit rows for "go back" and "select this folder". The row click listener turns a tap into
 * navigation or into a call to OnUnitSelectedListener followed by dismissal. The header's action
 * button reports whichever folder is open at the moment it is tapped.
 */
package com.selrovia.writenow.userinterface.components;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrovia.writenow.R;
import com.selrovia.writenow.datamanagement.DataManager;
import com.selrovia.writenow.main.Folder;
import com.selrovia.writenow.main.Note;
import com.selrovia.writenow.main.SharedFunctions;
import com.selrovia.writenow.main.Unit;

import java.util.ArrayList;

public class UnitSelectorDialog extends Dialog {
    /**
     * In note mode the list shows notes and folders, and tapping a note reports it. In folder mode
     * the list shows folders only, and an extra select row reports the open folder.
     */
    public static final int MODE_SELECT_NOTE = 1;
    public static final int MODE_SELECT_FOLDER = 2;

    private int mode;
    /**
     * The folder whose contents are listed right now. It is read by the click handlers, by the
     * action button and by the back and select rows when they are drawn.
     */
    private Folder currentFolder;

    private RelativeLayout layout;
    private ImageView icon;
    private TextView title;
    private ListView list;
    private ImageView action;
    /**
     * This is replaced on every openFolder call. The click listener reads the field at click time,
     * so a position always maps into the list currently shown.
     */
    private SelectorAdapter adapter;

    /**
     * Kept so that openFolder can build a new adapter after construction.
     */
    private Context context;

    public UnitSelectorDialog(final Context context, int mode, final OnUnitSelectedListener onUnitSelectedListener){
        super(context);
        this.context = context;
        this.mode = mode;

        // Window features have to be requested before setContentView is called, which happens
        // further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //Initialize Resources
        layout = new RelativeLayout(context);

        icon = new ImageView(context);
        icon.setBackgroundColor(ThemeManager.HEADER_BACKGROUND_COLOR);
        icon.setPadding(15,15,15,15);
        // setIcon writes to the icon view, so it can only run after that view has been created
        // above.
        setIcon((mode == MODE_SELECT_NOTE ? R.drawable.more_options_white : R.drawable.folder_white));
        icon.setId(R.id.unit_selector_dialog_icon);

        title = new TextView(context);
        SharedFunctions.buildTextView(title,25);
        title.setBackgroundColor(ThemeManager.HEADER_BACKGROUND_COLOR);
        title.setTextColor(ThemeManager.HEADER_TEXT_COLOR);
        title.setPadding(0,15,15,15);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setText(mode == MODE_SELECT_NOTE ? "Select Note" : "Select Folder");
        title.setId(R.id.unit_selector_dialog_title);

        list = new ListView(context);
        list.setBackgroundColor(ThemeManager.BODY_BACKGROUND_COLOR);
        list.setCacheColorHint(ThemeManager.BODY_BACKGROUND_COLOR);
        list.setSelector(ThemeManager.UNIFORM_BUTTON_RESOURCE);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The whole handler is guarded by the listener, so with a null listener taps do
                // nothing at all, including opening folders and going back.
                if(onUnitSelectedListener != null) {
                    Unit unit = adapter.getItem(position);

                    if(unit instanceof ActionUnit){
                        // A back row is only added below the root, so this goes up one level and
                        // rebuilds the list.
                        if(((ActionUnit) unit).getType() == ActionUnit.ACTION_BACK){
                            openFolder(currentFolder.getParentFolder());
                        } else {
                            // Any action row that is not a back row is the select row, which
                            // exists only in folder mode. It reports the open folder and closes
                            // the dialog.
                            onUnitSelectedListener.onUnitSelected(currentFolder);
                            dismiss();
                        }
                    }

                    // An ActionUnit is neither a Folder nor a Note, so nothing below runs for
                    // action rows. Folders open in both modes, and notes are reported only in note
                    // mode.
                    if(unit instanceof Folder) {
                        openFolder((Folder) unit);
                    } else if(unit instanceof Note && mode == MODE_SELECT_NOTE){
                        onUnitSelectedListener.onUnitSelected(unit);
                        dismiss();
                    }
                }
            }
        });
        list.setId(R.id.unit_selector_dialog_list);

        //Start at the root folder (id 1)
        openFolder(DataManager.getFolder(DataManager.ROOT_FOLDER));

        action = new ImageView(context);
        action.setBackgroundColor(ThemeManager.HEADER_BACKGROUND_COLOR);
        action.setPadding(15, 15, 15, 15);
        action.setId(R.id.unit_selector_dialog_action);

        //Layout Params
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams actionParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Aligning to both the title's top and bottom gives the icon the same height as the title.
        iconParams.addRule(RelativeLayout.ALIGN_TOP, R.id.unit_selector_dialog_title);
        iconParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.unit_selector_dialog_title);

        titleParams.addRule(RelativeLayout.RIGHT_OF, R.id.unit_selector_dialog_icon);
        // The title takes the width left between the icon and the action button.
        titleParams.addRule(RelativeLayout.LEFT_OF, R.id.unit_selector_dialog_action);

        actionParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        actionParams.addRule(RelativeLayout.ALIGN_TOP, R.id.unit_selector_dialog_title);
        actionParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.unit_selector_dialog_title);

        listParams.addRule(RelativeLayout.BELOW, R.id.unit_selector_dialog_title);

        //Add to layout
        layout.addView(icon, iconParams);
        layout.addView(action, actionParams);
        layout.addView(title, titleParams);
        layout.addView(list, listParams);

        setContentView(layout);

        setOnKeyListener(new OnKeyListener(){
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true swallows only the search key. Back and every other key keep their
                // default handling, such as cancelling the dialog.
                return (keyCode == KeyEvent.KEYCODE_SEARCH);
            }
        });
    }

    /*Dialog Options*/
    public void setIcon(int resource){
        // The constructor already sets a mode-based icon, and this replaces it.
        icon.setImageResource(resource);
    }

    public void setTitle(String title){
        // This replaces the mode-based default text ("Select Note" or "Select Folder").
        this.title.setText(title);
    }

    public void setActionIcon(int resource){
        // The action view has no image until this is called.
        action.setImageResource(resource);
    }

    public void setOnActionClickListener(final OnActionClickListener onActionClickListener){
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener gets the folder open at tap time, not the one open when the
                // listener was registered.
                onActionClickListener.onActionClick(currentFolder);
            }
        });
    }

    /*List Operations*/
    public void refreshList(){
        // Re-reads the open folder's contents, for example after a note has been added elsewhere.
        openFolder(currentFolder);
    }

    /*Navigation*/
    public Folder getCurrentFolder(){
        // This returns the folder that openFolder set most recently.
        return currentFolder;
    }

    /**
     * The folder must be non-null, since its id and contents are read straight away. Contents are
     * copied into a new ArrayList, so inserting action rows leaves the folder's own collection
     * untouched.
     */
    public void openFolder(Folder new_folder){
        currentFolder = new_folder;

        //Add action units
        ArrayList<Unit> units = new ArrayList<Unit>(mode == MODE_SELECT_NOTE ? currentFolder.getContents() : currentFolder.getContentsFoldersOnly());

        // Each row is inserted at index 0, so the later insert lands on top. For example, in
        // folder mode inside a subfolder the order is [select, back, folders...], while in note
        // mode at the root there are no action rows.
        if(currentFolder.getId() != DataManager.ROOT_FOLDER){
            units.add(0, new ActionUnit(ActionUnit.ACTION_BACK));
        }
        if(mode == MODE_SELECT_FOLDER){
            units.add(0, new ActionUnit(ActionUnit.ACTION_SELECT));
        }

        // A new adapter per folder, with no diffing. Callers should not rely on scroll position
        // surviving navigation.
        adapter = new SelectorAdapter(context, R.layout.note_selector_row, units);
        list.setAdapter(adapter);
    }

    /* Interfaces */
    public interface OnUnitSelectedListener {
        /**
         * In note mode this receives the chosen Note. In folder mode it receives the open Folder
         * from the select row.
         */
        public void onUnitSelected(Unit unit);
    }

    public interface OnActionClickListener{
        /**
         * This receives the folder open when the header action button is tapped.
         */
        public void onActionClick(Folder folder);
    }

    /* Helper Classes */
    static class ViewHolder{
        /**
         * Caches one row's child views so that recycled rows skip the findViewById lookups.
         */
        public ImageView icon;
        public TextView title, preview;
    }

    class SelectorAdapter extends ArrayAdapter<Unit>{
        private Context context;

        public SelectorAdapter(Context context, int resource, ArrayList<Unit> units){
            super(context, resource, units);

            this.context = context;
        }

        /**
         * Reuses convertView when the list offers one and only inflates a new row otherwise. Each
         * branch then fills all three views, so a recycled row never keeps stale content.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            ViewHolder viewHolder;

            if(row == null){
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                row = inflater.inflate(R.layout.note_selector_row, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.icon = (ImageView) row.findViewById(R.id.selector_row_icon);
                viewHolder.title = (TextView) row.findViewById(R.id.selector_row_top_text);
                viewHolder.preview = (TextView) row.findViewById(R.id.selector_row_bottom_text);

                SharedFunctions.buildTextView(viewHolder.title, 22);
                SharedFunctions.buildTextView(viewHolder.preview, 18);

                // The holder is stored in the row's tag, which is where the else branch retrieves
                // it.
                row.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) row.getTag();
            }

            Unit unit = getItem(position);
            if(unit != null){
                if(unit instanceof Note){
                    Note note = (Note) unit;

                    // A password-protected note shows a lock icon and "(locked)" instead of its
                    // type icon and preview text.
                    viewHolder.icon.setImageResource(note.isPasswordProtected() ? R.drawable.lock : Note.getNoteTypeIconResource(note.getType(),false));
                    viewHolder.title.setText(note.getTitle());
                    viewHolder.preview.setText(note.isPasswordProtected() ? "(locked)" : note.getPreview());
                } else if (unit instanceof Folder){
                    Folder folder = (Folder) unit;

                    viewHolder.icon.setImageResource(R.drawable.folder);
                    viewHolder.title.setText(folder.getName());
                    viewHolder.preview.setText(folder.getPreview());
                } else if (unit instanceof ActionUnit){
                    if(((ActionUnit) unit).getType() == ActionUnit.ACTION_BACK) {
                        viewHolder.icon.setImageResource(R.drawable.open_recent);
                        viewHolder.title.setText("Go back");
                        // Names the parent folder the back row leads to. If the parent is the
                        // root, it uses the root directory name instead.
                        viewHolder.preview.setText("Return to " + (currentFolder.getParentFolder().getId() == DataManager.ROOT_FOLDER ? DataManager.getRootDirectoryName() : currentFolder.getParentFolder().getName()));
                    } else {
                        viewHolder.icon.setImageResource(R.drawable.check);
                        viewHolder.title.setText("Select this folder");
                        // The root shows the root directory name, and any other folder shows its
                        // own name.
                        viewHolder.preview.setText(currentFolder.getId() == DataManager.ROOT_FOLDER ? DataManager.getRootDirectoryName() : currentFolder.getName());
                    }
                }
            }

            return row;
        }
    }

    /**
     * A Unit used only to mark synthetic list rows. Its Unit methods return 0, null or false and
     * its setters do nothing, so only the back or select type carries meaning.
     */
    class ActionUnit implements Unit{
        public static final int ACTION_BACK = 1, ACTION_SELECT = 2;

        private int type;

        public ActionUnit(int type){
            this.type = type;
        }

        public int getType(){
            return type;
        }

        public int getFlag(){
            return 0;
        }

        public void setFlag(int flag){
            //Nothing to do
        }

        public int getId(){
            return 0;
        }

        public String getName(){
            return null;
        }

        public String getPreview(){
            return null;
        }

        public String getExportName(){
            return null;
        }

        public void setExportName(String exportName){
            //Nothing to do
        }

        public Folder getParentFolder(){
            return null;
        }

        public void setParentFolder(Folder newFolder){
            //Nothing to do
        }

        public boolean isSelected(){
            return false;
        }

        public void setSelected(boolean selected){
            //Nothing to do
        }
    }
}
