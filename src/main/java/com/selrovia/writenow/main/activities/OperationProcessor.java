/*
 * Runs a delete, move or export over a list of units and reports progress in dialogs. manage
 * checks that the SD card is available when an export needs it, then prepare flags every unit and
 * collects the ones that fail a check. processProblemedNotes then settles that list one dialog at
 * a time before process starts a worker thread. The worker sends progress, adapter refreshes and a
 * final code to a Handler on the calling thread, and that Handler updates the progress dialog and
 * shows the closing message. The fields process, units and processAborted, and the flag on each
 * unit, are the state these steps share.
 */
package com.selrovia.writenow.main.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.selrovia.writenow.R;
import com.selrovia.writenow.datamanagement.DataManager;
import com.selrovia.writenow.datamanagement.Exporter;
import com.selrovia.writenow.datamanagement.ExternalStorageManager;
import com.selrovia.writenow.datamanagement.Key;
import com.selrovia.writenow.datamanagement.Private;
import com.selrovia.writenow.main.BrowserAdapter;
import com.selrovia.writenow.main.Folder;
import com.selrovia.writenow.main.Note;
import com.selrovia.writenow.main.SharedFunctions;
import com.selrovia.writenow.main.Unit;
import com.selrovia.writenow.userinterface.components.NoteDialog;
import com.selrovia.writenow.userinterface.components.NoteProgressDialog;

import java.io.File;
import java.util.ArrayList;

/*
 * Carries out an operation (delete, move or export) on a list of units
 * on a background thread, asking the user about problemed units first.
 */
public class OperationProcessor {
	// FLAGS
	public static final int FLAG_OK 				= 1;
	/**
	 * FLAG_PROBLEM marks a unit that failed a check in prepare. FLAG_IGNORE marks one the user
	 * chose to skip. FLAG_PASSWORD_OK marks a note that was unlocked but may still fail another
	 * check.
	 */
	public static final int FLAG_PROBLEM 			= 2;
	public static final int FLAG_IGNORE 			= 3;
	public static final int FLAG_PASSWORD_OK 		= 4;
	
	// DIFFERENT PROCESSES
	public static final int PROCESS_DELETE 							= 1;
	/**
	 * Stored in process by manage and read by checkNote, process and getProcessingMessage;
	 * PROCESS_MOVE skips prepare entirely.
	 */
	public static final int PROCESS_MOVE 							= 2;
	public static final int PROCESS_EXPORT_TEXT_MESSAGE 			= 3;
	public static final int PROCESS_EXPORT_CALENDAR 				= 4;
	public static final int PROCESS_EXPORT_EMAIL_AS_TEXT 			= 5;
	public static final int PROCESS_EXPORT_EMAIL_AS_ATTACHMENTS 	= 6;
	public static final int PROCESS_EXPORT_SD_CARD 					= 7;
	
	// TYPE OF METHODS FOR PROCESSING
	public static final int PROCESSING_UPDATE_DIALOG 				= 1;
	/**
	 * These are Message.what codes for the handler in process; the DONE codes below use 4 to 6, so
	 * they never collide with these.
	 */
	public static final int PROCESSING_UPDATE_ADAPTER 				= 2;
	public static final int PROCESSING_UPDATE_ADAPTER_FOR_MOVE		= 3;
	
	// DONE REPLY FROM EXPORTER
	public static final int DONE 								= 4;
	public static final int DONE_INTENT_NOT_AVAILABLE			= 5;
	public static final int DONE_NOTHING_EXPORTED				= 6;
	
	/**
	 * Used as the owner of every dialog and passed to each new Exporter.
	 */
	private Context context;
	/**
	 * manage clears alternateAdapter for every process except move, so a second list is refreshed
	 * only during a move.
	 */
	private BrowserAdapter adapter, alternateAdapter;
	private ArrayList<Unit> units;
	/**
	 * destinationFolderId is read only by the move branch of the worker.
	 */
	private int process, destinationFolderId;
	/**
	 * processAborted is set by abort or by dismissing the progress dialog, and process resets it
	 * to false. ignorePassword is never cleared once set.
	 */
	private boolean processAborted, ignorePassword;
	/**
	 * process replaces this with a new Exporter on each run, so abort cancels only the latest one.
	 */
	private Exporter exporter;
	
	public OperationProcessor(Context context) {
		this.context = context;
		ignorePassword = false;
	}
	
	public void setAdapter(BrowserAdapter adapter) {
		this.adapter = adapter;
	}
	
	public void setAlternateAdapter(BrowserAdapter adapter) {
		this.alternateAdapter = adapter;
	}
	
	/**
	 * The worker loops read the flag before each unit, so a unit already being handled still
	 * finishes.
	 */
	public void abort() {
		processAborted = true;
		if (exporter != null)
			exporter.cancelExport();
	}
	
	/**
	 * Stops checkNote from treating locked notes as problems for every later call on this object.
	 */
	public void ignorePassword() {
		ignorePassword = true;
	}
	
	/**
	 * Returns true when the folder name fails verifyFileName; prepare uses the result only for SD
	 * card export.
	 */
	private boolean checkFolder(Folder folder) {
		return ((!ExternalStorageManager.verifyFileName(folder.getName())) ? true : false);
	}
	
	/**
	 * A note is a problem if any clause holds: it is locked and not yet unlocked, except during a
	 * move or after ignorePassword; its name is not a valid file name, for exports other than
	 * email as text; or it has assets but contains none, for any export. For example, deleting a
	 * locked note hits only the first clause, and a move never flags anything.
	 */
	private boolean checkNote(Note note) {
		return ((process != PROCESS_MOVE && !ignorePassword && note.isPasswordProtected() && note.getFlag() != OperationProcessor.FLAG_PASSWORD_OK) || 
				(process != PROCESS_DELETE && process != PROCESS_MOVE && 
				process != PROCESS_EXPORT_EMAIL_AS_TEXT && !ExternalStorageManager.verifyFileName(note.getName())) || 
				(process != PROCESS_DELETE && process != PROCESS_MOVE && note.hasAssets() && !note.containsAssets()));
	}
	
	/**
	 * Sets the shared state, then either reports a missing SD card or checks and runs the
	 * operation; destinationId matters only for a move.
	 */
	public void manage(int whatToDo, int destinationId, ArrayList<Unit> units) {
		process = whatToDo;
		this.units = units;
		destinationFolderId = destinationId;
		
		// check if sd card is needed and available
		if ((process == PROCESS_EXPORT_EMAIL_AS_ATTACHMENTS || process == PROCESS_EXPORT_SD_CARD) && !ExternalStorageManager.isSDCardAvailable()) {
			NoteDialog nd = new NoteDialog(context, "SD Card Unavailable", "An SD card is need to complete this action. Please check to make sure the SD is inserted and/or mounted.", false, false);
			nd.setIcon(R.drawable.sd_card_white);
			nd.setPositiveButton("OK", null);
			nd.show();
		} else {
			ArrayList<Unit> problemedUnits = new ArrayList<Unit>();
			
			// A move skips prepare and the problem dialogs; the move worker never reads flags.
			if (whatToDo == OperationProcessor.PROCESS_MOVE) {
				process();
			} else {
				setAlternateAdapter(null);
				// prepare overwrites each unit's flag in place and appends failures in depth-first
				// order.
				prepare(this.units, problemedUnits);
				
				// The problem list is settled before process starts, because the worker reads the
				// flags these dialogs set.
				if (problemedUnits.size() > 0) 
					processProblemedNotes(problemedUnits, false);
				else
					process();
			}
		}
	}
	
	// by default everything is ok
	private void prepare(ArrayList<Unit> units, ArrayList<Unit> problemedUnits) {
		// A folder is checked only during SD export, but its contents are always checked. A
		// failing folder therefore enters the list before its own failing notes.
		for (int i = 0 ; i<units.size(); i++) {
			Unit unit = units.get(i);
			
			if (unit instanceof Folder) {
				Folder folder = (Folder)unit;
				
				if (checkFolder(folder) && process == OperationProcessor.PROCESS_EXPORT_SD_CARD) {
					units.get(i).setFlag(OperationProcessor.FLAG_PROBLEM);
					problemedUnits.add(units.get(i));
				} else units.get(i).setFlag(OperationProcessor.FLAG_OK);
				
				prepare(folder.getContents(), problemedUnits);
			} else if (unit instanceof Note) {
				Note note = (Note)unit;
				
				if (checkNote(note)) {
					units.get(i).setFlag(OperationProcessor.FLAG_PROBLEM);
					problemedUnits.add(units.get(i));
				} else units.get(i).setFlag(OperationProcessor.FLAG_OK);
			}
		}
	}
	
	/**
	 * Works only on the head of the list. Each dialog callback either removes the head or calls
	 * again with eventWrong true to ask again; when the list is empty it starts process. The
	 * checks run in order: password, empty assets, then name. A unit can stay at the head after
	 * one check passes: a locked note named "a:b" for SD export keeps FLAG_PASSWORD_OK after
	 * unlocking, so the next call skips the password block and reaches the name dialog.
	 */
	private void processProblemedNotes(final ArrayList<Unit> problemedUnits, boolean eventWrong) {
		if (problemedUnits.size() == 0) {
			this.process();
			return;
		}
		
		final Unit thisUnit = problemedUnits.get(0);
		
		if (thisUnit instanceof Note) {
			final Note thisNote = (Note)thisUnit;
			
			// A FLAG_PASSWORD_OK note skips this block, so it is not asked for the password twice.
			if (thisNote != null && thisNote.isPasswordProtected() && thisUnit.getFlag() != OperationProcessor.FLAG_PASSWORD_OK) {
				NoteDialog dlg;
				
				if (eventWrong) 
					dlg = new NoteDialog(context, thisNote.getTitle(), "The password you entered was incorrect, please try again:", true, false);
				else 
					dlg = new NoteDialog(context, thisNote.getTitle(), "This note needs to be unlocked before continuing:", true, false);
					
				dlg.setIcon(R.drawable.password_white);
				dlg.passwordInput();
				
				dlg.setPositiveButton("OK", new NoteDialog.OnClickListener() {
					public void onClick(View view, String inputText, boolean checkBoxState, boolean inputChanged) {
						if (thisNote.verifyKey(inputText)) {
							thisNote.unlock(inputText);
							thisNote.setFlag(OperationProcessor.FLAG_PASSWORD_OK);
							
							// The note is rechecked after unlocking; it leaves the list only when
							// no other check fails.
							if (!checkNote(thisNote)) {
								thisNote.setFlag(OperationProcessor.FLAG_OK);
								problemedUnits.remove(0);
							}
							
							processProblemedNotes(problemedUnits, false);
						} else {
							// A wrong password keeps the same note at the head and reopens the
							// dialog with the retry text.
							processProblemedNotes(problemedUnits, true);
						}
					}
				});
				
				// Ignoring leaves the note locked and flagged FLAG_IGNORE, so the delete pass
				// skips it.
				dlg.setNegativeButton("Ignore", new NoteDialog.OnClickListener() {
					public void onClick(View view, String inputText, boolean checkBoxState, boolean inputChanged) {
						thisNote.setFlag(OperationProcessor.FLAG_IGNORE);
						problemedUnits.remove(0);
						
						processProblemedNotes(problemedUnits, false);
					}
				});
				
				dlg.show();
				return;
			}
		 
		}
		
		if (thisUnit instanceof Note) {
			Note note = (Note)thisUnit;
			
			// Such a note can only be skipped; the dialog offers no other choice.
			if (note.hasAssets() && !note.containsAssets()) {
				NoteDialog dlg = new NoteDialog(context, thisUnit.getName(), "This note contains no exportable content and will be ignored.", false, false);
				dlg.setIcon(R.drawable.error_white);
				
				dlg.setPositiveButton("OK", new NoteDialog.OnClickListener() {
					public void onClick(View view, String inputText, boolean checkBoxState, boolean inputChanged) {
						thisUnit.setFlag(OperationProcessor.FLAG_IGNORE);
						problemedUnits.remove(0);
						processProblemedNotes(problemedUnits, false);
					}
				});
				
				dlg.show();
				return;
			}
		}
		
		if (!ExternalStorageManager.verifyFileName(thisUnit.getName())) {
			// When this preference is on, invalid characters become spaces in the export name and
			// no dialog appears. The real name is left unchanged.
			if (Private.getInt(Key.EXPORT_REPLACE_INVALID_CHARACTERS) == 1) {
				thisUnit.setExportName(SharedFunctions.replaceInvalidCharacters(thisUnit.getName(), ' '));
				thisUnit.setFlag(OperationProcessor.FLAG_OK);
				problemedUnits.remove(0);
				processProblemedNotes(problemedUnits, false);
			} else {
				NoteDialog dlg;
				
				if (eventWrong) dlg = new NoteDialog(context, thisUnit.getName(), "The name you entered is still invalid, please try again:", true, false);
				else dlg = new NoteDialog(context, thisUnit.getName(), "The name of this " + ((thisUnit instanceof Note) ? "note" : "folder") + " contains special characters: `?*\\<>|/\":%. Please enter a temporary name:", true, false);
				
				dlg.setIcon(R.drawable.rename_white);
				dlg.titleInput();
				
				dlg.setPositiveButton("OK", new NoteDialog.OnClickListener() {
					public void onClick(View view, String inputText, boolean checkBoxState, boolean inputChanged) {
						// The trimmed input is stored as the export name before it is checked, so
						// a failed attempt leaves it set until the next entry.
						inputText = inputText.trim();
						thisUnit.setExportName(inputText);
						
						if (ExternalStorageManager.verifyFileName(thisUnit.getExportName())) {
							thisUnit.setFlag(OperationProcessor.FLAG_OK);
							problemedUnits.remove(0);
							
							processProblemedNotes(problemedUnits, false);
						} else processProblemedNotes(problemedUnits, true);
					}
				});
				
				dlg.setNegativeButton("Ignore", new NoteDialog.OnClickListener() {
					public void onClick(View view, String inputText, boolean checkBoxState, boolean inputChanged) {
						thisUnit.setFlag(OperationProcessor.FLAG_IGNORE);
						problemedUnits.remove(0);
						
						processProblemedNotes(problemedUnits, false);
					}
				});
				
				dlg.show();
			}
		}
	}
	
	/**
	 * Must be called on a thread with a Looper, because the no-argument Handler binds to that
	 * thread. Dialog work in handleMessage therefore runs there, not on the worker.
	 */
	@SuppressLint("HandlerLeak")
	private void process() {
		// check all flags, perform proper operation
		final NoteProgressDialog processingMsg = new NoteProgressDialog(context, "", "");
		
		// applies updates from the worker thread to the UI
		final Handler updateProcessHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == PROCESSING_UPDATE_DIALOG) {
					processingMsg.setMessage(getProcessingMessage(msg.obj.toString()));
				} else if (msg.what == PROCESSING_UPDATE_ADAPTER) {
					if (adapter != null) adapter.notifyDataSetChanged();
					if (alternateAdapter != null) alternateAdapter.notifyDataSetChanged();
				} else if (msg.what == PROCESSING_UPDATE_ADAPTER_FOR_MOVE) {
					// arr[0] is the destination folder and arr[1] the unit; the folder lists
					// change here, on the handler thread. This branch calls adapter without a null
					// check, so a move needs setAdapter first.
					Unit[] arr = (Unit[])msg.obj;
					Unit toMove = arr[1];
					toMove.getParentFolder().removeUnit(toMove);
					
					((Folder)arr[0]).addUnit(toMove);
					
					adapter.notifyDataSetChanged();
					if (alternateAdapter != null) alternateAdapter.notifyDataSetChanged();
				} else { //  when completed
					// Reached by DONE, DONE_INTENT_NOT_AVAILABLE, DONE_NOTHING_EXPORTED and any
					// other unknown code.
					processingMsg.dismiss();
					
					if (!processAborted) {
						// show final message
						NoteDialog dlg = null;
						
						// A plain DONE shows a message only after SD export; the other operations
						// just close the progress dialog.
						if (msg.what == DONE) {
							if (process == PROCESS_EXPORT_SD_CARD) {
								// The path is shown relative to the SD card by removing
								// SD_DIRECTORY from EXPORT_DIRECTORY.
								dlg = new NoteDialog(context, "Export Finished", "Your notes have been exported to the SD card at this directory: " + ExternalStorageManager.EXPORT_DIRECTORY.replace(ExternalStorageManager.SD_DIRECTORY, "") + ".", false, false);
								dlg.setIcon(R.drawable.check_white);
								dlg.setPositiveButton("OK", null);
							}
						} 
						else if (msg.what == DONE_INTENT_NOT_AVAILABLE) {
							dlg = new NoteDialog(context, "App Not Found", "Your device does not appear to have an appropriate app to complete this action. Make sure you have an email or calendar app installed.", false, false);
							dlg.setIcon(R.drawable.error_white);
							dlg.setPositiveButton("OK", null);
						} else if (msg.what == DONE_NOTHING_EXPORTED) {
							dlg = new NoteDialog(context, "Nothing Exported", "The export process has finished but nothing was exported.", false, false);
							dlg.setIcon(R.drawable.error_white);
							dlg.setPositiveButton("OK", null);
						}
						
						if (dlg != null) dlg.show();
					}
				}
			}
		};
		
		// When the user dismisses the dialog, the worker loops stop before their next unit and the
		// final message is suppressed.
		processingMsg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				processAborted = true;
			}
		});
		
		if (process == PROCESS_DELETE) {
			processingMsg.setIcon(R.drawable.trash_white);
			processingMsg.setTitle("Deleting...");
		} else if (process == PROCESS_MOVE) {
			processingMsg.setIcon(R.drawable.move_white);
			processingMsg.setTitle("Moving...");
		} else if (process == PROCESS_EXPORT_TEXT_MESSAGE) {
			processingMsg.setIcon(R.drawable.sms_white);
			processingMsg.setTitle("Preparing SMS...");
		} else if (process == PROCESS_EXPORT_CALENDAR) {
			processingMsg.setIcon(R.drawable.calendar_white);
			processingMsg.setTitle("Creating Event...");
		} else if (process == PROCESS_EXPORT_EMAIL_AS_TEXT) {
			processingMsg.setIcon(R.drawable.email_white);
			processingMsg.setTitle("Composing email...");
		} else if (process == PROCESS_EXPORT_EMAIL_AS_ATTACHMENTS) {
			processingMsg.setIcon(R.drawable.paperclip_white);
			processingMsg.setTitle("Prearing attachments...");
		} else if (process == PROCESS_EXPORT_SD_CARD) {
			processingMsg.setIcon(R.drawable.sd_card_white);
			processingMsg.setTitle("Exporting...");
		}
		
		exporter = new Exporter(context);
		// The exporter calls this for each exported item; it posts the item name and waits 100 ms.
		exporter.setPerExportListener(new Exporter.PerExportListener() {
			public void onExport(String s) {
				updateProcessHandler.sendMessage(Message.obtain(null, PROCESSING_UPDATE_DIALOG, s));
				delay(100);
			}
		});
		
		// Reset before the thread starts, so an earlier abort does not stop this run.
		processAborted = false;
		
		Thread t = new Thread(new Runnable() {
			public void run() {
				int done = DONE;
				
				if (process == PROCESS_DELETE) {
					Unit unit;
					
					// Removing a unit shifts the rest left, so i is decremented. With units [A,
					// B], deleting A at i = 0 sets i to -1, and the loop then reads B at index 0.
					for (int i = 0; i < units.size(); i++) {
						if (!processAborted) {
							unit = units.get(i);
							
							updateProcessHandler.sendMessage(Message.obtain(null, PROCESSING_UPDATE_DIALOG, unit.getName()));
							
							if (unit instanceof Folder) {
								Folder folder = (Folder)unit;
								cleanFolder(folder, updateProcessHandler);
								
								// A folder is deleted only if cleaning emptied it, so a folder
								// holding an ignored or problem note stays, along with that note.
								if (folder.getContentCount() == 0) {
									DataManager.deleteFolder(folder);
									units.remove(i); // update unit list
									i -= 1; // following if we remove, the array after is shifted over
								}
							} else if (unit instanceof Note) {
								Note note = (Note)unit;
								
								// Only FLAG_OK notes are deleted; FLAG_IGNORE and FLAG_PROBLEM
								// notes stay in units.
								if (note.getFlag() == OperationProcessor.FLAG_OK) {
									DataManager.deleteNote(note);
									units.remove(i); // update unit list
									i -= 1; // following if we remove, the array after is shifted over
								}
							}
							
							delay(100);
							updateProcessHandler.sendMessage(Message.obtain(null, PROCESSING_UPDATE_ADAPTER));
						}
					}
				} else if (process == PROCESS_MOVE) {
					// If the destination id matches no folder, nothing moves and DONE is still
					// sent.
					Folder toFolder = DataManager.getFolder(destinationFolderId);
					if (toFolder != null) {
						Unit unit;
								
						for (int i = 0; i < units.size(); i++) {
							if (!processAborted) {
								unit = units.get(i);
								unit.setSelected(false);
								
								updateProcessHandler.sendMessage(Message.obtain(null, PROCESSING_UPDATE_DIALOG, unit.getName()));
								
								Unit[] arr = new Unit[2];
								arr[0] = toFolder; arr[1] = unit;
								
								// The worker does not wait for the move to happen; the handler
								// performs it later on its own thread.
								updateProcessHandler.sendMessage(Message.obtain(null, PROCESSING_UPDATE_ADAPTER_FOR_MOVE, arr));
								delay(100);
							}
						}
						
						units = null;
					}
				}  else if (process == PROCESS_EXPORT_EMAIL_AS_TEXT || process == PROCESS_EXPORT_EMAIL_AS_ATTACHMENTS || process == PROCESS_EXPORT_SD_CARD) {
					String result = "";
					
					if (process == PROCESS_EXPORT_EMAIL_AS_TEXT)
						result = exporter.export(units, Exporter.EMAIL_AS_TEXT);
					else if (process == PROCESS_EXPORT_EMAIL_AS_ATTACHMENTS) {
						updateProcessHandler.sendMessage(Message.obtain(null, PROCESSING_UPDATE_DIALOG, "temporary cache"));
						
						// The temporary directory is emptied before attachments are written, then
						// the worker pauses 500 ms.
						ExternalStorageManager.deleteFolder(new File(ExternalStorageManager.TEMP_DIRECTORY));
						delay(500);
						
						result = exporter.export(units, Exporter.EMAIL_AS_ATTACHMENTS);
					} else if (process == PROCESS_EXPORT_SD_CARD)
						result = exporter.export(units, Exporter.EXPORT_TO_SD_CARD);
					
					// The strings returned by export are compared ignoring case to choose the
					// final code; any other result leaves DONE.
					if (result.equalsIgnoreCase("intent_not_available"))
						done = DONE_INTENT_NOT_AVAILABLE;
					else if (result.equalsIgnoreCase("nothing_exported"))
						done = DONE_NOTHING_EXPORTED;
				} else if ((process == PROCESS_EXPORT_TEXT_MESSAGE || process == PROCESS_EXPORT_CALENDAR) && units.size() == 1) {
					updateProcessHandler.sendMessage(Message.obtain(null, PROCESSING_UPDATE_DIALOG, units.get(0).getName()));
					delay(500); 
					
					switch (process) {
						case PROCESS_EXPORT_TEXT_MESSAGE: 
							exporter.export(units, Exporter.TEXT_MESSAGE);
							break;
						case PROCESS_EXPORT_CALENDAR: 
							exporter.export(units, Exporter.CALENDAR);
							break;
					}
				}
				
				// Sent once per run, even after an abort, so the progress dialog is always
				// dismissed.
				updateProcessHandler.sendMessage(Message.obtain(null, done));
			}
		});
		
		// The dialog is shown before the thread starts, so early progress messages have a dialog
		// to update.
		processingMsg.show();
		t.start();
	}
	
	// string formers
	private String getProcessingMessage(String unitName) {
		// For example, deleting a unit named Groceries gives "One moment please...\nDeleting
		// Groceries".
		String msg = "One moment please...\n";
		
		if (process == PROCESS_DELETE) {
			msg += "Deleting";
		} else if (process == PROCESS_MOVE) {
			msg += "Moving";
		} else if (process == PROCESS_EXPORT_TEXT_MESSAGE || process == PROCESS_EXPORT_CALENDAR || process == PROCESS_EXPORT_EMAIL_AS_ATTACHMENTS) {
			msg += "Preparing";
		} else if (process == PROCESS_EXPORT_EMAIL_AS_TEXT) {
			msg += "Composing";
		} else if (process == PROCESS_EXPORT_SD_CARD) {
			msg += "Exporting";
		}
		
		msg += " " + unitName;
		return msg;
	}
	
	// recursive
	private void cleanFolder(Folder folder, Handler updateDisplayHandler) {
		// Each delete call is assumed to remove the unit from this same contents list, which is
		// why j is decremented after it.
		ArrayList<Unit> units = folder.getContents();
		Unit unit;
		
		for (int j = 0; j < units.size(); j++) {
			if (!processAborted) {
				unit = units.get(j);
				
				if (unit instanceof Folder) {
					Folder nextFolder = (Folder)unit;
					cleanFolder(nextFolder, updateDisplayHandler);
					
					if (nextFolder.getContentCount() == 0) {
						DataManager.deleteFolder(nextFolder);
						j -= 1; // following if we remove, the array after is shifted over
					}
				} else if (unit instanceof Note) {
					Note note = (Note)unit;
					
					if (note.getFlag() == OperationProcessor.FLAG_OK) {
						DataManager.deleteNote(note);
						j -= 1; // following if we remove, the array after is shifted over
					}
				}
				
				// Each unit costs 100 ms; once aborted, the loop still runs through the remaining
				// indexes but does no work.
				delay(100);
			}
		}
	}
	
	/**
	 * Spins on the clock instead of sleeping, so the calling thread stays busy for the whole
	 * delay. In run() this spaces out the handler messages.
	 */
	private void delay(long delay) {
		long start = System.currentTimeMillis();
		while (System.currentTimeMillis()-start < delay) {}
	}
}
