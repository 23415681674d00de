package com.selrovia.writenow.userinterface.body;

/**
 * A single checklist row holding a name and a checked flag. Both fields are mutable, and edits
 * made through the dialogs change the instance directly.
 */
public class ChecklistItem {

	private String itemName;
	private boolean checked;

	// constructor
	public ChecklistItem(String itemName) {
		this.itemName = itemName;
		this.checked = false;
	}
	
	// constructor (with checked flag specified)
	public ChecklistItem(String itemName, boolean checked){
		this.itemName = itemName;
		this.checked = checked;
	}
	
	public void setItemName(String itemName){
		this.itemName = itemName;
	}
	
	public void setChecked(boolean checked){
		this.checked = checked;
	}

	// gets the checklist item's name
	public String getItemName() {
		return itemName;
	}
	
	// return if the checklist item is checked or not
	public boolean isChecked(){
		return checked;
	}
}
