package com.taldaro.android.stock.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 下载文件到外部存储
 */
public class HttpDownLoader {

	/**
	 * 下载url到SD卡的 path + fileName
	 * @return 0 下载成功，1 文件已存在，-1 下载失败
	 */
	public int downFile(String url, String path, String fileName) {
		File file = new File(Environment.getExternalStorageDirectory(), path + fileName);
		if (file.exists()) {
			return 1;
		}
		InputStream input = NetWork.getStream(url);
		if (input == null) {
			return -1;
		}
		try {
			file.getParentFile().mkdirs();
			OutputStream output = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[4096];
				int n;
				while ((n = input.read(buffer)) != -1) {
					output.write(buffer, 0, n);
				}
			} finally {
				output.close();
				input.close();
			}
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			file.delete();
			return -1;
		}
	}

}
