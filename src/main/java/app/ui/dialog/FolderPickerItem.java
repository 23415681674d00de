/*
 * Dialog row for browsing folders and choosing an entry, driven by a FolderExplorer. The
 * constructor opens the first folder on the presenter straight away. Each load calls updateItems,
 * which fills the title, up button, list and empty view; those views come from createView, so
 * createView must run before the first load is delivered. Tapping a folder opens it through the
 * presenter, and tapping any other entry goes to the FolderSelectListener.
 */
package app.ui.dialog;

import app.graphics.ColorIconUtils;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.dialog.MessageDialog;
import app.dialog.TextEntryDialog;
import app.explorer.FolderExplorer;
import tasks.DisposableBag;
import app.manifest.DirectoryTable;
import app.model.Note;

import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.button.UiBorderlessIconButton;
import com.selrovia.writenow.ui.color.UiColor;
import com.selrovia.writenow.ui.color.scheme.UiColorScheme;
import com.selrovia.writenow.ui.icon.Icon;
import com.selrovia.writenow.ui.text.UiTextView;

import java.util.ArrayList;
import java.util.List;

public class FolderPickerItem implements ViewItem {
  private UiTextView titleView;

  private ListView listView;
  private FolderAdapter adapter;

  private UiTextView emptyView;
  private UiBorderlessIconButton upButton;
  private UiBorderlessIconButton newFolderButton;

  /**
   * Holds the navigation state; the current title and the at-root check are both read from it.
   */
  private final FolderExplorer presenter;

  private final MessageDialog dialog;
  private final boolean showNewFolderButton;

  /**
   * Optional. While it is null, taps on entries that are not folders are ignored.
   */
  private FolderSelectListener listener;

  private FolderPickerItem(MessageDialog dialog, DisposableBag disposables, long initialFolderId,
      boolean showNewFolderButton) {
    this.dialog = dialog;
    this.showNewFolderButton = showNewFolderButton;
    // Built from the host dialog's context, with the caller's DisposableBag passed through.
    this.presenter = new FolderExplorer(dialog.getContext(), disposables);
    // Only folders are listed exactly when the new-folder button will be shown.
    this.presenter.setFoldersOnly(showNewFolderButton);
    this.presenter.setListener(new FolderExplorer.Listener() {
      @Override
      public void onContentsChanged(Note directory, List items) {
        updateItems(items);
      }

      @Override
      public void onLoadingChanged(boolean isRefreshing) {
      }
    });
    // An id of zero or below opens the root folder; createAtRoot relies on this by passing 0.
    if (initialFolderId <= 0) {
      presenter.openEntity(DirectoryTable.rootFolder);
    } else {
      presenter.loadEntityById(initialFolderId);
    }
  }

  /**
   * Starts in the given folder with the new-folder button shown.
   */
  public static FolderPickerItem createForFolder(MessageDialog dialog, DisposableBag disposables,
      long initialFolderId) {
    return new FolderPickerItem(dialog, disposables, initialFolderId, true);
  }

  /**
   * Starts at the root with the new-folder button hidden, listing notes as well as folders.
   */
  public static FolderPickerItem createAtRoot(MessageDialog dialog, DisposableBag disposables) {
    return new FolderPickerItem(dialog, disposables, 0, false);
  }

  private void onUpClick(View v) {
    presenter.goUp();
  }

  private void onNewFolderClick(View v) {
    showNewFolderDialog();
  }

  private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    Note entry = (Note) parent.getItemAtPosition(position);
    // Type 2 entries are folders and are opened instead of selected
    if (entry.getType() == 2) {
      // Navigation stays inside this row, and no selection is reported for folders.
      presenter.loadEntityById(entry.getId());
    } else {
      if (listener != null) {
        listener.onItemSelected(entry);
      }
    }
  }

  /**
   * Runs on every load. It hides the list and shows the empty message when the folder has no
   * entries, and it disables the up button at the root.
   */
  private void updateItems(List<Note> items) {
    titleView.setText(presenter.getCurrentName());
    upButton.setEnabled(!presenter.isAtRoot());
    adapter.replaceItems(items);
    listView.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
    emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
  }

  private void showNewFolderDialog() {
    // A separate dialog for entering the folder name, built on the same context and copying the
    // host dialog's overlay setting.
    MessageDialog dialog = new MessageDialog(this.dialog.getContext());
    if (this.dialog.isOverlayEnabled()) {
      dialog.enableOverlay();
    }

    // The entry dialog is given the same presenter that drives this list.
    TextEntryDialog.configure(dialog, presenter).show();
  }

  @Override
  public int getLayoutId() {
    return 2131166025;
  }

  @Override
  public View createView(LayoutInflater inflater, ViewGroup root) {
    Context context = inflater.getContext();
    View view = inflater.inflate(R.layout.list_folder_picker, root, false);

    this.titleView = view.findViewById(R.id.title);

    this.upButton = view.findViewById(R.id.up);
    upButton.setOnClickListener(this::onUpClick);

    this.newFolderButton = view.findViewById(R.id.new_folder);
    newFolderButton.setOnClickListener(this::onNewFolderClick);
    newFolderButton.setVisibility(this.showNewFolderButton ? View.VISIBLE : View.GONE);

    // Starts empty; entries arrive through updateItems.
    this.adapter = new FolderAdapter(context, new ArrayList<Note>());

    this.listView = view.findViewById(R.id.items);
    // Plain list with no dividers, scrollbar or overscroll effect.
    listView.setDivider(null);
    listView.setVerticalScrollBarEnabled(false);
    listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(this::onItemClick);

    this.emptyView = view.findViewById(R.id.empty_view);

    // The empty message is chosen from isAtRoot at the moment the view is built and is not
    // changed by later navigation.
    emptyView.setText(this.presenter.isAtRoot() ? R.string.folder_picker_space_empty
        : R.string.folder_picker_empty);

    return view;
  }

  @Override
  public void applyColorScheme(UiColorScheme scheme) {
    ColorSchemeDefaults.applyDefaultColorScheme(this, scheme);
  }

  public FolderExplorer getPresenter() {
    return presenter;
  }

  public void setListener(FolderSelectListener listener) {
    this.listener = listener;
  }

  public interface FolderSelectListener {
    void onItemSelected(Note item);
  }

  private static class FolderAdapter extends ArrayAdapter<Note> {
    private FolderAdapter(Context context, List<Note> items) {
      super(context, 0, items);
    }

    /**
     * Folders show their name with a folder icon and a chevron. Other entries show the document
     * title, and their icons and padding are cleared so a recycled folder row does not keep them.
     */
    private void bindItem(ViewHolder holder, int position) {
      Note folder = getItem(position);
      if (folder == null) {
        return;
      }

      if (folder.getType() == 2) {
        holder.label.setText(folder.getLabel());

        Resources resources = getContext().getResources();
        holder.label.setCompoundDrawablesWithIntrinsicBounds(
            ColorIconUtils.load(resources, Icon.explorerListItem(Icon.FOLDER)),
            null,
            ColorIconUtils.load(resources, Icon.explorerListItem(Icon.CHEVRON)),
            null);
        holder.label.setCompoundDrawablePadding(
            resources.getDimensionPixelSize(R.dimen.padding_normal));
      } else {
        holder.label.setText(folder.getAttachment().getTitle());
        holder.label.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        holder.label.setCompoundDrawablePadding(0);
      }
    }

    /**
     * Clears and then adds; by default ArrayAdapter notifies the list after each of these changes.
     */
    public void replaceItems(List<Note> items) {
      clear();
      addAll(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      // New rows are created in code rather than inflated, and the holder is kept in the view's
      // tag so the row can be reused when the list recycles it.
      if (convertView == null) {
        UiTextView view = new UiTextView(getContext());
        convertView = view;
        int padding = getContext().getResources().getDimensionPixelSize(R.dimen.padding_normal);
        view.setTextColor(UiColor.BODY_PRIMARY.value());
        view.setPadding(padding, padding, 0, padding);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);

        holder = new ViewHolder();
        holder.label = view;
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      bindItem(holder, position);
      return convertView;
    }

    private static class ViewHolder {
      UiTextView label;
    }
  }
}
