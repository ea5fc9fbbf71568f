/*
 * Checks how Local reads codes from code update messages and unpacks a message's zip into that
 * message's folder.
 */
package com.alvatec.pocketpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class LocalTest extends AppTest {

	/**
	 * Wraps the codes in a messageinfo reply, decodes it with Server.decodeGetMessages, and stores
	 * the first message as a received one is stored.
	 */
	private void codeUpdate(String id, String codes) {
		String reply = "<a><success>1</success><messageinfo><messageid>" + id
				+ "</messageid><channel>CodeUpdate</channel>" + codes + "</messageinfo></a>";
		Message.create(app(), new Message(Server.decodeGetMessages(app(), reply).get(0))).write(app());
	}

	@Test
	public void codesFromTheLatestCodeUpdateMapToKeypadDigits() {
		Local local = app().mLocal;
		assertNull(local.readEmployeeCode());
		codeUpdate("40", "<employeecode>1</employeecode>");
		codeUpdate("41", "<employeecode>abcDEFghiJKLmnoPQRStuvWXYZ-0123456789</employeecode><managercode>-!</managercode>");
		// as a new start reads them back
		PocketPushApp.mMessages = Message.readMessagesFromDisk(app());
		// Only one message survives the read from disk, so the second code update took the first
		// one's place.
		assertEquals(1, PocketPushApp.mMessages.size());
		// Letters map to keypad digits whatever their case, abc to 2 up to wxyz to 9. Digits stay
		// and the dash is dropped, so the 26 letters give 22233344455566677778889999.
		assertEquals("22233344455566677778889999" + "0123456789", local.readEmployeeCode());
		// The manager code -! reads back as null, yet an empty employee code below reads as an
		// empty string, and Ab-1 gives 221.
		assertNull(local.readManagerCode());
		codeUpdate("42", "<employeecode></employeecode><managercode>Ab-1</managercode>");
		assertEquals("", local.readEmployeeCode());
		assertEquals("221", local.readManagerCode());
	}

	@Test
	public void zipEntriesLandInsideTheMessagesFolderOnly() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		// Besides m1 and its two pages, three entries lead out through ".." paths. One of them
		// goes into messages2, whose name begins like the messages folder's, so a check on path
		// prefixes alone would let it through.
		String[][] entries = { { "m1/", "" }, { "m1/index.html", "front" }, { "../escaped.txt", "x" },
				{ "m1/../../up.txt", "x" }, { "../messages2/y", "x" }, { "m1/terms.html", "terms" } };
		for (String[] entry : entries) {
			zip.putNextEntry(new ZipEntry(entry[0]));
			zip.write(entry[1].getBytes());
			zip.closeEntry();
		}
		zip.close();
		Local local = app().mLocal;
		local.writeMessageZip("m1", new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals("front", new String(Files.readAllBytes(Paths.get(local.getMessageIndexHtml("m1")))));
		assertEquals("terms", new String(Files.readAllBytes(Paths.get(local.getMessageTermsHtml("m1")))));
		File files = app().getFilesDir();
		assertFalse(new File(files, "escaped.txt").exists());
		assertFalse(new File(files, "up.txt").exists());
		assertFalse(new File(files, "messages2").exists());
	}
}
