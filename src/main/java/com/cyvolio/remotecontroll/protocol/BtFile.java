/*
 * Serializable path and name entry with a directory flag; clone builds a field-by-field copy
 * without calling super.clone.
 */
package com.cyvolio.remotecontroll.protocol;

import java.io.Serializable;

public class BtFile implements Serializable{
	public  boolean isDir=false;
	public String filePath;
	public String fileName;

	@Override
	public BtFile clone() throws CloneNotSupportedException {
		BtFile child = new BtFile();
		child.isDir=this.isDir;
		child.fileName=this.fileName;
		child.filePath=this.filePath;
		return child;
	}
}
