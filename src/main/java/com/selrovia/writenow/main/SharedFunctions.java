/*
 * Static, stateless helpers used across screens: styling buttons, text views and edit texts from
 * ThemeManager constants, and building a share dialog that hands the chosen export to
 * OperationProcessor. They also list the selectable note types and provide small string tools for
 * digit grouping, email checks, underlining, masking and replacing reserved characters.
 */
package com.selrovia.writenow.main;

import android.app.Dialog;
import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selrovia.writenow.R;
import com.selrovia.writenow.datamanagement.DataManager;
import com.selrovia.writenow.datamanagement.ExternalStorageManager;
import com.selrovia.writenow.main.activities.OperationProcessor;
import com.selrovia.writenow.userinterface.components.ListDialogMenuItem;
import com.selrovia.writenow.userinterface.components.ListMenuDialog;
import com.selrovia.writenow.userinterface.components.ThemeManager;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SharedFunctions {

	/* Formatting, appearance, behavior */

	public static String formatNumber(String value){

		//recursively add comma in appropriate locations
		if(value.length() < 4){
			return value;
		} else {
			// Example: "1234567" recurses on "1234", which recurses on "1"; this gives "1" +
			// ",234" and then ",567", ending as "1,234,567". Inputs shorter than four characters
			// come back unchanged.
			return formatNumber(value.substring(0, value.length()-3))
					+ "," + value.substring(value.length()-3, value.length());
		}
	}

	public static void buildButton(Button button){
		button.setBackgroundResource(ThemeManager.STANDARD_BUTTON_RESOURCE);
		button.setTypeface(ThemeManager.FONT);
		button.setTextColor(ThemeManager.BODY_TEXT_COLOR);
		// Buttons use a fixed base size of 20 scaled by the theme, and single-line mode keeps
		// labels from wrapping.
		button.setTextSize(ThemeManager.FONT_SIZE_SCALE * 20);
		button.setSingleLine(true);
	}

	public static void buildTextView(TextView textview, float textSize){
		textview.setTypeface(ThemeManager.FONT);
		textview.setTextColor(ThemeManager.BODY_TEXT_COLOR);
		textview.setTextSize(ThemeManager.FONT_SIZE_SCALE * textSize);
	}

	public static void buildEditText(EditText edittext, float textSize){
		edittext.setBackgroundColor(ThemeManager.SUB_BODY_BACKGROUND_COLOR);
		edittext.setTypeface(ThemeManager.FONT);
		edittext.setTextColor(ThemeManager.BODY_TEXT_COLOR);
		edittext.setHighlightColor(ThemeManager.HIGHLIGHT_COLOR);
		edittext.setTextSize(ThemeManager.FONT_SIZE_SCALE * textSize);
	}

	public static Dialog buildShareMenu(final Context context, final Unit unit, final boolean ignorePassword){

		ArrayList<ListDialogMenuItem> items = new ArrayList<ListDialogMenuItem>();

		// Notes with an asset manager omit plain-text email, SMS and calendar, leaving attachment
		// email and SD export. A unit that is neither Note nor Folder yields an empty menu.
		if(unit instanceof Note){

			Note note = (Note)unit;

			if(!note.hasAssets()){
				items.add(new ListDialogMenuItem("Email as Text", R.drawable.email, OperationProcessor.PROCESS_EXPORT_EMAIL_AS_TEXT));
			}

			items.add(new ListDialogMenuItem("Email as Attachment", R.drawable.paperclip, OperationProcessor.PROCESS_EXPORT_EMAIL_AS_ATTACHMENTS));

			if(!note.hasAssets()){
				items.add(new ListDialogMenuItem("Text Message", R.drawable.sms, OperationProcessor.PROCESS_EXPORT_TEXT_MESSAGE));
				items.add(new ListDialogMenuItem("Add to Calendar", R.drawable.calendar, OperationProcessor.PROCESS_EXPORT_CALENDAR));
			}

			items.add(new ListDialogMenuItem("Export to SD Card", R.drawable.sd_card, OperationProcessor.PROCESS_EXPORT_SD_CARD));

		} else if(unit instanceof Folder){

			items.add(new ListDialogMenuItem("Email as Text", R.drawable.email, OperationProcessor.PROCESS_EXPORT_EMAIL_AS_TEXT));
			items.add(new ListDialogMenuItem("Email as Attachment(s)", R.drawable.paperclip, OperationProcessor.PROCESS_EXPORT_EMAIL_AS_ATTACHMENTS));
			items.add(new ListDialogMenuItem("Export to SD Card", R.drawable.sd_card, OperationProcessor.PROCESS_EXPORT_SD_CARD));
		}

		ListMenuDialog dialog = new ListMenuDialog(context, "Share & Export", items, new ListMenuDialog.OnItemClickListener(){

			@Override
			public void onItemClick(View view, int position, ListDialogMenuItem item) {

				// A fresh processor is made per click; the unit is wrapped in a one-element list,
				// and the menu item's id selects the operation passed to manage.
				OperationProcessor processor = new OperationProcessor(context);

				if(ignorePassword){
					processor.ignorePassword();
				}
				
				ArrayList<Unit> units = new ArrayList<Unit>();
				units.add(unit);
				
				processor.manage(item.getId(), -1, units);
			}
		});

		dialog.setIcon(R.drawable.share_white);
		return dialog;
	}

	public static ArrayList<ListDialogMenuItem> buildAvailableNoteTypeList(int excludeThisNoteType, boolean includeFolder){

		ArrayList<ListDialogMenuItem> items = new ArrayList<ListDialogMenuItem>();

		for(int i = 0; i < DataManager.AVAILABLE_NOTE_TYPES.length; i++){

			// Passing a value not in the array keeps every available type.
			if(DataManager.AVAILABLE_NOTE_TYPES[i] != excludeThisNoteType){

				items.add(new ListDialogMenuItem(Note.getNoteTypeName(DataManager.AVAILABLE_NOTE_TYPES[i]),
						Note.getNoteTypeIconResource(DataManager.AVAILABLE_NOTE_TYPES[i], false),
						DataManager.AVAILABLE_NOTE_TYPES[i]));
			}
		}

		if(includeFolder){
			// The folder entry uses id -2, which differs from the note type codes 1 to 3 defined
			// in Note.
			items.add(new ListDialogMenuItem("Folder", R.drawable.folder, -2));
		}

		return items;
	}

	/* Tools */
	
	public static boolean isValidEmail(String target){
		
		// Case-insensitive through the compile flag; matches requires the whole string to fit, so
		// surrounding spaces fail. The pattern is recompiled on every call.
		String pattern = "^[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$";
		Pattern compiledPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
		Matcher matcher = compiledPattern.matcher(target);
		
		return matcher.matches();
	}
	
	public static SpannableString underline(String text){
		
		SpannableString result = new SpannableString(text);
		// The span covers the full text; an empty string gets a zero-length span.
		result.setSpan(new UnderlineSpan(), 0, result.length(), 0);
		
		return result;
	}
	
	public static String textToPassword(String text){

		String truncated = "";

		//as to not require that the string be longer than 2 characters
		if(text.length() >= 2){
			truncated = text.substring(0, 2);
		}

		int base = 0;

		if(text.length() >= 2){
			base = 2;
		}

		// Example: "secret" keeps "se" and adds four asterisks, giving "se****"; "a" becomes "*",
		// and an empty string stays empty.
		for(int i = base; i<text.length(); i++){
			truncated = truncated + "*";
		}

		return truncated;
	}
	
	public static String replaceInvalidCharacters(String input, char replacement){
		
		String result = input;
		
		for(int i = 0; i<ExternalStorageManager.RESERVED_CHARACTERS.length; i++){
		
			// Each reserved character is replaced throughout the string in turn; the input string
			// itself is left unchanged because strings are immutable.
			result = result.replace(ExternalStorageManager.RESERVED_CHARACTERS[i], replacement);
		}

		return result;
	}
	
}
