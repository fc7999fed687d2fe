/*
 * With a bundle that does not exist, getMessage returns a marker built from the message number,
 * with each insert listed by index after it, instead of throwing.
 */
package com.ibm.ecm.integration.common.nls;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class NLSUtilTest {

	@Test
	public void aMissingMessageGivesAMarkerWithItsInsertsInsteadOfFailing() {
		assertEquals("???42???", NLSUtil.getMessage(Locale.ENGLISH, "no.such.Bundle", 42));
		assertEquals("??? 500 ???, [0] = x, [1] = y",
				NLSUtil.getMessage(Locale.ENGLISH, "no.such.Bundle", 500, new String[] { "x", "y" }));
	}
}
