package com.selrovia.writenow.userinterface.components;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selrovia.writenow.R;

import java.util.ArrayList;

/**
 * This class is a UI component in the Write Now application. It offers 
 * users visual orientation of their screen progress through the main window
 * of the application.
 */

public class ScreenIndexBar extends LinearLayout {
	
	private Context context;
	private SnappingHorizontalScroller scroller;
	private ArrayList<ImageView> screens;
	
	/**
	 * Creates a ScreenIndexBar. These UI components are used to provide 
	 * feedback to a user on what screen of a series they are viewing
	 * @param context The application context that this ScreenIndexBar will use
	 */
	public ScreenIndexBar(Context context) {
		super(context);
		this.context = context;
		setOrientation(LinearLayout.HORIZONTAL);
	}
		
	/**
	 * This method sets the SnappingHorizontalScroller for this component.
	 * @param scroller The SnappingHorizontalScroller to use for this ScreenIndexBar
	 */
	public void setHorizontalScroller(SnappingHorizontalScroller scroller){
		
		this.scroller = scroller;
		// Each call starts a new marker list and removes the old markers, so the bar can be
		// pointed at another scroller.
		screens = new ArrayList<ImageView>();
	    setGravity(Gravity.CENTER);
	    
	    LinearLayout.LayoutParams screenMarkerLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    screenMarkerLayout.rightMargin = 10;
	    screenMarkerLayout.leftMargin = 10;
	    screenMarkerLayout.topMargin = 5;
	    screenMarkerLayout.bottomMargin = 10;
	    
	    removeAllViews();
	    
	    // One marker is made per child of the scroller, counted when this is called. Screens added
	    // later get no marker.
	    for(int i = 0; i < scroller.getChildCount(); i++){
	    	ImageView marker = new ImageView(context);
	    	marker.setImageResource(R.drawable.deselected_marker);
	    	screens.add(marker);
	    	addView(marker, screenMarkerLayout);
	    }
	    
	    // This replaces any screen-switch listener already set on the scroller.
	    scroller.setOnScreenSwitchListener(new SnappingHorizontalScroller.OnScreenSwitchListener(){

			public void onStartSwitching(int screenIndex) {
			}

			public void onScreenSwitched(int screenIndex) {
				updateMarkers();
			}
	    	
	    });
	    
	    updateMarkers();
	    
	}
	
	private void updateMarkers(){
		
		if(scroller != null){
			
			for(int i = 0; i < screens.size(); i++){
				
				// Only the current screen's marker is shown as selected; every other one is
				// deselected.
				if(i != scroller.getCurrentScreen()){
					screens.get(i).setImageResource(R.drawable.deselected_marker);
				}else{
					screens.get(i).setImageResource(R.drawable.selected_marker);
				}
				
			}
			
		}
		
	}
	
}
