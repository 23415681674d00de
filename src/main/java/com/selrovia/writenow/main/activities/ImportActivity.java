/*
 * Lets the user browse external storage from a fixed starting folder, tick files and folders, and
 * copy them into the app's root folder on a background thread. FileBrowser holds the current path
 * and supplies the folder and file listings. refreshBrowser turns those listings into
 * ImportBrowserItem rows, and the row checkboxes keep selectedFiles and the Import button count in
 * step. Every move to another folder goes through openDirectory or openParentDirectory. These
 * first check storage and pending selections, then clear the selections, and push or pop a scroll
 * position so that going back restores the earlier view. importSelectedFiles reports progress from
 * its worker thread to the UI thread through a Handler.
 */
package com.selrovia.writenow.main.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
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
import com.selrovia.writenow.datamanagement.ExternalStorageManager;
import com.selrovia.writenow.datamanagement.FileBrowser;
import com.selrovia.writenow.datamanagement.Importer;
import com.selrovia.writenow.datamanagement.Key;
import com.selrovia.writenow.datamanagement.Private;
import com.selrovia.writenow.main.SharedFunctions;
import com.selrovia.writenow.userinterface.components.HeaderBar;
import com.selrovia.writenow.userinterface.components.NoteButtonBar;
import com.selrovia.writenow.userinterface.components.NoteCheckbox;
import com.selrovia.writenow.userinterface.components.NoteDialog;
import com.selrovia.writenow.userinterface.components.NoteProgressDialog;
import com.selrovia.writenow.userinterface.components.ThemeManager;
import com.selrovia.writenow.userinterface.components.TitleHeader;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Stack;

public class ImportActivity extends Activity {

    /**
     * Caches a row's child views in the row's tag, so a recycled row skips findViewById on each
     * bind.
     */
    static class ViewHolder {
        ImageView icon;
        TextView topText;
        TextView bottomText;
        TextView info;
        NoteCheckbox checkbox;
    }

    /**
     * One list row: either a file or folder with its tick state, or the control row, which has no
     * file. selected mirrors whether the file is in selectedFiles, so a recycled row can redraw
     * the right tick.
     */
    static class ImportBrowserItem {
        File file = null;
        // true for the "Go Back" row that leads to the parent directory
        boolean controlItem = false;
        boolean selected = false;
    }

    /**
     * Binds ImportBrowserItem rows to the item_list_row layout, creating views once per row and
     * reusing them through ViewHolder.
     */
    class ImportBrowserAdatper extends ArrayAdapter<ImportBrowserItem> {
        private Context context;

        public ImportBrowserAdatper(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder;

            // Only a new row is inflated and styled. The top text is centred and the info and
            // bottom texts are hidden once, and a recycled row keeps those settings.
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.item_list_row, parent, false);
                holder = new ViewHolder();
                holder.checkbox = (NoteCheckbox) row.findViewById(R.id.item_list_row_checkbox);
                holder.icon = (ImageView) row.findViewById(R.id.item_list_row_icon);
                holder.info = (TextView) row.findViewById(R.id.item_list_row_info);
                holder.topText = (TextView) row.findViewById(R.id.item_list_row_top_text);
                holder.bottomText = (TextView) row.findViewById(R.id.item_list_row_bottom_text);
                ((RelativeLayout.LayoutParams) holder.topText.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, 1);

                holder.info.setVisibility(View.GONE);
                holder.bottomText.setVisibility(View.GONE);

                SharedFunctions.buildTextView(holder.topText, 22);
                SharedFunctions.buildTextView(holder.bottomText, 18);
                SharedFunctions.buildTextView(holder.info, 16);

                row.setTag(holder);
            }
            else
                holder = (ViewHolder) row.getTag();

            final ImportBrowserItem thisItem = getItem(position);

            // Control rows have no file, so thisItem.file must not be read for them.
            if (!thisItem.controlItem) {
                final File thisFile = thisItem.file;

                if (thisFile.isDirectory()) {
                    holder.icon.setImageResource(R.drawable.folder);
                }
                else {
                    // Files get their icon from the type Importer reports, and the text and sound
                    // types each have their own drawable.
                    switch (Importer.determineFileType(thisFile)) {
                        case Importer.FILE_TYPE_TEXT:
                            holder.icon.setImageResource(R.drawable.text_note);
                            break;
                        case Importer.FILE_TYPE_SOUND:
                            holder.icon.setImageResource(R.drawable.voice_note);
                            break;
                        default:
                            break;
                    }
                }

                // The checkbox is made visible again because a recycled row may have come from the
                // control row, which hides it.
                holder.checkbox.setVisibility(View.VISIBLE);
                holder.checkbox.setChecked(thisItem.selected);
                // A new listener is set on every bind, so a recycled checkbox updates the item now
                // shown rather than the one it was built for. Ticking adds the file to
                // selectedFiles and unticking removes it, then the label is updated; ticking two
                // files shows Import (2).
                holder.checkbox.setOnCheckedListener(new NoteCheckbox.OnCheckedListener() {
                    @Override
                    public void onChecked(boolean checked) {
                        thisItem.selected = checked;

                        if (checked)
                            selectedFiles.add(thisFile);
                        else
                            selectedFiles.remove(thisFile);

                        refreshSelectedItemsCount();
                    }
                });

                holder.topText.setText(thisFile.getName());
            }
            else {
                // The control row hides its checkbox, so it can never be selected and only moves
                // up when clicked.
                holder.checkbox.setVisibility(View.GONE);
                holder.icon.setImageResource(R.drawable.open_recent);
                holder.topText.setText("Go Back");
            }

            return row;
        }
    }

    /**
     * This is both the starting folder and the top of navigation. refreshBrowser leaves out the Go
     * Back row here, and the Back key finishes the activity here.
     */
    private static final String INITIAL_DIRECTORY = ExternalStorageManager.SD_DIRECTORY;

    /**
     * Holds the files ticked in the current folder only. It is cleared whenever another folder
     * opens, and the import thread reads it.
     */
    private ArrayList<File> selectedFiles;
    /**
     * Holds one entry per folder entered: the first visible position and its pixel offset from the
     * top, taken in the folder that was left. The entry is popped on returning to that folder.
     */
    private Stack<Pair<Integer, Integer>> listViewScrollPositions;

    private ImportBrowserAdatper adapter;
    private ListView browser;
    private TitleHeader title;
    private HeaderBar header;
    private NoteButtonBar buttonBar;

    private FileBrowser fileBrowser;

    /**
     * Values of Message.what that the import thread sends to the Handler.
     */
    private static final int IN_PROGRESS = 1;
    private static final int FINISHED = 2;

    @Override
    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ThemeManager.setTheme(ThemeManager.DEFAULT_THEME);
        setContentView(R.layout.import_activity);

        selectedFiles = new ArrayList<File>();
        listViewScrollPositions = new Stack<Pair<Integer, Integer>>();

        title = (TitleHeader) findViewById(R.id.import_title);
        title.lock();
        title.setText("Import from SD Card");

        header = (HeaderBar) findViewById(R.id.import_header_bar);

        buttonBar = (NoteButtonBar) findViewById(R.id.import_button_bar);
        buttonBar.enableTopDivider();
        // The label starts at zero and refreshSelectedItemsCount rewrites it with the size of
        // selectedFiles.
        buttonBar.setPositiveButton("Import (0)", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedFiles.isEmpty())
                    showNoItemsSelected();
                else {
                    showImportPrompt();
                }
            }
        });

        buttonBar.setNegativeButton("Cancel", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        browser = (ListView) findViewById(R.id.import_list_browser);
        browser.setBackgroundColor(ThemeManager.BODY_BACKGROUND_COLOR);
        browser.setCacheColorHint(ThemeManager.BODY_BACKGROUND_COLOR);
        browser.setSelector(ThemeManager.UNIFORM_BUTTON_RESOURCE);
        browser.setDivider(ThemeManager.DIVIDER_DRAWABLE);
        browser.setDividerHeight(1);
        browser.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // The position counts the Go Back row when it is present, so the item is looked up
                // in the adapter rather than in a file list.
                ImportBrowserItem importBrowserItem = ImportActivity.this.adapter.getItem(position);

                if (!importBrowserItem.controlItem) {
                    File file = importBrowserItem.file;

                    // A subfolder's path joins the current path and the folder name with a slash;
                    // a file is handed to another app to view.
                    if (file.isDirectory())
                        openDirectory(fileBrowser.getCurrentPath() + "/" + file.getName(), false);
                    else
                        openFile(file);
                }
                else
                    openParentDirectory(false);
            }
        });

        adapter = new ImportBrowserAdatper(this, R.layout.item_list_row);
        browser.setAdapter(adapter);

        // Without storage, fileBrowser stays null, so the navigation methods and the Back key do
        // nothing until the retry dialog creates it.
        if (ExternalStorageManager.isSDCardAvailable()) {
            fileBrowser = new FileBrowser();
            openDirectory(INITIAL_DIRECTORY, true);

            // The tip shows while the stored flag is 1, and the tip dialog stores 0 when its
            // checkbox is ticked.
            if (Private.getInt(Key.IMPORT_TIP_MESSAGE) == 1)
                showImportTip();
        }
        else
            showExternalStorageUnavailable(INITIAL_DIRECTORY);
    }

    /**
     * Shows a progress dialog, then runs Importer.importFiles over selectedFiles into
     * DataManager.ROOT_FOLDER on a new thread.
     */
    private void importSelectedFiles() {
        final NoteProgressDialog pd = new NoteProgressDialog(this, "Importing...", "");
        // Created on the UI thread, so handleMessage runs there and may update the dialog and the
        // button bar. For progress, arg1 is the count so far, arg2 the total and obj the file
        // name: 3, 5 and notes.txt show "Importing 3/5" with notes.txt on the next line. For the
        // finish message, arg1 is 1 on success and 0 on failure.
        final Handler h = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case IN_PROGRESS:
                        pd.setMessage("Importing " + msg.arg1 + "/" + msg.arg2 + "\n" + (String) msg.obj);
                        break;
                    case FINISHED:
                        // Selections are only cleared once the import has succeeded, because the
                        // worker thread reads selectedFiles until then; after a failure they stay
                        // so the user can retry.
                        if (msg.arg1 == 1) {
                            selectedFiles.clear();
                            refreshSelectedItemsCount();
                        }
                        pd.dismiss();

                        showImportFinished(msg.arg1 == 1);
                        break;
                }
            }
        };

        // The importer callbacks run on this worker thread, so they only pack values into Messages
        // and post them to h.
        Thread importThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Importer importer = new Importer();
                importer.importFiles(selectedFiles, DataManager.ROOT_FOLDER, new Importer.ImportProgressHandler() {
                    @Override
                    public void onProgressChanged(String fileName, int progress, int outOf) {
                        Message message = Message.obtain();
                        message.what = IN_PROGRESS;
                        message.obj = fileName;
                        message.arg1 = progress;
                        message.arg2 = outOf;
                        h.sendMessage(message);
                    }

                    @Override
                    public void onImportFinished(boolean importSuccessful) {
                        Message message = Message.obtain();
                        message.what = FINISHED;
                        message.arg1 = importSuccessful ? 1 : 0;
                        h.sendMessage(message);
                    }
                });

            }
        });

        pd.show();
        importThread.start();
    }

    private void showImportTip() {
        NoteDialog dialog = new NoteDialog(this, "Import from SD Card", "This tool allows you to import text and sound files from you " +
                "SD card into Write Now. Previously exported notes can be located in the folder \"write_now/exports\".", false, true);
        dialog.setCheckboxText("Don't show again");
        dialog.setIcon(R.drawable.info_white);
        dialog.setPositiveButton("OK", new NoteDialog.OnClickListener() {
            @Override
            public void onClick(View v, String inputText, boolean checked, boolean inputChanged) {
                // Ticking "Don't show again" stores 0, so onCreate skips the tip from then on;
                // leaving it unticked stores 1.
                Private.set(Key.IMPORT_TIP_MESSAGE, (checked ? 0 : 1));
            }
        });
        dialog.show();
    }

    private void showImportPrompt() {
        NoteDialog dialog = new NoteDialog(this, "Import Items", "Are you sure you would " +
                "like to import the selected items?", false, false);
        dialog.setIcon(R.drawable.import_white);
        dialog.setPositiveButton("Yes", new NoteDialog.OnClickListener() {
            @Override
            public void onClick(View v, String inputText, boolean checked, boolean inputChanged) {
                importSelectedFiles();
            }
        });
        dialog.setNegativeButton("No", null);
        dialog.show();
    }

    private void showImportFinished(final boolean success) {
        String title = success ? "Success" : "Import Failed";
        String message = success ? "The selected files have been successfully imported." :
                "An error occurred while importing, some files may or may not have been " +
                        "imported. Please try one item at a time or try again.";

        NoteDialog dialog = new NoteDialog(this, title, message, false, false);
        dialog.setIcon(success ? R.drawable.check_white : R.drawable.error_white);
        dialog.setPositiveButton("OK", new NoteDialog.OnClickListener() {
            @Override
            public void onClick(View v, String inputText, boolean checked, boolean inputChanged) {
                // Only a successful import closes the activity when OK is pressed; after a failure
                // the browser stays open.
                if (success)
                    finish();
            }
        });
        dialog.show();
    }

    /**
     * previousPath is the folder to open once storage returns. Try Again shows this dialog again
     * while storage is still missing. Otherwise it creates fileBrowser if onCreate could not, then
     * opens that folder.
     */
    private void showExternalStorageUnavailable(final String previousPath) {
        NoteDialog dialog = new NoteDialog(this, "SD Card Unavailable", "The SD card is unavailable, please make sure it is inserted and mounted on the phone.", false, false);
        dialog.setIcon(R.drawable.error_white);
        dialog.setPositiveButton("Try Again", new NoteDialog.OnClickListener() {
            @Override
            public void onClick(View v, String inputText, boolean checked, boolean inputChanged) {
                if (!ExternalStorageManager.isSDCardAvailable())
                    showExternalStorageUnavailable(previousPath);
                else {
                    if (fileBrowser == null)
                        fileBrowser = new FileBrowser();

                    openDirectory(previousPath, false);
                }
            }
        });
        dialog.setNegativeButton("Close", new NoteDialog.OnClickListener() {
            @Override
            public void onClick(View v, String inputText, boolean checked, boolean inputChanged) {
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Continue repeats the move with ignoreSelectedItems set to true, so the check that led here
     * is skipped. goingUp picks openParentDirectory, so a saved scroll position is popped rather
     * than a new one pushed.
     */
    private void showSelectedItemsWarning(final String targetDirectory, final boolean goingUp) {
        NoteDialog dialog = new NoteDialog(this, "Selected Items", "You have selected items. Leaving this folder will " +
                "clear your selections.", false, false);
        dialog.setIcon(R.drawable.error_white);
        dialog.setPositiveButton("Continue", new NoteDialog.OnClickListener() {
            @Override
            public void onClick(View v, String inputText, boolean checked, boolean inputChanged) {
                if (goingUp)
                    openParentDirectory(true);
                else
                    openDirectory(targetDirectory, true);
            }
        });
        dialog.setNegativeButton("Cancel", null);
        dialog.show();
    }

    private void showViewIntentUnavailable() {
        NoteDialog dialog = new NoteDialog(this, "App Not Found", "Your device does not have an " +
                "app to open this file.", false, false);
        dialog.setIcon(R.drawable.error_white);
        dialog.setPositiveButton("OK", null);
        dialog.show();
    }

    private void showNoItemsSelected() {
        NoteDialog dialog = new NoteDialog(this, "No Items Selected", "Please select files " +
                "and/or folders you would like to import.", false, false);
        dialog.setIcon(R.drawable.error_white);
        dialog.setPositiveButton("OK", null);
        dialog.show();
    }

    /**
     * Opens directory and pushes the scroll position of the folder being left. The checks run in
     * order: no browser, then storage missing, then pending selections, and each one stops the
     * move. If FileBrowser.openDirectory returns false, the list and the selections stay as they
     * were.
     */
    private void openDirectory(String directory, boolean ignoreSelectedItems) {
        if (fileBrowser == null)
            return;

        if (!ExternalStorageManager.isSDCardAvailable()) {
            showExternalStorageUnavailable(directory);
            return;
        }

        if (!ignoreSelectedItems && !selectedFiles.isEmpty()) {
            showSelectedItemsWarning(directory, false);
            return;
        }

        if (!fileBrowser.openDirectory(directory))
            return;
        refreshBrowser();

        // The current scroll is saved before the list jumps to the top, which is why getChildAt(0)
        // still shows the folder being left.
        if (listViewScrollPositions != null) {
            View firstVisibleItem = browser.getChildAt(0);
            Pair<Integer, Integer> position = new Pair<Integer, Integer>(browser.getFirstVisiblePosition(),
                    (firstVisibleItem == null ? 0 : firstVisibleItem.getTop()));

            listViewScrollPositions.push(position);
            browser.setSelection(0);
        }

        // The selections belong to the folder just left, so they are dropped and the label returns
        // to Import (0).
        selectedFiles.clear();
        refreshSelectedItemsCount();
    }

    private void openParentDirectory(boolean ignoreSelectedItems) {
        if (fileBrowser == null)
            return;

        // Read before the checks, so the storage and selection dialogs can carry the parent path.
        String parentPath = fileBrowser.getParentPath();

        if (!ExternalStorageManager.isSDCardAvailable()) {
            showExternalStorageUnavailable(parentPath);
            return;
        }

        if (!ignoreSelectedItems && !selectedFiles.isEmpty()) {
            showSelectedItemsWarning(parentPath, true);
            return;
        }

        if (!fileBrowser.openParentDirectory())
            return;
        refreshBrowser();

        // Restores the pair pushed when this folder was left; for example, (12, -30) puts item 12
        // thirty pixels above the list's top edge. An empty stack leaves the list where
        // refreshBrowser put it.
        if (listViewScrollPositions != null && !listViewScrollPositions.isEmpty()) {
            Pair<Integer, Integer> position = listViewScrollPositions.pop();
            browser.setSelectionFromTop(position.first, position.second);
        }

        selectedFiles.clear();
        refreshSelectedItemsCount();
    }

    /**
     * guessContentTypeFromName takes the MIME type from the file name's extension and returns null
     * for an extension it does not know. If no app can handle the view intent, the notice dialog
     * is shown instead.
     */
    private void openFile(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), URLConnection.guessContentTypeFromName(file.toString()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showViewIntentUnavailable();
        }
    }

    /**
     * Rebuilds the rows: a Go Back row first, except in the starting folder, then the folders,
     * then the acceptable files, with each group sorted by name.
     */
    private void refreshBrowser() {
        if (fileBrowser == null)
            return;

        header.setTitle(fileBrowser.getCurrentPath());

        ArrayList<File> files = sortFiles(fileBrowser.getFolders());
        ArrayList<File> acceptableFiles = fileBrowser.getAcceptableFiles();
        acceptableFiles = sortFiles(acceptableFiles);
        files.addAll(acceptableFiles);

        adapter.clear();

        if (!fileBrowser.getCurrentPath().equals(INITIAL_DIRECTORY)) {
            ImportBrowserItem browserItem = new ImportBrowserItem();
            browserItem.controlItem = true;
            adapter.add(browserItem);
        }

        for (int i = 0; i < files.size(); ++i) {
            ImportBrowserItem browserItem = new ImportBrowserItem();
            browserItem.file = files.get(i);
            adapter.add(browserItem);
        }
    }

    /**
     * Keeps the Import button showing the size of selectedFiles, for example Import (3).
     */
    private void refreshSelectedItemsCount() {
        buttonBar.setPositiveButtonText("Import (" + selectedFiles.size() + ")");
    }

    /**
     * Sorts the list in place and returns the same list. String.compareTo is case-sensitive, so
     * Zeta sorts before alpha, because upper-case letters come first in char order.
     */
    private ArrayList<File> sortFiles(ArrayList<File> files) {
        Collections.sort(files, new Comparator<File>() {
            public int compare(File f1, File f2) {
                return f1.getName().compareTo(f2.getName());
            }
        });
        return files;
    }

    /**
     * With no fileBrowser the Back key is ignored. In the starting folder it closes the screen;
     * anywhere else it goes up, warning first if items are selected.
     */
    @Override
    public void onBackPressed() {
        if (fileBrowser == null)
            return;

        if (fileBrowser.getCurrentPath().equals(INITIAL_DIRECTORY))
            finish();
        else
            openParentDirectory(false);
    }

}
