/*
 * Streams a file from a URL into a fixed name on external storage, showing bytes received on a
 * progress dialog and stopping early when setStop(true) is called.
 */
package com.fenlavan.oncall.helper;

import android.app.ProgressDialog;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本apk到SD卡根目录的hidige_update.apk，进度显示在传入的进度条上。
 */
public class DownloadHelper {

	/**
	 * Volatile so a stop set on another thread is seen by the download loop.
	 */
	private volatile boolean stop = false;

	public void setStop(boolean stop) {
		this.stop = stop;
	}

	public boolean isStop() {
		return stop;
	}

	/** 下载到setStop(true)被调用或文件结束为止，返回下载的文件 */
	public File downloadApk(String url, ProgressDialog pd) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		pd.setMax(conn.getContentLength());
		InputStream is = conn.getInputStream();
		File file = new File(Environment.getExternalStorageDirectory(), "hidige_update.apk");
		FileOutputStream fos = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[4096];
			int total = 0;
			int len;
			// Stop is checked before each read; after a stop the partly written file is still
			// returned.
			while (!stop && (len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				total += len;
				pd.setProgress(total);
			}
		} finally {
			// Streams and connection are closed on both normal end and exception.
			fos.close();
			is.close();
			conn.disconnect();
		}
		return file;
	}
}
