/*
 * Gives each install a stable id. The first call writes a random UUID to a file in the app's files
 * directory; later calls and later processes read that file back. The result is cached in a static
 * field.
 */
package com.syvavo.livewallpaper.tools;

import com.syvavo.livewallpaper.marvel_avengers.CustomApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class Installation {

	private static final String INSTALLATION = "INSTALLATION";
	private static String sId = null;

	/**
	 * One id per install: a random UUID written to the app's files dir on the first call and read
	 * back from there afterwards. Needs CustomApplication to have been created.
	 */
	public synchronized static String id() {
		// synchronized together with the cache means two threads never both create the file in one
		// process.
		if (sId == null) {
			File installation = new File(CustomApplication.getContext().getFilesDir(), INSTALLATION);
			try {
				if (!installation.exists()) {
					FileOutputStream out = new FileOutputStream(installation);
					try {
						out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
					} finally {
						out.close();
					}
				}
				FileInputStream in = new FileInputStream(installation);
				try {
					// A UUID string is 36 ASCII characters, so a file written here yields a
					// 36-byte buffer.
					byte[] bytes = new byte[(int) installation.length()];
					int read = 0;
					while (read < bytes.length) {
						int n = in.read(bytes, read, bytes.length - read);
						if (n < 0) {
							break;
						}
						read += n;
					}
					sId = new String(bytes, 0, read, "UTF-8");
				} finally {
					in.close();
				}
			} catch (IOException e) {
				// An I/O failure surfaces as an unchecked exception and leaves sId null, so the
				// next call tries again.
				throw new RuntimeException(e);
			}
		}
		return sId;
	}
}
