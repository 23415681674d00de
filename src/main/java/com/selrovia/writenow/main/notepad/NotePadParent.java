package com.selrovia.writenow.main.notepad;

import android.content.Context;
import android.view.View;

//a class that desires to be notified of view/edit mode (new/existing note) in NotePad
public interface NotePadParent {

	/**
	 * Receives view/edit mode changes and NotePad notification codes, with -1 meaning none.
	 */
	public void onSwitchMode(boolean viewMode);
	
	public void onNotify(int notification);
	
	public void onActionFinished(int action);
	
	public void overrideFinishButton(View.OnClickListener l);
	
	public void restoreFinishButton();
	
	public Context getContext();
	
	public void close();
}
