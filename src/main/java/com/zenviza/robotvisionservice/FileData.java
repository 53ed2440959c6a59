package com.zenviza.robotvisionservice;

public class FileData {

	private String mFileName;
	private String mFilePath;
	private String mFileSubName;
	private boolean mIsDir;

	public String getFileName() {
		return mFileName;
	}

	public void setFileName(String patternName) {
		mFileName = patternName;
	}

	public String getFilePath() {
		return mFilePath;
	}

	public void setFilePath(String patternPath) {
		mFilePath = patternPath;
	}

	public String getFileSubName() {
		return mFileSubName;
	}

	public void setFileSubName(String patternSubName) {
		mFileSubName = patternSubName;
	}

	public boolean getIsDir() {
		return mIsDir;
	}

	public void setIsDir(boolean isdir) {
		mIsDir = isdir;
	}


}
