/*
 * Dialog flows for setting, verifying, changing and removing the user key on an EncryptionParams,
 * all drawn through a DialogHost that supplies the context, dialog and params.
 * showEncryptionOptions is the entry: it opens the options menu when a key exists and the
 * set-password dialog otherwise. Menu choices that change or remove the key first go through
 * showVerifyDialog, which calls back only after the current key is entered correctly. Input fields
 * carry a trailing icon (neutral, valid or warning) that marks the state of what was typed.
 */
package app.ui.helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;

import app.config.FeatureFlags;
import app.dialog.DialogHelper;
import app.dialog.MessageDialog;
import app.encryption.prompt.RecoveryPrompt;
import app.ui.dialog.CheckBoxItem;
import app.ui.dialog.TextInputPanel;
import app.graphics.ColorIconUtils;

import com.selrovia.writenow.R;
import com.selrovia.writenow.data.encryption.CipherFactory;
import com.selrovia.writenow.data.encryption.EncryptionParams;
import com.selrovia.writenow.data.encryption.UserKeyType;
import com.selrovia.writenow.ui.color.UiColor;
import com.selrovia.writenow.ui.icon.Icon;
import com.selrovia.writenow.ui.modal.extension.ListModalExtension;
import com.selrovia.writenow.ui.modal.extension.ListOption;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

public abstract class PasswordDialogs {
   /**
    * Tints for the trailing icon: neutral before the input qualifies, green when it is valid, red
    * after a rejected submit.
    */
   private static final UiColor defaultColor = UiColor.BLACK_12;
   private static final UiColor validColor = UiColor.GREEN;
   private static final UiColor invalidColor = UiColor.RED;

   /**
    * Validity is only the length rule, shared by the live icons and the OK check.
    */
   private static boolean isValidPassword(String password) {
      return hasMinimumLength(password);
   }

   public static int getPasswordTypeLabel(EncryptionParams params) {
      switch (params.getUserKeyType()) {
         // PIN keys get the PIN label; every other key type falls back to the password label.
         case PIN:
            return R.string.generic_pin;
         default:
            return R.string.generic_password;
      }
   }

   public static boolean canUseEncryption() {
      return CipherFactory.isSupported();
   }

   private static boolean hasMinimumLength(String password) {
      // Four characters minimum: "abc" fails, "abcd" passes.
      return password.length() >= 4;
   }

   /**
    * Calls back only when the key is correct. A wrong entry keeps the dialog open, selects the
    * typed text for retyping and shows the red warning icon.
    */
   private static void showVerifyDialog(DialogHost host, ConfirmCallback callback) {
      Preconditions.checkNotNull(callback);
      TextInputPanel input = TextInputPanel.createPassword(RecoveryPrompt.getPromptText(host.getContext(), host.getParams()));
      Drawable icon = ColorIconUtils.tint(host.getContext().getResources(), Icon.inputField(Icon.WARNING), UiColor.RED);
      MessageDialog dialog = host.getDialog();
      // Buttons no longer close the dialog by themselves, so a wrong key can be retried. That is
      // why dismiss is called explicitly on success and on Cancel.
      dialog.setDismissOnButton(false);
      TextInputPanel.SubmitListener onSubmitListener;
      onSubmitListener = value -> {
         if (host.getParams().verifyUserKey(value)) {
            dialog.dismiss();
            callback.onConfirm();
         } else {
            input.getInputView().selectAll();
            TextInputPanel.setTrailingDrawable(input, icon);
         }

      };
      // The Next button and the keyboard submit action set at the end run the same listener, so
      // both paths check the key the same way.
      DialogHelper.configureDialogFull(dialog, R.string.encryption_verify_title, R.string.encryption_verify_message, R.string.generic_next, v -> {
         onSubmitListener.onSubmit(input.getText());
      }, R.string.generic_cancel, v -> {
         dialog.dismiss();
      }, input);
      input.getInputView().addTextChangedListener(new TextWatcher() {
         @Override
         public void afterTextChanged(Editable s) {
            // Any edit clears the warning icon left by a failed attempt.
            TextInputPanel.setTrailingDrawable(input, null);
         }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
         }
      });
      TextInputPanel.setSubmitAction(input, onSubmitListener);
   }

   /**
    * Notification is switched off while the hint and backup flag change and back on before
    * setUserKey, so the key update is the only step made with notification enabled. Keep
    * setUserKey last.
    */
   private static void applyPasswordChange(EncryptionParams params, String value, UserKeyType type, String hint, boolean skipRecoveryPrompt) {
      params.setNotifyOnChange(false);
      params.setHint(hint);
      // The backup flag takes the value passed as skipRecoveryPrompt, which the set-password
      // dialog fills from its checkbox.
      params.setBackupEnabled(skipRecoveryPrompt);
      params.setNotifyOnChange(true);
      params.setUserKey(value, type);
   }

   public static void showEncryptionOptions(DialogHost host) {
      if (host.getParams().hasUserKey()) {
         showOptionsMenu(host);
      } else {
         showSetPasswordDialog(host);
      }
   }

   private static void showHintDialog(DialogHost host) {
      // The current hint is pre-filled for editing. OK saves the typed text as is, and Cancel
      // leaves the hint alone.
      TextInputPanel hintInput = TextInputPanel.create(new String(host.getParams().getHint()), host.getContext().getString(R.string.encryption_hint_hint), 16384);
      DialogHelper.configureDialogFull(host.getDialog(), R.string.encryption_hint_title, R.string.encryption_hint_message, R.string.generic_ok, v -> {
         host.getParams().setHint(hintInput.getText());
      }, R.string.generic_cancel, null, hintInput);
      // Hints are capped at 20 characters, the same cap as in the set-password dialog.
      TextInputPanel.setMaxLength(hintInput, 20);
   }

   private static void showDisableDialog(DialogHost host) {
      DialogHelper.configureDialogFull(host.getDialog(), R.string.encryption_disable_title, R.string.encryption_disable_message, R.string.generic_disable, v -> {
         host.getParams().setBackupEnabled(false);
      }, R.string.generic_cancel, null);
   }

   private static void showEnableDialog(DialogHost host) {
      DialogHelper.configureDialogFull(host.getDialog(), R.string.encryption_enable_title, R.string.encryption_enable_message, R.string.generic_enable, v -> {
         host.getParams().setBackupEnabled(true);
      }, R.string.generic_cancel, null);
   }

   public static void showInfo(DialogHost host) {
      DialogHelper.configureDialogFull(host.getDialog(), R.string.encryption_info_title, R.string.encryption_info_message, R.string.generic_enable, null, 0, null);
   }

   /**
    * Menu ids drive the switch below: 1 changes the key, 2 edits the hint, 3 enables backup, 4
    * disables backup and 5 removes the key. Ids 3 and 4 exclude each other and appear only when
    * backup is available. The current backup flag decides which of the two is shown.
    */
   private static void showOptionsMenu(DialogHost host) {
      MessageDialog dialog;
      Context ctx;
      ImmutableList.Builder options;
      EncryptionParams params;

      ctx = host.getContext();
      options = ImmutableList.builder();
      params = host.getParams();

      // The hint row quotes the stored hint, so a hint cat shows as "cat". When no hint is set,
      // the row shows the no-hint text instead.
      options.i(ListOption.builder().setId(1).setIcon(Icon.menu(Icon.LOCK_OUTLINE)).setTitle(ctx.getString(R.string.menu_unlock_set_password, ctx.getString(getPasswordTypeLabel(params)))).setDescription(ctx.getString(R.string.encryption_change_password_message)).build(),
              ListOption.builder().setId(2).setIcon(Icon.menu(Icon.HINT)).setTitle(ctx.getString(R.string.encryption_hint_title)).setDescription((params.hasHint()) ? "\"" + new String(params.getHint()) + "\"" : ctx.getString(R.string.encryption_no_hint)).build());

      if (FeatureFlags.isFeatureAlphaEnabled()) {
         if (params.isBackupEnabled()) {
            options.a(ListOption.builder().setId(4).setIcon(Icon.menu(Icon.BACKUP)).setTitle(ctx.getString(R.string.encryption_disable_title)).setDescription(ctx.getString(R.string.encryption_backup_description)).build());
         } else {
            options.a(ListOption.builder().setId(3).setIcon(Icon.menu(Icon.BACKUP)).setTitle(ctx.getString(R.string.encryption_enable_title)).setDescription(ctx.getString(R.string.encryption_backup_description)).build());
         }
      }
      // Remove is added last, so it is always the final row whatever the backup state.
      options.a(ListOption.builder().setId(5).setIcon(Icon.menu(Icon.LOCK_OFF_OUTLINE)).setTitle(ctx.getString(R.string.encryption_remove_title)).setDescription(ctx.getString(R.string.encryption_remove_message)).build());
      dialog = host.getDialog();
      dialog.setTitle(R.string.encryption_menu_labels);
      dialog.addContent(ListModalExtension.create(options.k(), (o, i) -> {
         switch (o.getId()) {
            case 1:
               // Changing or removing the key requires the current key first; the next dialog
               // opens only from the verify callback.
               showVerifyDialog(host, () -> {
                  showSetPasswordDialog(host);
               });

               break;
            case 2:
               showHintDialog(host);

               break;
            case 3:
               showEnableDialog(host);

               break;
            case 4:
               showDisableDialog(host);

               break;
            case 5:
               showVerifyDialog(host, () -> {
                  showRemoveConfirm(host);
               });
         }

         // Runs after every choice, including ids the switch does not handle.
         dialog.dismiss();
      }));
      dialog.show();
   }

   private static void showRemoveConfirm(DialogHost host) {
      DialogHelper.configureDialogFull(host.getDialog(), R.string.encryption_remove_title, R.string.encryption_remove_confirm_message, R.string.generic_continue, v -> {
         host.getParams().clearUserKey();
      }, R.string.generic_cancel, null);
   }

   /**
    * Builds the set-password form, and OK checks in order. A password under four characters marks
    * the password field red. A matching confirmation saves the key as PASSWORD type with the hint
    * and checkbox value, then closes the dialog. Otherwise the confirmation field is marked red.
    * The dialog stays open on both failures because dismiss-on-button is off.
    */
   private static void showSetPasswordDialog(DialogHost host) {
      Context ctx = host.getContext();
      TextInputPanel password = TextInputPanel.createPassword(ctx.getString(R.string.generic_password));
      TextInputPanel passwordConfirm = TextInputPanel.createPassword(ctx.getString(R.string.encryption_set_password_confirm_hint));
      TextInputPanel hint = TextInputPanel.create((String)null, ctx.getString(R.string.encryption_hint_hint), 16384);
      // The checkbox starts from the current backup flag. Its value is passed to
      // applyPasswordChange even when the row is not added to the dialog.
      CheckBoxItem notifyToggle = CheckBoxItem.create(ctx.getString(R.string.encryption_lock_notification_toggle), host.getParams().isBackupEnabled());
      Drawable defaultIcon = ColorIconUtils.tint(host.getContext().getResources(), Icon.inputField(Icon.VALID), defaultColor);
      Drawable validIcon = ColorIconUtils.tint(host.getContext().getResources(), Icon.inputField(Icon.VALID), validColor);
      Drawable invalidIcon = ColorIconUtils.tint(host.getContext().getResources(), Icon.inputField(Icon.WARNING), invalidColor);
      passwordConfirm.setInputEnabled(false);
      hint.setInputEnabled(false);
      MessageDialog dialog = host.getDialog();
      dialog.setTitle(R.string.encryption_menu_labels);
      dialog.setMessageResId(R.string.encryption_set_password_message);
      dialog.addContents(password, passwordConfirm, hint);
      if (FeatureFlags.isFeatureAlphaEnabled()) {
         dialog.addContents(notifyToggle);
      }

      dialog.setDismissOnButton(false);
      dialog.setPositiveButton(R.string.generic_ok, v -> {
         if (!hasMinimumLength(password.getText())) {
            TextInputPanel.setTrailingDrawable(password, invalidIcon);
         } else if (password.getText().equals(passwordConfirm.getText())) {
            applyPasswordChange(host.getParams(), password.getText(), UserKeyType.PASSWORD, hint.getText(), notifyToggle.isChecked());
            dialog.dismiss();
         } else {
            TextInputPanel.setTrailingDrawable(passwordConfirm, invalidIcon);
         }

      });
      dialog.setNegativeButton(R.string.generic_cancel, v -> {
         v.dismiss();
      });
      dialog.show();
      TextWatcher validator = new TextWatcher() {
         @Override
         public void afterTextChanged(Editable s) {
            // Live feedback: the password turns green at four or more characters. The confirmation
            // turns green only when it also qualifies and equals the password. For example,
            // "abcd"/"abcd" shows green on both, while "abcd"/"abce" leaves the confirmation
            // neutral.
            TextInputPanel.setTrailingDrawable(password, PasswordDialogs.isValidPassword(password.getText()) ? validIcon : defaultIcon);
            TextInputPanel.setTrailingDrawable(passwordConfirm, PasswordDialogs.isValidPassword(passwordConfirm.getText()) && passwordConfirm.getText().equals(password.getText()) ? validIcon : defaultIcon);
         }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
         }
      };
      // Both fields start with the neutral icon before anything is typed.
      TextInputPanel.setTrailingDrawable(password, defaultIcon);
      TextInputPanel.setTrailingDrawable(passwordConfirm, defaultIcon);
      // Both password fields share the 32-character cap, so the two can always hold the same text.
      TextInputPanel.setMaxLength(password, 32);
      TextInputPanel.setMaxLength(passwordConfirm, 32);
      TextInputPanel.setMaxLength(hint, 20);
      // The same watcher is attached to both fields, so editing either one rechecks both icons.
      password.getInputView().addTextChangedListener(validator);
      passwordConfirm.getInputView().addTextChangedListener(validator);
   }

   public interface ConfirmCallback {
      void onConfirm();
   }
   public interface DialogHost {
      Context getContext();

      MessageDialog getDialog();

      EncryptionParams getParams();
   }
}
