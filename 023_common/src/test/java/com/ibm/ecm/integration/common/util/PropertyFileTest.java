/*
 * Checks that PropertyFile edits keep the file's layout when stored, and that toString masks
 * values whose keys name a password.
 */
package com.ibm.ecm.integration.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class PropertyFileTest {

	/**
	 * Feeds the text as UTF-8 bytes through load, the same stream path a file would take.
	 */
	private static PropertyFile load(String text) throws Exception {
		PropertyFile file = new PropertyFile();
		file.load(new ByteArrayInputStream(text.getBytes("UTF-8")));
		return file;
	}

	@Test
	public void editedFilesKeepTheirCommentsBlankLinesAndOrder() throws Exception {
		// The text has a comment, a blank line, a line without a separator, and a value that
		// itself holds '='.
		PropertyFile file = load("# head\n\na = 1\nno separator\nb=x=y\n");
		file.setProperty("a", "2");
		file.renameProperty("b", "c");
		file.addProperty("d", "4", null);
		file.removeProperty("a");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		file.store(out);
		// Removing a drops its line, the separator-less line is not stored, c keeps x=y, and d,
		// added with a null comment, is written under "# Property d"; separators are normalised so
		// this holds on any platform.
		assertEquals("# head\n\nc = x=y\n# Property d\nd = 4\n", out.toString("UTF-8").replace(System.lineSeparator(), "\n"));
	}

	@Test
	public void passwordValuesAreMaskedWhenDumped() throws Exception {
		String dump = load("db.password = hidden\nuser = u\n").toString();
		// The dump keeps the key but replaces only the password value with asterisks.
		assertTrue(dump, dump.contains("db.password = ********") && dump.contains("user = u"));
		assertFalse(dump, dump.contains("hidden"));
	}

	@Test
	public void camelCasePasswordValuesAreMaskedWhenDumped() throws Exception {
		String dump = load("proxyPassword = hidden\nuserPasswd = hidden2\n").toString();
		assertTrue(dump, dump.contains("proxyPassword = ********") && dump.contains("userPasswd = ********"));
		assertFalse(dump, dump.contains("hidden"));
	}

	@Test
	public void aNewPropertySetOnALoadedFileIsStored() throws Exception {
		PropertyFile file = load("# head\na = 1\n");
		file.setProperty("b", "2");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		file.store(out);
		// A key missing from the loaded text is appended after the existing lines.
		assertEquals("# head\na = 1\nb = 2\n", out.toString("UTF-8").replace(System.lineSeparator(), "\n"));
	}
}
