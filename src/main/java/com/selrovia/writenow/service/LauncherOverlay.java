package com.selrovia.writenow.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrovia.writenow.R;
import com.selrovia.writenow.main.SharedFunctions;
import com.selrovia.writenow.service.ScreenReceiver.ScreenListener;

/**
 * Thin edge-strip overlay that starts a drag-to-notepad gesture and calls the trigger listener
 * when the pencil is released over the notepad.
 */
public class LauncherOverlay extends View {
	public static final boolean DEBUG_MODE_ENABLED = false;

	/**
	 * Regions on the screen to activate the launcher. These values are used to
	 * determine where to draw and update the launcher view.
	 */
	public static final int REGION_TOP_LEFT = 1;
	/**
	 * Values 1 to 6 are vertical strips a third of the screen tall; 7 to 10 are strips along the
	 * bottom edge.
	 */
	public static final int REGION_MIDDLE_LEFT = 2;
	public static final int REGION_BOTTOM_LEFT = 3;
	public static final int REGION_TOP_RIGHT = 4;
	public static final int REGION_MIDDLE_RIGHT = 5;
	public static final int REGION_BOTTOM_RIGHT = 6;
	public static final int REGION_LEFT_BOTTOM = 7;
	public static final int REGION_MIDDLE_BOTTOM = 8;
	public static final int REGION_RIGHT_BOTTOM = 9;
	public static final int REGION_WHOLE_BOTTOM = 10;

	/**
	 * Launcher states. These validate the current action of the user after they
	 * touch the launcher region.
	 */
	private static final int WAITING = 1;
	/**
	 * Valid moves are WAITING, PENDING, ACTIVE, ENGAGED and back to ACTIVE, then RELEASING, then
	 * WAITING again.
	 */
	private static final int PENDING = 2;
	private static final int ACTIVE = 3;
	private static final int ENGAGED = 4;
	private static final int RELEASING = 5;

	/**
	 * Window manager used to draw layouts and views on the screen.
	 */
	private WindowManager windowManager;

	/**
	 * Vibrator used when the user touches a part of the launcher.
	 */
	private Vibrator vibrator;
	
	/**
	 * Listens for the screen off intent.
	 */
	private ScreenReceiver screenReceiver;
	private IntentFilter screenIntentFilter;

	/**
	 * Width, height, and parameters of the launcher view.
	 */
	private WindowManager.LayoutParams launcherParameters;
	private int screenWidth, screenHeight;
	
	/**
	 * Region of the screen that activates the launcher.
	 */
	private int region;
	
	/**
	 * Thickness of the launcher from the edge of the screen.
	 */
	private int thickness;

	/**
	 * Flag that sets everything determined by this launcher to a specific color for debugging.
	 * This is useful for checking region placement.
	 */
	private boolean setupMode;
	
	/**
	 * Unlocker view and its parameters used when the user touches the launcher.
	 */
	private ImageView unlocker;
	private WindowManager.LayoutParams unlockerParameters;

	/**
	 * Trigger view and its parameters. There is one in the center of the screen
	 * which is used when the user touches the launcher region.
	 */
	private ImageView trigger;
	private RelativeLayout triggerContainer;
	private WindowManager.LayoutParams triggerContainerParameters;
	private RelativeLayout.LayoutParams triggerParameters;

	/**
	 * The opening dialog, shown right after the user lets go of the pencil and
	 * the launcher opens. This will let the user know that something is
	 * happening underneath.
	 */
	private TextView loading;
	private RelativeLayout loadingContainer;
	private WindowManager.LayoutParams loadingContainerParameters;
	private boolean loadingShowing;

	/**
	 * Tip shown after 2 seconds when the user doesn't do anything.
	 */
	private TextView launchTip;
	private RelativeLayout launchTipContainer;
	private boolean launchTipShowing;
	private WindowManager.LayoutParams launchTipContainerParameters;
	private CountDownTimer tipTimer;

	/**
	 * All the required animations for the launcher.
	 */
	private Animation growAnimation, shrinkAnimation, growExpandAnimation,
			shrinkRetractAnimation, growLaunchAnimation;

	/**
	 * Determines whether or not the launcher can pick up touches while it is locked.
	 */
	private boolean locked;
	
	/**
	 * State machine for the launcher. The initial state is in WAITING before the
	 * user drags the pencil to the launcher region. In the launcher region, the
	 * user is then considered PENDING where the launcher begins to wait until
	 * the user drags outside the region. The user can only enter the ACTIVE
	 * state after dragging outside of the region. The ENGAGED state is when the
	 * pencil touches the trigger circle while ACTIVE. The RELEASING state is
	 * when the user lets go of the screen and the launcher begins to reset
	 * itself to the original position.
	 */
	private int state;

	/**
	 * Base orientation of the device, used to check if the orientation has
	 * changed and require a re-calculation of the screen dimensions.
	 */
	private int baseOrientation;
	
	/**
	 * Holds the width and height measured in the base orientation; establishOverlay swaps them
	 * when the device is rotated.
	 */
	private int[] baseOrientationDimensions;

	/**
	 * Listener used for when the launcher is actually launched.
	 */
	private OnTriggerListener onTriggerListener;

	public LauncherOverlay(Context context) {
		super(context);
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		
		screenReceiver = new ScreenReceiver();
		screenReceiver.setScreenListener(new ScreenListener() {
			@Override
			public void onScreenChanged(boolean screenOn) {
				// On screen off, an unfinished gesture is dropped and every temporary view is
				// removed, so the next touch starts from WAITING.
				if (!screenOn) {
					// Remove the pencil and the trigger
					try {
						windowManager.removeView(unlocker);
						windowManager.removeView(triggerContainer);	
					} catch (Exception e) {}
					
					// Remove the tip if it is there
					if (launchTipShowing)
						hideLaunchTip();
					
					// Remove loading if it is there
					if (loadingShowing)
						hideLoading();
					
					// Stop a pending tip from appearing after the gesture is dropped
					if (state == ACTIVE || state == ENGAGED)
						cancelTipTimer();
					
					state = WAITING;
				}
			}
		});
		screenIntentFilter = new IntentFilter();
		screenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
		// activate registers this receiver and deactivate unregisters it.
		
		// A system alert window can receive touches, unlike the overlay windows below that are
		// only drawn.
		launcherParameters = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
				PixelFormat.TRANSLUCENT);
		launcherParameters.gravity = Gravity.LEFT | Gravity.TOP;

		// Pencil that unlocks if the user drags into the trigger area
		unlocker = new ImageView(context);
		unlocker.setImageResource(R.drawable.overlay_pencil);
		unlocker.setAlpha(180);
		// The pencil is not touchable, so it never takes the drag from the launcher view that is
		// tracking it.
		unlockerParameters = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
				PixelFormat.TRANSLUCENT);
		unlockerParameters.gravity = Gravity.LEFT | Gravity.TOP;

		// Trigger view in the center of the screen
		trigger = new ImageView(context);
		trigger.setImageResource(R.drawable.overlay_notepad);
		trigger.setAlpha(180);
		trigger.setScaleType(ScaleType.CENTER_INSIDE);

		// Dialog that notifies the user that something is loading
		loading = new TextView(context);
		SharedFunctions.buildTextView(loading, 20);
		loading.setText("Opening the NowPad...\n\nTip: " +
				"Use BACK instead of\nHOME to close Write Now.");
		loading.setTextColor(0xCC000000);
		loading.setGravity(Gravity.CENTER);
		loading.setBackgroundResource(R.drawable.launcher_overlay_info_background);
		
		loadingContainer = new RelativeLayout(context);
		loadingContainer.addView(loading, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		loadingContainerParameters = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
				PixelFormat.TRANSLUCENT);
		
		launchTip = new TextView(context);
		SharedFunctions.buildTextView(launchTip, 20);
		launchTip.setText("Drag pencil over notepad and let go.");
		launchTip.setTextColor(0xCC000000);
		launchTip.setGravity(Gravity.CENTER);
		launchTip.setBackgroundResource(R.drawable.launcher_overlay_info_background);
		
		launchTipContainer = new RelativeLayout(context);
		launchTipContainer.addView(launchTip, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		launchTipContainerParameters = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
				PixelFormat.TRANSLUCENT);

		triggerContainer = new RelativeLayout(context);
		triggerParameters = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		triggerContainer.addView(trigger, triggerParameters);

		// The trigger container fills the screen, so the trigger image sits at the screen center
		// where isOnTrigger tests.
		triggerContainerParameters = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
				PixelFormat.TRANSLUCENT);

		growAnimation = AnimationUtils.loadAnimation(getContext(),
				R.anim.grow_to_reduced);
		growAnimation.setInterpolator(new OvershootInterpolator());
		growAnimation.setFillAfter(true);

		// Shared by the shrink and launch animations: whichever ends the gesture removes the
		// trigger and returns to WAITING.
		AnimationListener endListener = new AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				windowManager.removeView(triggerContainer);
				state = WAITING;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		};

		shrinkAnimation = AnimationUtils.loadAnimation(getContext(),
				R.anim.shrink_from_reduced);
		shrinkAnimation.setInterpolator(new AnticipateInterpolator());
		shrinkAnimation.setFillAfter(true);
		shrinkAnimation.setAnimationListener(endListener);

		growExpandAnimation = AnimationUtils.loadAnimation(getContext(),
				R.anim.grow_expand);
		growExpandAnimation.setFillAfter(true);

		shrinkRetractAnimation = AnimationUtils.loadAnimation(getContext(),
				R.anim.shrink_retract);
		shrinkRetractAnimation.setFillAfter(true);

		growLaunchAnimation = AnimationUtils.loadAnimation(getContext(),
				R.anim.grow_launch);
		growLaunchAnimation.setAnimationListener(endListener);
		
		// Recorded once; later orientation checks compare against this value.
		baseOrientation = getContext().getResources().getConfiguration().orientation;
		
		// Screen dimensions in the base orientation; establishOverlay() swaps them when the orientation differs
        Rect position = new Rect();
        getWindowVisibleDisplayFrame(position);
		baseOrientationDimensions = new int[] {position.width(), position.height() };
		
		state = WAITING;
		launchTipShowing = false;
	}

	/**
	 * Sets up a new overlay based on given parameters.
	 * 
	 * @param region
	 *            The region to set the overlay to.
	 * @param thickness
	 *            Thickness of the edge that activates the launcher.
	 */
	public void setup(int region, int thickness) {
		// The region and thickness must be set before establishOverlay positions the window.
		this.region = region;
		this.thickness = thickness;
		// The view has to be added before establishOverlay, which calls updateViewLayout on it.
		activate();
		establishOverlay();
	}

	/**
	 * Adjusts the launcher layout to fit the current region.
	 */
	public void establishOverlay() {
		// Index is 1 in the base orientation and 0 when rotated; width takes the other index, so
		// the stored pair swaps when rotated.
		int heightIndex = getContext().getResources().getConfiguration().orientation == baseOrientation ? 1 : 0;
		
		screenWidth = baseOrientationDimensions[heightIndex ^ 1];
		screenHeight = baseOrientationDimensions[heightIndex];
		
		// X of top left corner
		if  (region == REGION_TOP_RIGHT || region == REGION_MIDDLE_RIGHT 
				|| region == REGION_BOTTOM_RIGHT) {
			// Right-edge strips start one thickness in from the right, e.g. 480 minus 30 gives x =
			// 450.
			launcherParameters.x = screenWidth - thickness;
		} 
		else if (region == REGION_MIDDLE_BOTTOM) {
			launcherParameters.x = screenWidth / 3;
		}
		else if (region == REGION_RIGHT_BOTTOM) {
			// Right-bottom starts two thirds across: a width of 480 gives 320.
			launcherParameters.x = (screenWidth / 3) * 2;
		}
		else {
			launcherParameters.x = 0;
		}

		// Y of top left corner
		if (region == REGION_TOP_LEFT || region == REGION_TOP_RIGHT) {
			launcherParameters.y = 0;
		} 
		else if (region == REGION_MIDDLE_LEFT || region == REGION_MIDDLE_RIGHT) {
			launcherParameters.y = screenHeight / 3;
		} 
		else if (region == REGION_BOTTOM_LEFT || region == REGION_BOTTOM_RIGHT) {
			launcherParameters.y = (screenHeight / 3) * 2;
		}
		else {
			// Every bottom region, and any unknown region, is placed one thickness above the
			// bottom edge.
			launcherParameters.y = screenHeight - thickness;
		}
		
		// Width
		if (region == REGION_WHOLE_BOTTOM) {
			launcherParameters.width = screenWidth;
		} else if (region == REGION_LEFT_BOTTOM || region == REGION_MIDDLE_BOTTOM || region == REGION_RIGHT_BOTTOM) {
			launcherParameters.width = screenWidth / 3;
		} else {
			launcherParameters.width = thickness;
		}
		
		// Height
		if (region == REGION_LEFT_BOTTOM || region == REGION_MIDDLE_BOTTOM
				|| region == REGION_RIGHT_BOTTOM || region == REGION_WHOLE_BOTTOM) {
			launcherParameters.height = thickness;
		} else {
			// Side strips are a third of the height, e.g. 800 gives 266, matching the y steps of
			// 0, 266 and 532.
			launcherParameters.height = screenHeight / 3;
		}

		// Push new parameters to the view
		invalidate();
		windowManager.updateViewLayout(this, launcherParameters);
	}
	
	public void activate() {
		locked = false;
		// Adding the view while it is already attached makes the window manager throw, so calls
		// must alternate with deactivate.
		windowManager.addView(this, launcherParameters);
		getContext().registerReceiver(screenReceiver, screenIntentFilter);
	}

	public void deactivate() {
		windowManager.removeView(this);
		getContext().unregisterReceiver(screenReceiver);
	}

	/**
	 * Updates the region of the screen to activate the launcher.
	 * 
	 * @param region
	 *            The new region to set the launcher to.
	 */
	public void updateRegion(int region) {
		this.region = region;
		establishOverlay();
	}

	/**
	 * Updates the thickness of the launcher.
	 * 
	 * @param thickness
	 *            The new thickness of the launcher.
	 */
	public void updateThickness(int thickness) {
		this.thickness = thickness;
		establishOverlay();
	}

	/**
	 * Changes the whether or not the overlay is in setup mode (red screen) or not.
	 * 
	 * @param setupMode
	 * 			  Boolean value which indicates the setup mode.
	 */
	public void setSetupMode(boolean setupMode) {
		this.setupMode = setupMode;
		establishOverlay();
	}
	
	/**
	 * Locks the overlay, which prevents all touches to the launcher region.
	 */
	public void lock() {
		locked = true;
	}

	/**
	 * Unlocks the overlay, which allows touches in the launcher region.
	 */
	public void unlock() {
		locked = false;
	}
	
	/**
	 * Returns the region of the current launcher.
	 * 
	 * @return Returns an integer representing the region.
	 */
	public int getRegion() {
		return region;
	}
	
	/**
	 * Returns the thickness of the current launcher.
	 * 
	 * @return Returns an integer representing the thickness.
	 */
	public int getThickness() {
		return thickness;
	}
	
	/**
	 * Gets the center (x, y) of the current launcher.
	 * 
	 * @return Returns an integer array of two numbers (x and y).
	 */
	public int[] getCenter() {
		// Integer division rounds down, e.g. x 450 and width 30 give 465.
		return new int[] {
				launcherParameters.x + (launcherParameters.width / 2),
				launcherParameters.y + (launcherParameters.height / 2)
		};
	}
	
	/**
	 * Shows the "loading" view -- the user is notified that the notepad is
	 * opening in this temporary dialog.
	 */
	public void showLoading() {
		// When the window cannot be added, loadingShowing stays false, so hideLoading later does
		// nothing.
		try {
			windowManager.addView(loadingContainer, loadingContainerParameters);
			loading.startAnimation(AnimationUtils.loadAnimation(
					getContext(), R.anim.fade_in));
			loadingShowing = true;
		}
		catch (IllegalArgumentException e) {
			// The window could not be added, so the loading view is not shown
		}
	}

	/**
	 * Hides the "loading" view if it is currently shown.
	 */
	public void hideLoading() {
		if (loadingShowing) {
			Animation anim = AnimationUtils.loadAnimation(getContext(),
					R.anim.fade_out);
			anim.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					// Removed only after the fade ends, so the text disappears smoothly; the flag
					// clears after that.
					windowManager.removeView(loadingContainer);
					loadingShowing = false;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			loading.startAnimation(anim);
		}
	}

	/**
	 * Sets the on trigger listener to this launcher instance.
	 * 
	 * @param onTriggerListener
	 *            The references to the OnTriggerListener
	 */
	public void setOnTriggerListener(OnTriggerListener onTriggerListener) {
		this.onTriggerListener = onTriggerListener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (setupMode) {
			// Semi-transparent red shows where the region sits; otherwise the strip is fully
			// transparent.
			canvas.drawColor(Color.argb(100, 255, 0, 0));
		} else {
			canvas.drawColor(Color.TRANSPARENT);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!locked) {
			// Converts view-local touch coordinates to screen coordinates by adding the window's
			// offset.
			int touchX = (int) event.getX() + launcherParameters.x, 
				touchY = (int) event.getY() + launcherParameters.y;
	
			// Pending (dragging into the region):
			if (event.getAction() == MotionEvent.ACTION_DOWN && state == WAITING) {
				state = PENDING;
			}
			
			// Active (dragging outside the region with pencil in hand):
			else if (event.getAction() == MotionEvent.ACTION_MOVE && state != RELEASING && state != WAITING) {
				// Switch to ACTIVE if the user touched outside the launcher and we are PENDING
				if (state == PENDING && !isOnLauncher(touchX, touchY)) {
					state = ACTIVE;
					vibrator.vibrate(30);
					windowManager.addView(triggerContainer,
							triggerContainerParameters);
					trigger.startAnimation(growAnimation);
					// Position is set before the pencil is added, so it first appears under the
					// finger.
					updateUnlockerPosition(touchX, touchY);
					windowManager.addView(unlocker, unlockerParameters);
					startTipTimer();
				} 
				
				else if (state == ACTIVE || state == ENGAGED) {
					updateUnlockerPosition(touchX, touchY);
					windowManager.updateViewLayout(unlocker, unlockerParameters);
					boolean isOnTrigger = isOnTrigger(touchX, touchY);
	
					// The state changes only on entering or leaving the trigger, so each expand or
					// retract animation runs once.
					if (isOnTrigger && state == ACTIVE) {
						state = ENGAGED;
						trigger.startAnimation(growExpandAnimation);
					}
				
					else if (!isOnTrigger && state == ENGAGED) {
						state = ACTIVE;
						trigger.startAnimation(shrinkRetractAnimation);
					}
				}
			}
			
			// Releasing (lifted finger from the notepad):
			else if (event.getAction() == MotionEvent.ACTION_UP 
					&& (state == ACTIVE || state == ENGAGED)) {
				// The old state is kept so a release over the notepad launches, while a release
				// anywhere else only shrinks it.
				int oldState = state;
				state = RELEASING;
				cancelTipTimer();
				
				if (oldState == ENGAGED) {
					vibrator.vibrate(30);
					trigger.startAnimation(growLaunchAnimation);
					if (onTriggerListener != null)
						onTriggerListener.onTrigger();
					
				} else {
					trigger.startAnimation(shrinkAnimation);
				}
	
				if (launchTipShowing)
					hideLaunchTip();
				windowManager.removeView(unlocker);
				// Reapplies the normal strip layout once the gesture is over.
				establishOverlay(); // reset the size of the view
			}
		}
		
		// To get regular touches to fall through, we don't consume the event here
		return false;
	}

	/**
	 * Checks if the user is touching the trigger area.
	 * 
	 * @param x
	 *            The x location to check.
	 * @param y
	 *            The y location to check.
	 * @return Returns a boolean value determining whether or not the point lies
	 *         on the trigger area.
	 */
	private boolean isOnTrigger(int x, int y) {
		// While ACTIVE the hit box is 85 percent of the drawable, and it becomes full size once
		// ENGAGED, which keeps the edge from flickering. A 200 px drawable gives half-widths 85
		// and 100.
		int halfWidth = (int) (trigger.getDrawable().getBounds().right
				* (state == ACTIVE ? 0.85 : 1.0))
				/ 2;
		int halfHeight = (int) (trigger.getDrawable().getBounds().bottom
				* (state == ACTIVE ? 0.85 : 1.0))
				/ 2;

		return (x >= screenWidth / 2 - halfWidth
				&& x <= screenWidth / 2 + halfWidth
				&& y >= screenHeight / 2 - halfHeight && y <= screenHeight / 2 + halfHeight);
	}

	/**
	 * Checks if the touch point (x, y) is within the launcher region.
	 * @param x
	 * 			  The x coordinate to check.
	 * @param y
	 * 			  The y coordinate to check.
	 * @return
	 * 		  Returns a boolean if this touch point is with the launcher's bounds.
	 */
	private boolean isOnLauncher(int x, int y) {
		// The edges count as inside, so a touch on the strip border still counts as PENDING.
		return (x >= launcherParameters.x && x <= (launcherParameters.x + launcherParameters.width)
				&& y >= launcherParameters.y && y <= (launcherParameters.y + launcherParameters.height));
	}

	/**
	 * Shifts the unlocker to follow the user's finger and keep it visible.
	 * 
	 * @param x
	 *            The x value to shift to.
	 * @param y
	 *            The y value to shift to.
	 */
	private void updateUnlockerPosition(int x, int y) {
		unlockerParameters.x = x;
		// Raises the pencil by its own height so its tip sits at the finger instead of hiding
		// under it.
		unlockerParameters.y = y - unlocker.getHeight();
	}

	/**
	 * Begins the timer that displays the tip at the bottom of the notepad 
	 * after 2 seconds has passed. The timer can be canceled with the cancel-
	 * TipTimer() method and is reset every time the tip starts.
	 */
	private void startTipTimer() {
		// A new timer replaces the old one at every activation; cancelTipTimer only stops the
		// latest timer.
		tipTimer = new CountDownTimer(2000, 10) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				// Moves the tip up from the default center by the drawable's height, off the
				// notepad.
				launchTipContainerParameters.y = -trigger.getDrawable()
						.getBounds().bottom;
				windowManager.addView(launchTipContainer,
						launchTipContainerParameters);
				launchTip.startAnimation(AnimationUtils.loadAnimation(
						getContext(), R.anim.fade_in));
				launchTipShowing = true;
			}
		};
		tipTimer.start();
	}

	/**
	 * Stops the tip timer from further counting down.
	 */
	private void cancelTipTimer() {
		// This is reached only after startTipTimer has run, since the release path requires ACTIVE
		// or ENGAGED.
		tipTimer.cancel();
	}
	
	/**
	 * Fades out the tip after the notepad is launched with a fade out effect.
	 */
	private void hideLaunchTip() {
		Animation anim = AnimationUtils.loadAnimation(getContext(),
				R.anim.fade_out);
		anim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// The tip can already be gone, for example when the screen-off handler and a
				// release both hide it.
				try {
					windowManager.removeView(launchTipContainer);	
				} catch (IllegalArgumentException e) { 
					// Already removed -- safe to ignore
				}
				launchTipShowing = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		launchTip.startAnimation(anim);
	}

	/**
	 * Gets the name of the region from a launcher.
	 * @param region
	 * 			  Integer of the region to get the name from.
	 * @return
	 * 			  Returns the name of the region.
	 */
	public static String getRegionName(int region) {
		switch (region) {
		case REGION_BOTTOM_LEFT:
			return "Bottom left";
		case REGION_BOTTOM_RIGHT:
			return "Bottom right";
		case REGION_MIDDLE_LEFT:
			return "Middle left";
		case REGION_MIDDLE_RIGHT:
			return "Middle right";
		case REGION_TOP_LEFT:
			return "Top left";
		case REGION_TOP_RIGHT:
			return "Top right";
		case REGION_LEFT_BOTTOM:
			return "Left bottom";
		case REGION_MIDDLE_BOTTOM:
			return "Middle bottom";
		case REGION_RIGHT_BOTTOM:
			return "Right bottom";
		case REGION_WHOLE_BOTTOM:
			return "Whole bottom";
		default:
			return "Unknown region";
		}
	}

	/**
	 * Listener for when the user actually launches the launcher.
	 */
	public interface OnTriggerListener {
		public void onTrigger();
	}
}
