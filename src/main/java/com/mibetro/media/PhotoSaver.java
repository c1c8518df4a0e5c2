/*
 * Saves a Bitmap as a JPEG named after the current time, registers it with the media store and
 * reports the outcome as an integer code. run calls saveBitmap, then sends that code to the
 * Handler as the message what. saveBitmap checks the inherited storage state, free space and the
 * target directory before writing. getStatus and setStatus are overridden to use resultCode, so
 * the code set by each step is what run and the return value see.
 */
package com.mibetro.media;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 保存图片到存储并插入媒体库
 *
 */
public class PhotoSaver extends StorageState implements Runnable {
	/**
	 * 0x7000 means success, and 0x7001 means free space is below StoragePaths.MIN_FREE_BYTES.
	 * 0x7014 means the directory could not be created, and 0x7004 means an IOException while
	 * writing. Other values come from StorageState when storage is not mounted.
	 */
	private int resultCode = 0x7000;
	private String lineSeparator = "\r\n";
	private FileOutputStream	stream = null;
	private String savePath = null;
	private Bitmap bitmap = null;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
	private Handler handler = null;
	private Context context = null;
	
	public PhotoSaver(){
		
	}
	public PhotoSaver(String savePath,Bitmap bitmap,Handler handler){
		Log.v("FileMange", "constructor");
		this.savePath = savePath;
		this.bitmap = bitmap;
		this.handler = handler;
	}
	@Override
	public void run() {
		Log.v("FileMange", "start");
		saveBitmap(savePath, bitmap);	
		handler.sendEmptyMessage(resultCode);
	}
	//插入媒体库
	private void insertIntoMediaStore(String filePath){
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, filePath);
		// setContext must have been called before saving, since context is dereferenced here.
		Uri imageFileUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);
		Log.i("Media","insert jpg:"+imageFileUri.toString());
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		context.sendBroadcast(mediaScanIntent.setData(Uri.parse("file://" + filePath)));	
	}
	/**
	 * 以当前时间命名,保存jpg文件到指定目录
	 * @param path
	 * @param bitmap
	 * @return
	 */
	public boolean saveBitmap(String path,Bitmap bitmap){
		FileOutputStream stream = null;
		if(isMounted()){
			try {
				//检查可用空间
				String storageDirectory = Environment.getExternalStorageDirectory().getPath();
				StatFs stats = new StatFs(storageDirectory);
				// The block size is cast to long so large volumes do not overflow int.
				long availableSpace = (long)stats.getBlockSize()*stats.getAvailableBlocks();
				if (availableSpace < StoragePaths.MIN_FREE_BYTES) {
					setStatus(0x7001);
				} else {
					if (!ensureDirectory(path)){
						setStatus(0x7014);
					} else {
						// Millisecond timestamps name the file. A second save in the same
						// millisecond reuses the name and, with append false, overwrites the file.
						String filePath = path+File.separator+dateFormat.format(new Date())+".jpg";
						stream = new FileOutputStream(filePath, false);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);//压缩成jpeg格式的图片文件
						stream.flush();
						setStatus(0x7000);
						//插入媒体库
						insertIntoMediaStore(filePath);
					}
				}
			} catch (IOException e) {
				setStatus(0x7004);
				e.printStackTrace();
			} finally {
				try {
					if (stream != null) {
						stream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			// isMounted set the parent's private status, which the overridden getStatus hides, so
			// super.getStatus() copies that code into resultCode.
			setStatus(super.getStatus());
		}
		return resultCode == 0x7000;
	}
	//确保目录存在,文件夹不存在,则建立文件夹
	private boolean ensureDirectory(String directory){
		boolean isDirectoryExist = true;
		File file = new File(directory);
		if (!file.exists()) {
			isDirectoryExist = file.mkdirs();
		}
		return isDirectoryExist;
	}
	//设置上下文
	public void setContext(Context context){
		this.context = context;
	}
	@Override
	public int getStatus() {
		return resultCode;
	}
	@Override
	public void setStatus(int status) {
		this.resultCode = status;
	}
}
