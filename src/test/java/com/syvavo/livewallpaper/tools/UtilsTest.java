/*
 * Writes a string to a file in a temporary folder through Utils and reads it back, checking the
 * returned path and the content.
 */
package com.syvavo.livewallpaper.tools;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aStringWrittenToAnExternalFileIsInTheReturnedFile() {
		String path = new File(tmp.getRoot(), "content.json").getPath();
		File written = Utils.writeStringToExternalFile(path, "{\"a\":1}");
		assertEquals(path, written.getPath());
		// The expected text has a trailing newline that the written string lacks.
		assertEquals("{\"a\":1}\n", Utils.readStringFromExternalFile(written.getPath()));
	}
}
