/*
 * Coordinates the composer: it builds the toolbar menu from the tools available on the device and
 * sends toolbar clicks to checklist, image, camera, sketch and audio actions on the
 * EditorController. It rebuilds saved note content as editor panels. Permission and activity
 * requests go out through the navigator, and their callbacks are kept by request code until
 * results come back. ModalManager reaches the controller through a callbacks object that locks the
 * editor while a modal is shown. Color scheme changes from the holder are pushed to the view,
 * toolbar, editor and modal manager. The constructor runs setup last, after every field it uses is
 * assigned.
 */
package com.selrovia.writenow.composer.core;

import content.NoteContent;
import content.ChecklistTextFactory;
import content.ChecklistContent;
import content.ImageContent;
import content.AudioContent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.selrovia.writenow.R;
import com.selrovia.writenow.composer.client.ComposerClientType;
import com.selrovia.writenow.composer.editor.EditorController;
import com.selrovia.writenow.composer.element.checklist.ChecklistPanel;
import com.selrovia.writenow.composer.model.Tool;
import com.selrovia.writenow.composer.module.image.picker.SystemImagePicker;
import com.selrovia.writenow.composer.toolbar.ComposerToolbar;
import com.selrovia.writenow.data.AssetManager;
import com.selrovia.writenow.data.model.AssetType;
import com.selrovia.writenow.ui.banner.popover.PopoverBannerConfig;
import com.selrovia.writenow.ui.color.scheme.UiColorScheme;
import com.selrovia.writenow.ui.modal.surface.SurfaceModalParams;
import com.google.common.base.Preconditions;

import app.dialog.DialogFactory;
import app.dialog.MessageDialog;
import app.dialog.ProgressDialog;
import app.menu.ActionMenu;
import menu.ActionMenuListener;
import app.menu.ColoredMenuItem;
import app.menu.MenuEntry;
import app.ui.helpers.ActivityResultListener;
import app.ui.helpers.ToolAvailability;

import audio.AudioElement;

import tasks.ResultCallback;

import colors.ColorSchemeHolder;

import app.config.FeatureFlags;

import app.telemetry.AnalyticsEvents;
import app.log.Logger;

import host.ComposerActivityHost;
import host.ComposerTaskHost;

import image.ImageElement;

import modal.ElementDialog;
import modal.ModalManager;

import panel.ComposerPanel;

import permission.PermissionCallback;
import permission.PermissionRequester;

import prompt.ToolPrompt;

import editor.TextElement;

import java.util.List;
import java.util.Map;

public class ComposerController implements PermissionRequester {
    /**
     * Built once in setup; applyConfig puts it back on the toolbar after a modal is dismissed
     * without result and after reset.
     */
    private ActionMenu toolbarConfig;
    /**
     * Keyed by request code. An entry is removed when its result arrives, so each callback fires
     * at most once.
     */
    private final SparseArray pendingPermissionCallbacks = new SparseArray();
    private final SparseArray pendingActivityCallbacks = new SparseArray();
    /**
     * Maps a tag string to its integer id; putTagId and removeTagId also update the editor so
     * spans follow the map.
     */
    private final Map tagIds = new ArrayMap();
    private final ComposerView view;
    private final EditorController editorController;
    private final ComposerTaskHost navigator;
    private final ComposerHost host;
    private final ComposerActivityHost storage;
    private final ModalManager modalManager;
    private final ColorSchemeHolder taskRunner;
    private final ComposerClientType clientType;
    private final SystemImagePicker imagePicker;
    // Permission and activity requests share one request code counter.
    private int nextRequestCode = 3000;
    /**
     * Set only by showModal/hideModal here; while true, toolbar clicks and the NOWPAD click
     * listener do nothing.
     */
    private boolean modalShowing;
    /**
     * Field initializer, so it already exists when the constructor passes it to ModalManager.
     */
    private final ModalManager.Callbacks modalManagerCallbacks = new ModalManager.Callbacks() {

        @Override
        public void requestPermissions(PermissionCallback callback, String[] permissions) {
            ComposerController.this.requestPermissions(callback, permissions);
        }

        @Override
        public DialogFactory getDialogFactory() {
            return getToolDelegate();
        }

        @Override
        public ComposerActivityHost getActivityHost() {
            return getStorage();
        }

        @Override
        public void addOverlayView(View view, ViewGroup.LayoutParams params) {
            getView().addEditorView(view, params);
        }

        @Override
        public void cancelActivityRequest(int requestCode) {
            removeActivityCallback(requestCode);
        }

        @Override
        public void removeOverlayView(View view) {
            getView().removeEditorView(view);
        }

        @Override
        public ComposerToolbar getToolbar() {
            return ComposerController.this.getToolbar();
        }

        @Override
        public int launchActivity(Intent intent, ActivityResultListener listener) {
            // With no listener the intent still goes through startActivityForResult with a no-op
            // listener, so a request code is used up, but 0 is returned.
            if (listener != null) {
                return startActivityForResult(intent, listener);
            }

            startActivity(intent);
            return 0;
        }

        @Override
        public ColorSchemeHolder getColorSchemeHolder() {
            return getTaskRunner();
        }

        @Override
        public ViewGroup getElementsContainer() {
            return editorController.getView().getElementsContainer();
        }

        @Override
        public ComposerHost getComposerHost() {
            return getHost();
        }

        @Override
        public void onModalShown() {
            // Locks and stops editing so the user can't change content behind the modal.
            editorController.setLocked(true);
            editorController.stopEditing();
        }

        @Override
        public void onModalDismissed(boolean result) {
            // Only a dismissal with a false result unlocks the editor, resumes editing and
            // reapplies the toolbar config.
            if (!result) {
                editorController.setLocked(false);
                editorController.enterEditMode();
                applyConfig();
            }
        }
    };
    private final ActionMenuListener menuListener = new ActionMenuListener() {
        @Override
        public void onItemClick(MenuEntry item) {
            if (modalShowing) {
                return;
            }

            // Works because setup creates every item with tool.name() as its title; a title that
            // matches no Tool makes valueOf throw IllegalArgumentException.
            Tool tool = Tool.valueOf(item.getTitle());
            switch (tool) {
                case CHECKLIST:
                    toggleChecklist();
                    return;
                case IMAGE:
                    launchImagePicker();
                    return;
                case SCREENSHOT:
                    takeScreenshot();
                    return;
                case CAMERA:
                    launchCamera();
                    return;
                case SKETCH:
                    toggleEditorFocus();
                    return;
                case AUDIO:
                    addAudioElement();
                    return;
                default:
            }
        }
    };
    /**
     * Both dialog kinds come from the controller's factory methods, so they share the current
     * scheme and the NOWPAD overlay rule.
     */
    private final DialogFactory dialogFactory = new DialogFactory() {
        @Override
        public MessageDialog createMessageDialog() {
            return createImageTool();
        }

        @Override
        public ProgressDialog createProgressDialog() {
            return createAudioTool();
        }
    };

    /**
     * view, navigator, host and storage are checked for null; clientType and taskRunner are not,
     * and setup calls taskRunner at once. The EditorController is made right after the view is
     * assigned because it needs the editor view. setup must stay last because it uses the toolbar,
     * the editor controller and the modal manager.
     */
    public ComposerController(ComposerClientType clientType, ComposerView view, ComposerTaskHost navigator, ComposerHost host, ComposerActivityHost storage, ColorSchemeHolder taskRunner) {
        this.clientType = clientType;
        this.view = Preconditions.checkNotNull(view);
        editorController = new EditorController(this, view.getEditorView());
        this.navigator = Preconditions.checkNotNull(navigator);
        this.host = Preconditions.checkNotNull(host);
        this.storage = Preconditions.checkNotNull(storage);
        modalManager = new ModalManager(getContext(), modalManagerCallbacks);
        this.taskRunner = taskRunner;
        // Each string the picker delivers is handed to addTextElement, which appends an image
        // element for it.
        imagePicker = new SystemImagePicker(this, value -> addTextElement(value));
        setup();
    }

    private void addAudioElement() {
        // Editing is paused before appending so the new element doesn't land inside an active
        // edit.
        editorController.pauseEditing();
        editorController.appendElement(AudioElement.create(getContext()));
    }

    private void toggleEditorFocus() {
        // The SKETCH tool toggles between input mode (when idle) and paused editing.
        if (editorController.isIdle()) {
            editorController.enterInputMode();
        } else {
            editorController.pauseEditing();
        }
    }

    private void addTextElement(String text) {
        ImageElement element = ImageElement.create(getContext());
        editorController.pauseEditing();
        // The element is appended before loadImage is called, so it already sits in the editor
        // while its image loads from the given string.
        editorController.appendElement(element);
        element.loadImage(text);
    }

    private boolean tryCheckItem(ComposerPanel cursorPanel) {
        // Only when the editor is idle and the target is a checklist does the checklist tool add a
        // row instead of creating anything.
        if (editorController.isIdle() && ChecklistPanel.isChecklistPanel(cursorPanel)) {
            ((ChecklistPanel) cursorPanel).addNewRow();
            return true;
        }
        return false;
    }

    private boolean tryConvertTextToChecklist(ComposerPanel cursorPanel) {
        if (!TextElement.isTextElement(cursorPanel)) {
            return false;
        }
        TextElement textElement = (TextElement) cursorPanel;
        // Trimmed first, so a selection of only whitespace counts as empty and the method returns
        // false.
        String selectedText = textElement.getSelectedText().trim();
        if (TextUtils.isEmpty(selectedText)) {
            return false;
        }
        ChecklistContent data = ChecklistContent.parse(selectedText);
        // A non-empty selection returns true even when parsing yields no items, so toggleChecklist
        // then stops without appending an empty checklist.
        if (!data.getItems().isEmpty()) {
            ChecklistPanel checklist = addChecklistElement();
            checklist.setContent(data);
            checklist.reset();
        }
        return true;
    }

    private boolean tryToggleChecklistItem(ComposerPanel cursorPanel) {
        if (!TextElement.isTextElement(cursorPanel)) {
            return false;
        }
        TextElement textElement = (TextElement) cursorPanel;
        ComposerPanel previous = editorController.getPreviousElement(cursorPanel);
        // With the cursor at the start of a text element directly after a checklist, that
        // checklist is reset instead of a new one being added.
        if (ChecklistPanel.isChecklistPanel(previous) && textElement.isCursorAtStart()) {
            ((ChecklistPanel) previous).reset();
            return true;
        }
        return false;
    }

    private ChecklistPanel addChecklistElement() {
        // The new panel is appended at the end and focused, then returned so callers can fill it.
        ChecklistPanel panel = ChecklistPanel.newInstance(getContext());
        editorController.appendElement(panel);
        panel.focus();
        return panel;
    }

    private void onNowpadClick(View v) {
        if (!modalShowing) {
            navigator.close();
        }
    }

    /**
     * Returns a fresh, empty panel for the content's type, or null for unknown types. Callers add
     * it and then set the content.
     */
    private ComposerPanel createElement(NoteContent data) {
        if (data instanceof ChecklistTextFactory) {
            return TextElement.create(getContext());
        }
        if (data instanceof ChecklistContent) {
            return ChecklistPanel.newInstance(getContext());
        }
        if (data instanceof ImageContent) {
            return ImageElement.create(getContext());
        }
        if (data instanceof AudioContent) {
            return AudioElement.create(getContext());
        }
        return null;
    }

    private void setup() {
        // The click listener and label come from the client type; only NOWPAD gets a title and a
        // click handler.
        ActionMenu.Builder builder = ActionMenu.newBuilder()
                .setItemClickListener(menuListener)
                .setLabel(getToolbarTitle())
                .setClickListener(getClickListener());
        for (Tool tool : Tool.values()) {
            if (ToolAvailability.isToolAvailable(getContext(), tool)) {
                // The item title is tool.name(), which menuListener turns back into a Tool.
                builder.addItem(ColoredMenuItem.create(tool.name(), tool.getIconRes(), tool.getLabelRes()));
            }
        }
        toolbarConfig = builder.build();
        applyConfig();
        // Every client type except NOWPAD asks the view for a refresh.
        if (clientType != ComposerClientType.NOWPAD) {
            view.requestRefresh();
        }
        applyToolbarColors();
        // Colors are applied once now and again on every change the holder reports.
        getTaskRunner().addListener(() -> applyToolbarColors());
    }

    private void takeScreenshot() {

    }

    private void applyToolbarColors() {
        UiColorScheme colorScheme = getTaskRunner().getColorScheme();
        view.setColorScheme(colorScheme);
        getToolbar().setColorScheme(colorScheme);
        editorController.applyColorScheme(colorScheme);
        modalManager.setColorScheme(colorScheme);
    }

    public List getElements() {
        return editorController.getElementsData();
    }

    private void launchCamera() {
        // With the feature flag on, the event is logged and the system picker is used; otherwise a
        // ToolPrompt is shown with a themed dialog and startActivity as launcher.
        if (FeatureFlags.isFeatureGammaEnabled()) {
            AnalyticsEvents.logEvent(getContext(), "composer-camera-tool");
            imagePicker.captureImage();
        } else {
            ToolPrompt.show(createImageTool(), this::startActivity);
        }
    }

    private void launchImagePicker() {
        if (FeatureFlags.isFeatureGammaEnabled()) {
            AnalyticsEvents.logEvent(getContext(), "composer-image-tool");
            imagePicker.pickImage();
        } else {
            ToolPrompt.show(createImageTool(), this::startActivity);
        }
    }

    public MessageDialog createImageTool() {
        MessageDialog dialog = new MessageDialog(getContext());
        dialog.setColorScheme(taskRunner.getColorScheme());
        // NOWPAD clients get dialogs with an overlay enabled.
        if (getClientType() == ComposerClientType.NOWPAD) {
            dialog.enableOverlay();
        }
        return dialog;
    }

    public ProgressDialog createAudioTool() {
        ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setColorScheme(taskRunner.getColorScheme());
        if (getClientType() == ComposerClientType.NOWPAD) {
            dialog.applyOverlay();
        }
        return dialog;
    }

    private void toggleChecklist() {
        // The target is the focused element, or the last element when nothing has focus.
        ComposerPanel element = editorController.getFocusedElement() == null ? editorController.getLastElement()
                : editorController.getFocusedElement();
        // tryCheckItem runs before pauseEditing; the other tries run after it. A new checklist is
        // appended only when every try returns false.
        if (tryCheckItem(element)) {
            return;
        }
        editorController.pauseEditing();
        if (tryConvertTextToChecklist(element)) {
            return;
        }
        if (tryToggleChecklistItem(element)) {
            return;
        }
        addChecklistElement();
    }

    public void clearEditor() {
        editorController.addTextAtEnd();
    }

    public void toggleSelectedItem() {
        // With nothing focused a text element is added at the end; otherwise the focused panel
        // gets focus again.
        ComposerPanel panel = editorController.getFocusedElement();
        if (panel == null) {
            editorController.addTextAtEnd();
            return;
        }
        panel.focus();
    }

    public void clearSelection() {
        editorController.blurFocused();
    }

    public ComposerClientType getClientType() {
        return clientType;
    }

    public ColorSchemeHolder getTaskRunner() {
        return taskRunner;
    }

    public Context getContext() {
        return view.getContext();
    }

    public String getEditorText() {
        return editorController.getFocusedText();
    }

    public ComposerHost getHost() {
        return host;
    }

    public DialogFactory getToolDelegate() {
        return dialogFactory;
    }

    public Integer getTagId(String tag) {
        // Returns null when the tag has no id.
        return (Integer) tagIds.get(tag);
    }

    public View.OnClickListener getClickListener() {
        if (getClientType() == ComposerClientType.NOWPAD) {
            return v -> onNowpadClick(v);
        }
        return null;
    }

    public String getToolbarTitle() {
        if (getClientType() == ComposerClientType.NOWPAD) {
            return getContext().getString(R.string.title_create_note);
        }
        return null;
    }

    public ComposerActivityHost getStorage() {
        return storage;
    }

    public ComposerToolbar getToolbar() {
        return view.getToolbar();
    }

    public ComposerView getView() {
        return view;
    }

    public boolean hasTag(String tag) {
        return tagIds.containsKey(tag);
    }

    public boolean hasActivityCallback(int requestCode) {
        return pendingActivityCallbacks.get(requestCode) != null;
    }

    public void saveAndRelease() {
        // Clears the editor selection and releases the modal manager; nothing else is persisted
        // here.
        editorController.resetSelection();
        modalManager.release();
    }

    @Override
    public int requestPermissions(PermissionCallback callback, String[] permissions) {
        // Codes start at 3000 and go up by one for each permission or activity request, e.g. a
        // permission request gets 3000 and the next activity launch gets 3001.
        int requestCode = nextRequestCode++;
        // A null callback throws before anything is registered or requested.
        pendingPermissionCallbacks.put(requestCode, Preconditions.checkNotNull(callback));
        navigator.requestPermissions(requestCode, permissions);
        return requestCode;
    }

    public int startActivityForResult(Intent intent, ActivityResultListener listener) {
        int requestCode = nextRequestCode++;
        // The listener is registered before launch; if the navigator throws, the entry is removed
        // and the exception rethrown, so the map holds only launched requests.
        pendingActivityCallbacks.put(requestCode, Preconditions.checkNotNull(listener));
        try {
            navigator.startActivityForResult(intent, requestCode);
        } catch (RuntimeException e) {
            pendingActivityCallbacks.remove(requestCode);
            throw e;
        }
        return requestCode;
    }

    public void startActivity(Intent intent) {
        // A no-op listener sends plain launches through the same path; their result is dropped.
        startActivityForResult(intent, (v1, v2) -> {});
    }

    public void loadElements(List elements) {
        // An empty list only makes sure the editor is non-empty; otherwise the content is restored
        // and input mode is entered.
        if (elements.isEmpty()) {
            clearElements();
        } else {
            restoreElements(elements);
            editorController.enterInputMode();
        }
    }

    public void onResume() {
        navigator.onResume();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityResultListener listener = (ActivityResultListener) pendingActivityCallbacks.get(requestCode);
        // Removed before the listener runs, so it fires once; codes already removed through
        // removeActivityCallback are ignored.
        pendingActivityCallbacks.remove(requestCode);
        if (listener != null) {
            listener.onActivityResult(resultCode, data);
        }
    }

    public void onBackPressed() {
        // Back closes an open modal first and closes the composer only when none is showing.
        if (modalManager.isShowing()) {
            modalManager.dismiss();
        } else {
            navigator.close();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback listener = (PermissionCallback) pendingPermissionCallbacks.get(requestCode);
        pendingPermissionCallbacks.remove(requestCode);
        if (listener != null) {
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void showDialog(ElementDialog elementDialog, Bundle state, ElementDialog.Listener listener) {
        modalManager.show(elementDialog, state, listener);
    }

    /**
     * Cancels the picker, clears modals, tags and editor content, reapplies the toolbar and calls
     * view.showModal(null). That last call hides the editor and toolbar and resets any surface,
     * while modalShowing stays as it was.
     */
    public void reset() {
        imagePicker.cancel();
        modalManager.clear();
        tagIds.clear();
        editorController.clearAll();
        applyConfig();
        view.showModal(null);
    }

    public void applyConfig() {
        getToolbar().setConfig(toolbarConfig);
    }

    public void onPause() {
        modalManager.onPause();
    }

    public boolean onSave(boolean finishing) {
        return navigator.save(finishing);
    }

    public void putTagId(String tag, int id) {
        // The map is updated before the span is applied, so a lookup made while the span is
        // applied already sees the new id.
        tagIds.put(tag, id);
        editorController.dispatchEvent(tag, id);
    }

    public void restoreElements(List elementContent) {
        // Example: [checklist, image] makes a checklist panel and an image panel, then a trailing
        // text element is added; two text contents in a row give one text element.
        for (NoteContent content : (List<NoteContent>) elementContent) {
            ComposerPanel element = createElement(content);
            // Unknown content is logged and skipped, so one bad entry doesn't stop the rest from
            // loading.
            if (element == null) {
                Logger.log("Composer", "Failed to load content (" + content + "), skipping element");
                continue;
            }
            // Text following a text element is merged into it instead of adding a new element.
            if (TextElement.isTextElement(editorController.getLastElement()) && content instanceof ChecklistTextFactory) {
                ((TextElement) editorController.getLastElement()).appendItem((ChecklistTextFactory) content);
            } else {
                editorController.addAtEnd(element);
                element.setContent(content);
            }
        }
        // The editor always ends with a text element after a restore.
        if (!TextElement.isTextElement(editorController.getLastElement())) {
            editorController.addAtEnd(TextElement.create(getContext()));
        }
    }

    public void showBanner(PopoverBannerConfig config) {
        navigator.showBanner(config);
    }

    public void clearElements() {
        editorController.ensureNonEmpty();
    }

    public void removeActivityCallback(int requestCode) {
        pendingActivityCallbacks.remove(requestCode);
    }

    public void showModal(SurfaceModalParams params) {
        // The flag is set before the view changes, so toolbar clicks are already ignored while the
        // surface is shown.
        modalShowing = true;
        view.showModal(params);
    }

    public void removeTagId(String tag) {
        // The tag is dropped from the map before setText is called on the editor with it.
        tagIds.remove(tag);
        editorController.dispatchMessage(tag);
    }

    public void hideModal() {
        // The flag is cleared first, and the view restores its layout only if it was in modal
        // mode.
        modalShowing = false;
        view.hideModal();
    }

    /**
     * Reached by the modal manager through getComposerHost.
     */
    public interface ComposerHost {
        void onContentChanged();

        void loadAsset(AssetType type, String id, ResultCallback callback);

        void removeAsset(String id);

        AssetManager getAssetManager();
    }
}
