/*
 * Keeps a persisted list of home-screen widget-to-note bindings and draws each bound widget from
 * its note. The static list is loaded from private storage when the class initialises, and every
 * add, update or remove writes the whole list back. The widget provider callbacks and the app's
 * own refresh calls all go through prepareRemoteViews, which builds the views and their tap
 * actions from the current note, or a "not found" state when the note is missing.
 */
package com.selrovia.writenow.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.selrovia.writenow.R;
import com.selrovia.writenow.datamanagement.ApplicationBase;
import com.selrovia.writenow.datamanagement.DataManager;
import com.selrovia.writenow.datamanagement.Key;
import com.selrovia.writenow.datamanagement.Private;
import com.selrovia.writenow.main.Note;
import com.selrovia.writenow.service.NoteEditorDialogActivity;

import java.util.ArrayList;

public class WidgetManager {
	/**
	 * Shared, mutable binding list used by every method here; it is filled once by the static
	 * initializer and kept in step with storage by saveIdentifiers.
	 */
	public static ArrayList<WidgetIdentifier> widgets;
	
	static{
		widgets = loadIdentifiers();
	}
	
	/**
	 * Stale bindings are pruned first, so only live widgets are redrawn; requested ids with no
	 * binding are skipped and left as they were.
	 */
	public static void onUpdateNoteWidgetProvider(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds){
		cleanWidgetIdentifiers(appWidgetManager);
		for (int i = 0; i < appWidgetIds.length; i++){
			WidgetIdentifier holder = WidgetManager.findByWidgetId(appWidgetIds[i]);
			if (holder != null){
				// The lookup can yield null, and prepareRemoteViews then renders the "Note Not
				// Found" state instead.
				Note holderNote = DataManager.getNote(holder.getNoteId());
				RemoteViews rv = WidgetManager.prepareRemoteViews(context, appWidgetIds[i], holderNote);
				appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
			}
		}
	}
		
	/**
	 * Each removal saves the list, so deleting several widgets writes storage once per id.
	 */
	public static void onDeletedNoteWidgetProvider(Context context, int[] appWidgetIds){
		for (int i = 0; i < appWidgetIds.length; i++){
			WidgetManager.removeWidgetIdentifier(appWidgetIds[i]);
		}
	}
	
	/**
	 * Returns null when the widget manager has no info for this id, because sizing and tap actions
	 * depend on that info.
	 */
	public static RemoteViews prepareRemoteViews(Context context, int appWidgetId, Note holderNote){
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.legacy_note_widget);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);
		
		//Background transparency and text colors...
		if (Private.getInt(Key.WIDGETS_TRANSPARENT) == 1)
		{
			// The stored setting is a percentage, e.g. 40 gives 0.40 * 255 = 102 as the background
			// alpha.
			double alphaDouble = Private.getInt(Key.WIDGETS_TRANSPARENCY) / 100D;
			int alpha = (int) (alphaDouble * 255);
			rv.setInt(R.id.note_widget_background, "setAlpha", alpha);
		}
		else
		{
			rv.setInt(R.id.note_widget_background, "setAlpha", 255);
		}
		if (Private.getInt(Key.WIDGETS_INVERT_COLORS) == 1)
		{
			rv.setTextColor(R.id.note_widget_title, Color.WHITE);
			rv.setTextColor(R.id.note_widget_content, Color.WHITE);
			rv.setTextColor(R.id.note_widget_info, 0xFFBBBBBB);
		}
		else
		{
			rv.setTextColor(R.id.note_widget_title, Color.BLACK);
			rv.setTextColor(R.id.note_widget_content, Color.BLACK);
			rv.setTextColor(R.id.note_widget_info, 0xFF666666);
		}
		
		if (info != null){
			// Widgets narrower than 200 get smaller title and content text, e.g. minWidth 180
			// gives sizes 15/13 instead of 18/14.
			if (info.minWidth < 200){
				rv.setFloat(R.id.note_widget_title, "setTextSize", 15F);
				rv.setFloat(R.id.note_widget_content, "setTextSize", 13F);
				rv.setFloat(R.id.note_widget_info, "setTextSize", 11F);
			}else{
				rv.setFloat(R.id.note_widget_title, "setTextSize", 18F);
				rv.setFloat(R.id.note_widget_content, "setTextSize", 14F);
				rv.setFloat(R.id.note_widget_info, "setTextSize", 11F);
			}
		
			Intent intentConfig = new Intent(context, NoteWidgetConfigurationActivity.class);
			intentConfig.addFlags(
					Intent.FLAG_ACTIVITY_SINGLE_TOP |
					Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_MULTIPLE_TASK
				);
			intentConfig.putExtra("change", appWidgetId);
			// Using the widget id as request code keeps each widget's PendingIntent separate,
			// since extras alone do not distinguish them and FLAG_UPDATE_CURRENT would otherwise
			// overwrite another widget's "change" extra.
			PendingIntent pendingIntentConfig = PendingIntent.getActivity(context, appWidgetId, intentConfig, PendingIntent.FLAG_UPDATE_CURRENT);
			rv.setOnClickPendingIntent(R.id.note_widget_icon, pendingIntentConfig);
			
			//Holder note preview...
			if (holderNote != null){
				// Protected notes show the lock icon and "(locked)" so no preview text reaches the
				// home screen.
				rv.setImageViewResource(R.id.note_widget_icon, (holderNote.isPasswordProtected()) ? R.drawable.lock : Note.getNoteTypeIconResource(holderNote.getType(), Private.getInt(Key.WIDGETS_INVERT_COLORS) == 1));
				rv.setTextViewText(R.id.note_widget_title, holderNote.getTitle());
				rv.setTextViewText(R.id.note_widget_content, (holderNote.isPasswordProtected()) ? "(locked)" : holderNote.getPreview());
				rv.setTextViewText(R.id.note_widget_info, holderNote.getCachedTimeStamp());
				rv.setViewVisibility(R.id.note_widget_info, View.VISIBLE);
				
				//Load on click...
				Intent intent = new Intent(context, NoteEditorDialogActivity.class);
				intent.addFlags(
						Intent.FLAG_ACTIVITY_SINGLE_TOP |
						Intent.FLAG_ACTIVITY_NEW_TASK |
						Intent.FLAG_ACTIVITY_MULTIPLE_TASK
					);
				intent.putExtra("load", holderNote.getId());
				// This shares the widget id as request code with the config intent but targets a
				// different activity, so the two PendingIntents stay distinct.
				PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				rv.setOnClickPendingIntent(R.id.note_widget_linear_layout, pendingIntent);
				
			}else{
				//No note found...
				rv.setImageViewResource(R.id.note_widget_icon, R.drawable.error);
				// With no note, tapping the body opens configuration rather than the editor,
				// letting the user pick a new note.
				rv.setTextViewText(R.id.note_widget_title, "Note Not Found");
				rv.setTextViewText(R.id.note_widget_content, "(tap here to select note)");
				rv.setTextViewText(R.id.note_widget_info, "");
				rv.setViewVisibility(R.id.note_widget_info, View.GONE);
				
				//Show the configuration settings...
				rv.setOnClickPendingIntent(R.id.note_widget_linear_layout, pendingIntentConfig);
			}
			return rv;
		}else{
			return null;
		}
	}
	
	/**
	 * Calls updateWidget once per binding, so a note bound to two widgets is redrawn twice;
	 * bindings whose note lookup gives null are skipped by the Note overload.
	 */
	public static void refreshAllWidgets(){
		for (int i = 0; i < widgets.size(); i++){
			updateWidget(DataManager.getNote(widgets.get(i).getNoteId()));
		}
	}
	
	public static void updateWidget(Note note){
		if (note != null){
			WidgetIdentifier[] identifiers = WidgetManager.findByNoteId(note.getId());
			if (identifiers != null){
				Context context = ApplicationBase.getContext();
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			
				for (int i = 0; i < identifiers.length; i++){
					RemoteViews rv = WidgetManager.prepareRemoteViews(context, identifiers[i].getWidgetId(), note);
					appWidgetManager.updateAppWidget(identifiers[i].getWidgetId(), rv);
				}
			}
		}
	}
	
	/**
	 * Unlike the Note overload, this proceeds when the note lookup gives null, so bound widgets
	 * switch to the "not found" view.
	 */
	public static void updateWidget(int noteId){
		Note note = DataManager.getNote(noteId);
		WidgetIdentifier[] identifiers = WidgetManager.findByNoteId(noteId);
		if (identifiers != null){
			Context context = ApplicationBase.getContext();
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		
			for (int i = 0; i < identifiers.length; i++){
				RemoteViews rv = WidgetManager.prepareRemoteViews(context, identifiers[i].getWidgetId(), note);
				appWidgetManager.updateAppWidget(identifiers[i].getWidgetId(), rv);
			}
		}
	}
	
	/**
	 * No check for an existing binding with the same widget id is made here.
	 */
	public static void addWidgetIdentifier(int widgetId, int noteId){
		widgets.add(new WidgetIdentifier(widgetId, noteId));
		// Adding, updating and removing all save to storage.
		saveIdentifiers();
	}
	
	/**
	 * An unknown widget id is ignored and nothing is saved.
	 */
	public static void updateWidgetIdentifier(int widgetId, int noteId){
		WidgetIdentifier identifier = findByWidgetId(widgetId);
		if (identifier != null){
			identifier.setNoteId(noteId);
			saveIdentifiers();
		}
	}
	
	/**
	 * Stepping i back re-examines the element that shifted into the removed slot, so every entry
	 * with this id is removed; storage is written even when nothing matched.
	 */
	public static void removeWidgetIdentifier(int widgetId){
		for (int i = 0; i < widgets.size(); i++){
			if (widgets.get(i).getWidgetId() == widgetId){
				widgets.remove(i);
				i--;
			}
		}
		saveIdentifiers();
	}
	
	/**
	 * Returns the first matching binding, or null.
	 */
	public static WidgetIdentifier findByWidgetId(int widgetId){
		for (int i = 0; i < widgets.size(); i++){
			if (widgets.get(i).getWidgetId() == widgetId)
				return widgets.get(i);
		}
		return null;
	}
	
	/**
	 * Callers must check for null, which is returned instead of an empty array.
	 */
	public static WidgetIdentifier[] findByNoteId(int noteId){
		ArrayList<WidgetIdentifier> foundIds = new ArrayList<WidgetIdentifier>();
		for (int i = 0; i < widgets.size(); i++){
			if (widgets.get(i).getNoteId() == noteId)
				foundIds.add(widgets.get(i));
		}
		if (foundIds.size() > 0){
			WidgetIdentifier[] identifiers = new WidgetIdentifier[foundIds.size()];
			foundIds.toArray(identifiers);
			return identifiers;
		}
		return null;
	}
	
	/**
	 * A null info means the host no longer has that widget; i is stepped back because removal
	 * shifts later entries down.
	 */
	public static void cleanWidgetIdentifiers(AppWidgetManager appWidgetManager){
		for (int i = 0; i < widgets.size(); i++){
			if (appWidgetManager.getAppWidgetInfo(widgets.get(i).getWidgetId()) == null){
				removeWidgetIdentifier(widgets.get(i).getWidgetId());
				i--;
			}
		}
	}
	
	/**
	 * Blank pieces are skipped, which covers an empty stored string, where split yields one empty
	 * element.
	 */
	private static ArrayList<WidgetIdentifier> loadIdentifiers(){
		String text = Private.getString(Key.WIDGET_IDENTIFIERS);
		//Entries are stored as "widgetId,noteId" separated by "\u00AC "
		String[] ids = text.split("\u00AC ");
		widgets = new ArrayList<WidgetManager.WidgetIdentifier>();
		
		for (int i = 0; i < ids.length; i++){
			if (ids[i].length() > 0){
				String[] data = ids[i].split(",");
				widgets.add(new WidgetIdentifier(Integer.parseInt(data[0]), Integer.parseInt(data[1])));
			}
		}
		
		return widgets;
	}
	
	private static void saveIdentifiers(){
		String text = "";
		for (int i = 0; i < widgets.size(); i++){
			text += widgets.get(i).getWidgetId() + "," + widgets.get(i).getNoteId() + "\u00AC ";
		}
		Private.set(Key.WIDGET_IDENTIFIERS, text);
		Private.save();
	}
	
	/**
	 * Pairs a widget id, fixed at creation, with the id of the note it displays, which can be
	 * changed.
	 */
	static class WidgetIdentifier{
		private int widgetId;
		private int noteId;
		
		public WidgetIdentifier(int widgetId, int noteId){
			this.widgetId = widgetId;
			this.noteId = noteId;
		}
		
		public int getWidgetId() {
			return widgetId;
		}
		
		public int getNoteId() {
			return noteId;
		}
		
		public void setNoteId(int noteId){
			this.noteId = noteId;
		}
		
		@Override
		public String toString(){
			// Matches one stored entry's form without the separator.
			return widgetId + "," + noteId;
		}
	}
}
