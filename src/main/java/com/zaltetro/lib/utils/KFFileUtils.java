/*
 * File helpers for chat media: open an image in an external viewer, build the local path for
 * received voice files, and download a URL to a file.
 */
package com.zaltetro.lib.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class KFFileUtils {

	// 查看大图
	public static void viewLargeImage(File file, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "image/*");
		context.startActivity(intent);
	}

	// 收到的语音文件的本地保存路径
	public static String getVoiceWritePath(String fileName) {
		return new File(Environment.getExternalStorageDirectory(), "zaltetro/voice/" + fileName).getAbsolutePath();
	}

	// 下载url到文件，下载完整后才出现该文件
	public static void download(String url, File file) throws IOException {
		// Parent folders are created first so the output stream can open.
		file.getParentFile().mkdirs();
		// Writing to a ".tmp" sibling and renaming at the end means the target name only appears
		// after a full copy. KFImageLoader, which treats an existing file as cached, therefore
		// does not see a half-written file under that name.
		File tmpFile = new File(file.getPath() + ".tmp");
		try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(tmpFile)) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		}
		tmpFile.renameTo(file);
	}
}
