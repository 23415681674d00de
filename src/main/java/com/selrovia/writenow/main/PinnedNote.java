/*
 * Immutable pair of a notification id and a pin method, serialized by toString as "id,method".
 */
package com.selrovia.writenow.main;

class PinnedNote {

	public PinnedNote(int id, int method){
		this.id = id;
		this.method = method;
	}
	
	public int getId() {
		return id;
	}

	public int getMethod() {
		return method;
	}

	private int id;
	private int method;
	
	public String toString(){
		return id + "," + method;
	}
	
}
