/*
 * Checks that the employee and manager codes are absent on a fresh app and read as the expected
 * digit strings after one poll.
 */
package com.alvatec.pocketpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CodesTest extends PushServerTest {

	@Test
	public void codeUpdateGivesCodesAsKeypadDigits() throws Exception {
		Local local = app().mLocal;
		// Main has no codes of its own
		assertNull(local.readEmployeeCode());
		assertNull(local.readManagerCode());
		poll();
		assertEquals("782331", local.readEmployeeCode());
		assertEquals("267799", local.readManagerCode());
	}
}
