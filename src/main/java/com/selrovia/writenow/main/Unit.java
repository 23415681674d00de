/*
 * Common contract that lets lists, selection, export naming and flags treat notes and folders
 * alike; the identifier characters tell a folder from a note.
 */
package com.selrovia.writenow.main;

//common unit: Note (Unit) or Folder (Unit)

public interface Unit {

    public static final char IDENTIFIER_FOLDER = 'f', IDENTIFIER_NOTE = 'n';

    public void setParentFolder(Folder folder);

    public void setSelected(boolean selected);

    public void setExportName(String newName);

    public void setFlag(int flag);

    public int getId();

    public String getName();

    public String getPreview();

    public Folder getParentFolder();

    public int getFlag();

    public boolean isSelected();

    public String getExportName();
}
