/*
 * Holds one menu entry's title and icon resource id, plus an optional numeric id that stays 0 when
 * the two-argument constructor is used.
 */
package com.selrovia.writenow.userinterface.components;

public class ListDialogMenuItem
{
	private String title;
	private int iconResource;
	
	private int id;
	
	public ListDialogMenuItem(String title, int iconResource)
	{
		this.title = title;
		this.iconResource = iconResource;
	}
	
	public ListDialogMenuItem(String title, int iconResource, int id)
	{
		this.title = title;
		this.iconResource = iconResource;
		
		this.id = id;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public int getIconResource()
	{
		return iconResource;
	}
	
	public int getId()
	{
		return id;
	}
}
