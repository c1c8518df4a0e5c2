/*
 * Defines storage paths under the external storage directory, evaluated once when the class loads,
 * plus a free-space threshold. MIN_FREE_BYTES is 50 * 1024 * 1024 = 52,428,800 bytes and is not
 * final.
 */
package com.mibetro.media;

import android.os.Environment;

import java.io.File;

public class StoragePaths {
	public static final String EMPTY_STRING = null;
	//屏幕截图路径
	public static final String SNAP_DIR = Environment.getExternalStorageDirectory()+File.separator+"ZXVNMS"+File.separator+"snap";
	//录像存放路径
	public static final String RECORD_DIR = Environment.getExternalStorageDirectory()+File.separator+"ZXVNMS"+File.separator+"record/";
	//默认文件保存路径
	public static final String DEFAULT_ROOT_PATH = Environment.getExternalStorageDirectory()+File.separator+"ZXVNMS";
	//外部存储根目录
	public static final String EXTERNAL_ROOT = Environment.getExternalStorageDirectory().toString();
	//最小可用空间,低于此值不允许存储
	public static long MIN_FREE_BYTES = 50*1024*1024;
	public static Object LOCK = new Object();
}
