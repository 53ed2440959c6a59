/*
 * Immutable pair of a tree root string and a selected index, with -1 meaning none.
 */
package com.zenviza.robotvisionservice;

public class TreeData {

	private String mTreeRoot = "";
	private int    mTreeSelected = -1;

	public TreeData(String root,int selected) {
		mTreeRoot = root;
		mTreeSelected = selected;
	}
	
	public String getTreeRoot() {
		return mTreeRoot;
	}

	public int getTreeSelected() {
		return mTreeSelected;
	}
}
