package com.ibm.ecm.datacap.web.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A local file cache for batch images read from wTM. Each image is kept under the web application
 * root in dcimagecache, in a file named after a digest of its image id (the wTM API path, with
 * "/thumbnail" appended for thumbnails), so any API path gives a valid file name.
 */
public class BatchImageLocalManager {

	private static final String CACHE_FOLDER = "dcimagecache";

	private BatchImageLocalManager() {
	}

	/**
	 * Stores the image content for the image id. An earlier copy is replaced.
	 */
	public static void writeImageContentToLocal(String rootPath, String imageId, ByteArrayOutputStream content) throws IOException {
		File folder = new File(rootPath, CACHE_FOLDER);
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("Cannot create the image cache folder " + folder.getPath());
		}
		File target = getImageFile(rootPath, imageId);
		File temp = new File(folder, target.getName() + ".tmp");
		OutputStream out = new FileOutputStream(temp);
		try {
			content.writeTo(out);
		} finally {
			out.close();
		}
		if (!temp.renameTo(target)) {
			target.delete();
			if (!temp.renameTo(target)) {
				temp.delete();
				throw new IOException("Cannot store the image " + imageId + " in the image cache");
			}
		}
	}

	/**
	 * Returns the cached content of the image id, or null when it is not cached or cannot be read.
	 */
	public static InputStream readImageContentFromLocal(String rootPath, String imageId) {
		File file = getImageFile(rootPath, imageId);
		if (!file.isFile()) {
			return null;
		}
		try {
			InputStream in = new FileInputStream(file);
			try {
				ByteArrayOutputStream content = new ByteArrayOutputStream((int) file.length());
				byte[] buffer = new byte[4096];
				int readLen;
				while ((readLen = in.read(buffer)) != -1) {
					content.write(buffer, 0, readLen);
				}
				return new ByteArrayInputStream(content.toByteArray());
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	private static File getImageFile(String rootPath, String imageId) {
		return new File(new File(rootPath, CACHE_FOLDER), digest(imageId));
	}

	private static String digest(String imageId) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(imageId.getBytes("UTF-8"));
			StringBuilder name = new StringBuilder();
			for (byte b : hash) {
				name.append(String.format("%02x", b & 0xff));
			}
			return name.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
