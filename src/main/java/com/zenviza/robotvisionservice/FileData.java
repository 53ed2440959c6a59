/*
 * Mutable holder for one file entry: its name, path, sub-name and whether it is a directory, set
 * and read through plain accessors.
 */
package com.zenviza.robotvisionservice;

public class FileData {

	private String mFileName;
	private String mFilePath;
	private String mFileSubName;
	private boolean mIsDir;

	public String getFileName() {
		return mFileName;
	}

	public void setFileName(String fileName) {
		mFileName = fileName;
	}

	public String getFilePath() {
		return mFilePath;
	}

	public void setFilePath(String filePath) {
		mFilePath = filePath;
	}

	public String getFileSubName() {
		return mFileSubName;
	}

	public void setFileSubName(String fileSubName) {
		mFileSubName = fileSubName;
	}

	public boolean getIsDir() {
		return mIsDir;
	}

	public void setIsDir(boolean isdir) {
		mIsDir = isdir;
	}


}
