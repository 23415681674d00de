/*
 * Runs a swipeable tutorial of note-taking slides in a snapping horizontal scroller, in one of two
 * modes chosen by whether the launching intent carries a "first_setup" extra. onCreate wires up
 * the title header, header bar, button bar and scroller, then fills each slide's text and images
 * from the layout. Navigation goes through buildButtonBar, which rebuilds the Back and Next
 * buttons after every move. The scroller's switch listener keeps the header caption in step with
 * the current screen. In first-setup mode only three slides are reachable, and leaving them, by
 * Next on the third slide or by confirming the skip dialog, goes through startHotspotSetupActivity
 * to the hotspot setup screen.
 */
package com.selrovia.writenow.main.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selrovia.writenow.R;
import com.selrovia.writenow.main.SharedFunctions;
import com.selrovia.writenow.userinterface.components.HeaderBar;
import com.selrovia.writenow.userinterface.components.NoteButtonBar;
import com.selrovia.writenow.userinterface.components.NoteDialog;
import com.selrovia.writenow.userinterface.components.SnappingHorizontalScroller;
import com.selrovia.writenow.userinterface.components.ThemeManager;
import com.selrovia.writenow.userinterface.components.TitleHeader;

/**
 * Every slide view is held as a field, but after onCreate only the scroller, header, button bar,
 * skip dialog, slide2NowPad1 and the NowPad animation are used again.
 */
public class TutorialActivity extends Activity {
	// Customized Components
	private TitleHeader title;
	private HeaderBar header;
	private NoteButtonBar buttonBar;
	private SnappingHorizontalScroller scroller;
	/**
	 * Confirmation shown when the title's quick action is tapped during first setup; Yes leads to
	 * startHotspotSetupActivity, and No has no listener.
	 */
	private NoteDialog skipMsg;
	
	// Tutorial Slides
	private ScrollView slide1Scroll;
	private TextView slide1Info;
	private ImageView slide1NowPadWelcome;
	
	private ScrollView slide2Scroll;
	private TextView slide2Info;
	private ImageView slide2NowPad1;
	
	private ScrollView slide3Scroll;
	private TextView slide3Info;
	private ImageView slide3HotspotSetup;
	
	private ScrollView slide4Scroll;
	private TextView slide4Info;
	private ImageView slide4TextNote1;
	private TextView slide4Info2;
	private ImageView slide4TextNote2;
	private TextView slide4Info3;
	
	private ScrollView slide5Scroll;
	private TextView slide5Info;
	private ImageView slide5ChecklistNote1;
	private TextView slide5Info2;
	private ImageView slide5ChecklistNote2;
	private TextView slide5Info3;
	private ImageView slide5ChecklistNote3;
	private TextView slide5Info4;
	private ImageView slide5ChecklistNote4;
	
	private ScrollView slide6Scroll;
	private TextView slide6Info;
	private ImageView slide6VoiceNote1;
	private TextView slide6Info2;
	private ImageView slide6VoiceNote2;
	
	private ScrollView slide7Scroll;
	private TextView slide7Info;
	private ImageView slide7Folders1;
	private TextView slide7Info2;
	private ImageView slide7Folders2;
	private TextView slide7Info3;
	private ImageView slide7Folders3;
	private TextView slide7Info4;
	private ImageView slide7Folders4;
	
	// Animations
	private AnimationDrawable tutorialNowPadAnimation;
	
	// Extras
	private boolean onFirstSetup = false;
	/**
	 * Header captions indexed by screen number, so the scroller must hold no more than these seven
	 * children, or the caption lookup throws ArrayIndexOutOfBoundsException.
	 */
	private static final String[] slideNames = { "Welcome", "Opening the NowPad", "Setting the Hotspot", "Text Note", "Checklist Note", "Voice Note", "Folders" };
	/**
	 * Number of screens used in the header caption and in the Next button's last-screen check: 3
	 * in first-setup mode, otherwise the scroller's child count.
	 */
	private int maximumScreens;
	
	/**
	 * Builds the whole screen in one pass, and the order matters where later steps read earlier
	 * ones: onFirstSetup must be set before the title action and button bar are built, and the
	 * scroller must exist before maximumScreens and the first caption are computed.
	 */
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Android requires window features to be requested before setContentView, so this call
        // must stay ahead of inflating the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The theme is set before any slide below reads ThemeManager.BODY_BACKGROUND_COLOR.
        ThemeManager.setTheme(ThemeManager.DEFAULT_THEME);
        setContentView(R.layout.tutorial_activity);
        
        Bundle extras = getIntent().getExtras();
        // Only whether the extra is present counts, not its value; startHotspotSetupActivity
        // passes the same key on to the setup activity.
        onFirstSetup = (extras != null && extras.getString("first_setup") != null);
        
        skipMsg = new NoteDialog(this, "Skip Tutorial", "Are you sure you want to skip the tutorial?", false, false);
        skipMsg.setIcon(R.drawable.error_white);
        skipMsg.setPositiveButton("Yes", new NoteDialog.OnClickListener() {
			public void onClick(View v, String inputText, boolean checked, boolean inputChanged) {
				startHotspotSetupActivity();
			}
        });
        skipMsg.setNegativeButton("No", null);
        
        // Title Header
        title = (TitleHeader) findViewById(R.id.tutorial_title);
        title.lock();
        title.setText("Tutorial & Help");
        // Both the icon and the behaviour depend on the mode: first setup shows skipMsg, which
        // routes to the hotspot setup, while normal mode just finishes.
        title.setQuickAction1(onFirstSetup ? R.drawable.change_white : R.drawable.clear_white, new View.OnClickListener(){
			public void onClick(View arg0) {
				if (onFirstSetup) {
					skipMsg.show();
				}
				else {
					finish();
				}
			}
        });
        
        // Button Bar
        buttonBar = (NoteButtonBar) findViewById(R.id.tutorial_button_bar);
        buttonBar.enableTopDivider();
        // First setup starts with Next only, so the first slide has no Back. Normal mode also
        // shows Back, which finishes the activity when the scroller cannot move back (see
        // buildButtonBar).
        if (onFirstSetup) {
        	buildButtonBar(false, true);
        }
        else {
        	buildButtonBar(true, true);
        }
        
        // Horizontal Scroller
        scroller = (SnappingHorizontalScroller) findViewById(R.id.tutorial_scroller);
        scroller.lock();
        // The listener reads header, which is assigned further down in onCreate, so it relies on
        // no switch starting before that assignment.
        scroller.setOnScreenSwitchListener(new SnappingHorizontalScroller.OnScreenSwitchListener() {
			public void onScreenSwitched(int screen) {}
			public void onStartSwitching(int screen) {
				// Example: in first-setup mode, switching to screen 2 gives "Setting the Hotspot -
				// 3/3"; in normal mode with seven slides, screen 4 gives "Checklist Note - 5/7".
				header.setTitle(slideNames[screen] + " - " + (screen + 1) + "/" + maximumScreens);
				
				// Start some animations
				if (screen == 1) {
					// Screen 1 is the NowPad slide. The start is posted to the image view's queue
					// so it runs after the current event on the UI thread, and the null check
					// skips it if the animation has not been assigned.
					slide2NowPad1.post(new Runnable() {
						public void run() {
							if (tutorialNowPadAnimation != null)
								tutorialNowPadAnimation.start();
						}
					});
				}
			}
        });
        
        // Computed after the listener is attached but before the first caption; in normal mode it
        // is 7 if the layout holds all seven slides.
        maximumScreens = onFirstSetup ? 3 : scroller.getChildCount();
        
        // Header Bar
        header = (HeaderBar) findViewById(R.id.tutorial_header_bar);
        // Sets the opening caption directly, because onStartSwitching only runs when a switch
        // begins.
        header.setTitle(slideNames[scroller.getCurrentScreen()] + " - " + (scroller.getCurrentScreen() + 1) + "/" + maximumScreens);
        
        // Slide 1 - Welcome
        slide1Scroll = (ScrollView) findViewById(R.id.tutorial_slide1_scroll);
        slide1Scroll.setBackgroundColor(ThemeManager.BODY_BACKGROUND_COLOR);
        slide1Info = (TextView) findViewById(R.id.tutorial_slide1_info);
        SharedFunctions.buildTextView(slide1Info, 22);
        String s = "Write Now features an unique method for taking notes anywhere on your device. Simply dragging your finger from a designated hotspot will open the NowPad, an easy-to-use note-taker.";
        slide1Info.setText(s);
        slide1NowPadWelcome = (ImageView) findViewById(R.id.tutorial_slide1_nowpad_welcome);
        slide1NowPadWelcome.setImageResource(R.drawable.tutorial_welcome_nowpad);
        
        // Slide 2 - NowPads
        slide2Scroll = (ScrollView) findViewById(R.id.tutorial_slide2_scroll);
        slide2Scroll.setBackgroundColor(ThemeManager.BODY_BACKGROUND_COLOR);
        slide2Info = (TextView) findViewById(R.id.tutorial_slide2_info);
        SharedFunctions.buildTextView(slide2Info, 22);
        s = "To open the NowPad, drag your finger from the hotspot (bottom left in the example below) to the center of the screen and let go.";
        slide2Info.setText(s);
        slide2NowPad1 = (ImageView) findViewById(R.id.tutorial_slide2_nowpad_1);
        // The bitmap is cleared before the animation resource is set on the same view.
        slide2NowPad1.setImageBitmap(null);
        slide2NowPad1.setImageResource(R.drawable.tutorial_nowpad_animation);
        // The cast requires tutorial_nowpad_animation to be an animation-list drawable, or it
        // throws ClassCastException. It is kept in a field so the switch listener can start it
        // when screen 1 comes up; it is not started here.
        tutorialNowPadAnimation = (AnimationDrawable) slide2NowPad1.getDrawable();
        
        // Slide 3 - Hotspot Setup
        slide3Scroll = (ScrollView) findViewById(R.id.tutorial_slide3_scroll);
        slide3Scroll.setBackgroundColor(ThemeManager.BODY_BACKGROUND_COLOR);
        slide3Info = (TextView) findViewById(R.id.tutorial_slide3_info);
        SharedFunctions.buildTextView(slide3Info, 22);
        s = "To change the hotspot, go to \"Settings\" then \"Hotspot Setup.\"\n\nRegion: Select from 10 regions\nThickness: Changes the hotspot's thickness";
        slide3Info.setText(s);
        slide3HotspotSetup = (ImageView) findViewById(R.id.tutorial_slide3_hotspot_setup);
        slide3HotspotSetup.setImageResource(R.drawable.tutorial_hotspot);
        
        // Slide 4 - Text Note
        slide4Scroll = (ScrollView) findViewById(R.id.tutorial_slide4_scroll);
        slide4Scroll.setBackgroundColor(ThemeManager.BODY_BACKGROUND_COLOR);
        slide4Info = (TextView) findViewById(R.id.tutorial_slide4_info);
        SharedFunctions.buildTextView(slide4Info, 22);
        s = "A Text note allows you to type notes in plain text.";
        slide4Info.setText(s);
        slide4TextNote1 = (ImageView) findViewById(R.id.tutorial_slide4_text_note);
        slide4TextNote1.setImageResource(R.drawable.tutorial_text_note_1);
        slide4Info2 = (TextView) findViewById(R.id.tutorial_slide4_info_2);
        SharedFunctions.buildTextView(slide4Info2, 22);
        s = "To edit a Text note, double-tap or long-press on the note.";
        slide4Info2.setText(s);
        slide4TextNote2 = (ImageView) findViewById(R.id.tutorial_slide4_text_note_2);
        slide4TextNote2.setImageResource(R.drawable.tutorial_text_note_2);
        slide4Info3 = (TextView) findViewById(R.id.tutorial_slide4_info_3);
        SharedFunctions.buildTextView(slide4Info3, 22);
        s = "Tip: A list of items, one item per line, can be converted into a checklist by simply changing the note type to a Checklist note.";
        slide4Info3.setText(s);
        
        // Slide 5 - Checklist Note
        slide5Scroll = (ScrollView) findViewById(R.id.tutorial_slide5_scroll);
        slide5Scroll.setBackgroundColor(ThemeManager.BODY_BACKGROUND_COLOR);
        slide5Info = (TextView) findViewById(R.id.tutorial_slide5_info);
        SharedFunctions.buildTextView(slide5Info, 22);
        s = "A Checklist note allows you to create a list of items you can check off.";
        slide5Info.setText(s);
        slide5ChecklistNote1 = (ImageView) findViewById(R.id.tutorial_slide5_checklist_note);
        slide5ChecklistNote1.setImageResource(R.drawable.tutorial_checklist_note_1);
        slide5Info2= (TextView) findViewById(R.id.tutorial_slide5_info_2);
        SharedFunctions.buildTextView(slide5Info2, 22);
        s = "To edit a Checklist note, tap and hold on any item.";
        slide5Info2.setText(s);
        slide5ChecklistNote2 = (ImageView) findViewById(R.id.tutorial_slide5_checklist_note_2);
        slide5ChecklistNote2.setImageResource(R.drawable.tutorial_checklist_note_2);
        slide5Info3 = (TextView) findViewById(R.id.tutorial_slide5_info_3);
        SharedFunctions.buildTextView(slide5Info3, 22);
        s = "To delete an item, grab the handle and slide to the right.";
        slide5Info3.setText(s);
        slide5ChecklistNote3 = (ImageView) findViewById(R.id.tutorial_slide5_checklist_note_3);
        slide5ChecklistNote3.setImageResource(R.drawable.tutorial_checklist_note_3);
        slide5Info4 = (TextView) findViewById(R.id.tutorial_slide5_info_4);
        SharedFunctions.buildTextView(slide5Info4, 22);
        s = "To reorganize your list, grab the handle and drag up or down.";
        slide5Info4.setText(s);
        slide5ChecklistNote4 = (ImageView) findViewById(R.id.tutorial_slide5_checklist_note_4);
        slide5ChecklistNote4.setImageResource(R.drawable.tutorial_checklist_note_4);
        
        // Slide 6 - Voice Note
        slide6Scroll = (ScrollView) findViewById(R.id.tutorial_slide6_scroll);
        slide6Scroll.setBackgroundColor(ThemeManager.BODY_BACKGROUND_COLOR);
        slide6Info = (TextView) findViewById(R.id.tutorial_slide6_info);
        SharedFunctions.buildTextView(slide6Info, 22);
        s = "A Voice note allows you to record and play back sound. Tap on the microphone to start recording. When finished, tap the microphone again to save.";
        slide6Info.setText(s);
        slide6VoiceNote1 = (ImageView) findViewById(R.id.tutorial_slide6_voice_note);
        slide6VoiceNote1.setImageResource(R.drawable.tutorial_voice_note_1);
        slide6Info2 = (TextView) findViewById(R.id.tutorial_slide6_info_2);
        SharedFunctions.buildTextView(slide6Info2, 22);
        s = "Once recorded, you can play it by tapping the \"Play\" button.";
        slide6Info2.setText(s);
        slide6VoiceNote2 = (ImageView) findViewById(R.id.tutorial_slide6_voice_note_2);
        slide6VoiceNote2.setImageResource(R.drawable.tutorial_voice_note_2);

        // Slide 7 - Folders
        slide7Scroll = (ScrollView) findViewById(R.id.tutorial_slide7_scroll);
        slide7Scroll.setBackgroundColor(ThemeManager.BODY_BACKGROUND_COLOR);
        slide7Info = (TextView) findViewById(R.id.tutorial_slide7_info);
        SharedFunctions.buildTextView(slide7Info, 22);
        s = "Folders allow you to easily organize your notes. To create a folder, tap on the \"+\" icon then select \"Folder.\"";
        slide7Info.setText(s);
        slide7Folders1 = (ImageView) findViewById(R.id.tutorial_slide7_folders);
        slide7Folders1.setImageResource(R.drawable.tutorial_folders_1);
        slide7Info2 = (TextView) findViewById(R.id.tutorial_slide7_info_2);
        SharedFunctions.buildTextView(slide7Info2, 22);
        s = "To move items into a folder, tap and hold on an item and select \"Move.\"";
        slide7Info2.setText(s);
        slide7Folders2 = (ImageView) findViewById(R.id.tutorial_slide7_folders_2);
        slide7Folders2.setImageResource(R.drawable.tutorial_folders_2);
        slide7Info3 = (TextView) findViewById(R.id.tutorial_slide7_info_3);
        SharedFunctions.buildTextView(slide7Info3, 22);
        s = "Select the folder you want to move to.";
        slide7Info3.setText(s);
        slide7Folders3 = (ImageView) findViewById(R.id.tutorial_slide7_folders_3);
        slide7Folders3.setImageResource(R.drawable.tutorial_folders_3);
        slide7Info4 = (TextView) findViewById(R.id.tutorial_slide7_info_4);
        SharedFunctions.buildTextView(slide7Info4, 22);
        s = "And choose \"Select this folder.\" Your item will be moved.";
        slide7Info4.setText(s);
        slide7Folders4 = (ImageView) findViewById(R.id.tutorial_slide7_folders_4);
        slide7Folders4.setImageResource(R.drawable.tutorial_folders_4);
        
    }
    
    /**
     * Rebuilds the bar from scratch, removing both buttons first so repeated calls don't leave a
     * stale listener behind; previous and next choose whether Back and Next are added. Each click
     * handler calls this method again to set the buttons for the new screen.
     */
    private void buildButtonBar(boolean previous, boolean next) {
    	buttonBar.removePositiveButton();
    	buttonBar.removeNegativeButton();
    	
    	if (previous) {
	        // Back goes in NoteButtonBar's positive slot and Next in its negative slot.
	        buttonBar.setPositiveButton("Back", new View.OnClickListener() {
				public void onClick(View arg0) {
					// A false return from moveBack is taken to mean there is no earlier screen, so
					// Back then closes the tutorial.
					if (!scroller.moveBack()) {
						finish();
					}
					else {
						// In first-setup mode Back is hidden when getCurrentScreen() reads 1 at
						// this point, since 1 - 1 == 0; in every other case both buttons stay.
						if (scroller.getCurrentScreen() - 1 == 0 && onFirstSetup) {
							buildButtonBar(false, true);
						}
						else {
							buildButtonBar(true, true);
						}
					}
				}
	        });
    	}
    	
    	if (next) {
	        buttonBar.setNegativeButton("Next", new View.OnClickListener() {
				public void onClick(View arg0) {
					// On screen 2 (the third slide) in first setup, Next leaves for the hotspot
					// setup instead of moving, so the scroller never passes screen 2 in that mode.
					if (onFirstSetup && scroller.getCurrentScreen() == 2) {
						startHotspotSetupActivity();
					}
					else {
						scroller.moveNext();
						// In normal mode Next is hidden when getCurrentScreen() + 1 equals
						// maximumScreens - 1; with maximumScreens of 7 that is when it reads 5.
						// First setup keeps Next, since it exits at screen 2.
						if (scroller.getCurrentScreen() + 1 == maximumScreens - 1 && !onFirstSetup) {
							buildButtonBar(true, false);
						}
						else {
							buildButtonBar(true, true);
						}
					}
				}
	        });
    	}
        
        // The divider is enabled again after the rebuild, as it was once in onCreate.
        buttonBar.enableTopDivider();
    }
    
    /**
     * Shows an info dialog first; the hotspot setup starts only when the user taps OK.
     */
    private void startHotspotSetupActivity() {
		NoteDialog fullTutorialPrompt = new NoteDialog(this, "Full Tutorial", "To find out about more features, read the full tutorial by pressing MENU, then \"About\", and then \"Tutorial and Help\" after you finish this setup.", false, false);
		fullTutorialPrompt.setIcon(R.drawable.info_white);
		fullTutorialPrompt.setPositiveButton("OK", new NoteDialog.OnClickListener() {
			public void onClick(View v, String inputText, boolean checked, boolean inputChanged) {
				Intent setup = new Intent(getApplicationContext(), SetupHotspotActivity.class);
				// Passes on the first_setup key, the same key whose presence this activity tests.
				setup.putExtra("first_setup", "");
				startActivity(setup);
				// Finishing removes the tutorial from the back stack, so leaving the setup screen
				// does not return here.
				finish();
			}
		});
		fullTutorialPrompt.show();
    }
}
