package com.ibm.ecm.integration.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.ibm.ecm.integration.common.authentication.exception.AuthenticationExceptionImpl;

import org.junit.Test;

public class CryptoHelperTest {

	@Test
	public void anObfuscatedPasswordRoundTripsAndIsNotObfuscatedTwice() {
		String once = CryptoHelper.obfuscatePassword("s}cret");
		assertNotEquals("s}cret", once);
		// Feeding the result back in must return it as is rather than processing it a second time.
		assertEquals(once, CryptoHelper.obfuscatePassword(once));
		assertEquals("s}cret", CryptoHelper.unObfuscatePassword(once));
	}

	@Test
	public void textWithoutTheMarkersIsKeptAndUndecodableTextIsRejected() {
		String encodedOnly = CryptoHelper.encodeUserPassword("plain");
		assertEquals(encodedOnly, CryptoHelper.unObfuscatePassword(encodedOnly));
		try {
			CryptoHelper.unObfuscatePassword("not base64!");
			// Reached only when no exception was thrown, which fails the test.
			fail();
		} catch (AuthenticationExceptionImpl expected) {
		}
	}
}
