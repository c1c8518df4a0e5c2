/*
 * Translates the external storage state into a hex status code kept in status. isMounted returns
 * true only for MEDIA_MOUNTED, and each other listed state records its own code. A mounted or
 * unlisted state leaves the previous code unchanged. Subclasses may override getStatus and
 * setStatus, as PhotoSaver does.
 */
package com.mibetro.media;

import android.os.Environment;

/**
 * 检查设备存储的状态
 *
 */
public class StorageState {
	//返回错误码属性
	private int status = 0x7000;
	/**
	 * 是否挂在成功了
	 */
	public boolean isMounted(){
		boolean result = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_BAD_REMOVAL.equals(state)) {//存储设备错误，使用这个命令删除了主存储器
			status = 0x7008;
		}else if (Environment.MEDIA_CHECKING.equals(state)) {//主存储器存在，正在检测错误
			status = 0x7011;
		}else if (Environment.MEDIA_MOUNTED.equals(state)) {//主存储器存在，并且挂载读写
			result = true;
		}else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {//主存储器存在，但只读
			status = 0x7006;
		}else if (Environment.MEDIA_NOFS.endsWith(state)) {//主存储器存在，但是空白或使用在不支持的文件系统
			status = 0x7010;
		}else if (Environment.MEDIA_REMOVED.equals(state)) {//主存储不存在
			status = 0x7013;
		}else if (Environment.MEDIA_SHARED.equals(state)) {//主存储器存在，但是作为一个USB大容量存储器
			status = 0x7007;
		}else if (Environment.MEDIA_UNMOUNTABLE.equals(state)) {//主存储器存在，但是无法挂载
			status = 0x7009;
		}else if (Environment.MEDIA_UNMOUNTED.equals(state)) {//主存储器存在，但没有被挂载
			status = 0x7012;
		}
		return result;
	}
	
	/**
	 * 当前状态
	 */
	public int getStatus(){
		return status;
	}
	
	/**
	 * 设置状态
	 */
	public void setStatus(int status){
		this.status = status;
	}
}
