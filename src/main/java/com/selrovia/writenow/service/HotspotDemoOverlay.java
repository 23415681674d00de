/*
 * Shows a translucent finger image in a full-screen, untouchable overlay window and loops a demo
 * gesture over it. The image fades in, slides from a chosen start point to the screen center, then
 * fades out. After that it stays hidden for a three-second pause before the gesture plays again.
 * updateLocation builds the animations and the CountDownTimer. The animation's end listener
 * restarts the timer, and the timer's onFinish restarts the animation, which keeps the loop going.
 * cancel and resume pause and restart that loop. activate and deactivate add and remove the
 * window.
 */
package com.selrovia.writenow.service;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.selrovia.writenow.R;

public class HotspotDemoOverlay extends View {
	/**
	 * Set by activate and cleared by deactivate, so imageContainer is added to the window manager
	 * at most once and removed only while it is attached.
	 */
	private boolean active = false;

	private WindowManager windowManager;
	private WindowManager.LayoutParams overlayParameters;

	private RelativeLayout imageContainer;
	private WindowManager.LayoutParams imageContainerParameters;
	private ImageView image;

	private AnimationSet demoAnimation;
	private AnimationListener demoListener;
	private Animation translateAnimation, fadeInAnimation, fadeOutAnimation;
	private CountDownTimer repeater;

	/**
	 * Screen center in pixels, used as the end point of the slide. It is kept current by
	 * recalculateScreen.
	 */
	private float endX, endY;

	public HotspotDemoOverlay(Context context) {
		super(context);
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		// Overlay settings
		overlayParameters = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
		overlayParameters.gravity = Gravity.LEFT | Gravity.TOP;

		// Image
		image = new ImageView(context);
		image.setAlpha(180);
		image.setVisibility(View.INVISIBLE);
		image.setScaleType(ScaleType.CENTER_INSIDE);
		image.setImageResource(R.drawable.demo_finger);
		recalculateScreen();

		imageContainer = new RelativeLayout(context);
		imageContainer.addView(image, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		imageContainerParameters = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
		imageContainerParameters.gravity = Gravity.LEFT | Gravity.TOP;

		// Adds the window right away. repeater is still null here, so resume does nothing and no
		// animation runs until updateLocation is called.
		activate();

	}

	/**
	 * Restarts the loop with a new start point. Start coordinates are pixel offsets from the
	 * image's laid-out spot at the container's top-left corner. The first gesture appears only
	 * after the 3000 ms timer finishes.
	 */
	public void updateLocation(int xStart, int yStart) {
		// Clear existing animations, if any
		cancel();
		
		// Fade animation
		fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
		fadeInAnimation.setDuration(500);
		fadeInAnimation.setFillAfter(true);

		// Translate animation
		translateAnimation = new TranslateAnimation(xStart, endX, yStart, endY);
		translateAnimation.setInterpolator(new DecelerateInterpolator());
		translateAnimation.setDuration(1000);
		translateAnimation.setFillAfter(true);
		// The timeline runs like this: fade-in from 0 to 500 ms, a pause, the slide from 700 to
		// 1700 ms, then fade-out from 1900 to 2400 ms. All three steps run inside one set.
		translateAnimation.setStartOffset(700);

		// Fade animation
		fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeOutAnimation.setDuration(500);
		fadeOutAnimation.setFillAfter(true);
		fadeOutAnimation.setStartOffset(1900);

		// Animation set
		demoAnimation = new AnimationSet(false);
		demoAnimation.setAnimationListener(demoListener = new AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// When the animation finishes, hide image and start repeater
				image.setVisibility(View.INVISIBLE);
				repeater.start();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		demoAnimation.addAnimation(fadeInAnimation);
		demoAnimation.addAnimation(translateAnimation);
		demoAnimation.addAnimation(fadeOutAnimation);

		// Waits 3000 ms. The 100 ms ticks are ignored; only onFinish matters.
		repeater = new CountDownTimer(3000, 100) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				// When the repeat times out, we show the image and start
				// animation
				image.setVisibility(View.VISIBLE);
				image.startAnimation(demoAnimation);
			}
		};
		repeater.start();
	}
	
	/**
	 * For a 1080 by 1920 visible frame, this gives endX = 540 and endY = 960. It only affects
	 * slides built by later updateLocation calls.
	 */
	public void recalculateScreen() {
		Rect position = new Rect();
		getWindowVisibleDisplayFrame(position);

		// Determine end position of the animation
		endX = position.width() / 2.0f;
		endY = position.height() / 2.0f;
	}

	public void cancel() {
		if (repeater != null && image != null) {
			repeater.cancel();
			// Detaching the listener first means clearing the animation cannot start the repeater
			// again through onAnimationEnd.
			demoAnimation.setAnimationListener(null);
			image.clearAnimation();
			image.setVisibility(View.INVISIBLE);
		}
	}

	public void resume() {
		if (repeater != null) {
			// Puts back the listener that cancel removed, so the loop can continue.
			demoAnimation.setAnimationListener(demoListener);
			image.setVisibility(View.INVISIBLE);
			repeater.start();
		}
	}

	public void activate() {
		if (!active) {
			active = true;
			resume();
			windowManager.addView(imageContainer, imageContainerParameters);
		}
	}

	public void deactivate() {
		if (active) {
			active = false;
			if (repeater != null)
				repeater.cancel();
			image.setVisibility(View.INVISIBLE);
			// The timer is stopped before removal. A pending onFinish can therefore no longer
			// start the animation on a detached view.
			windowManager.removeView(imageContainer);
		}
	}
}
