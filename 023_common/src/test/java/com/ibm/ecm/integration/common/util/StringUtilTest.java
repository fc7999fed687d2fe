/*
 * Pins stringToGuid to exact braced 8-4-4-4-12 hex results for two inputs.
 */
package com.ibm.ecm.integration.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtilTest {

	@Test
	public void aStringBecomesAGuidOfEightFourFourFourAndTwelveDigits() {
		assertEquals("{17862000-0000-0000-0000-000000000000}", StringUtil.stringToGuid("abc"));
		assertEquals("{ffffffff-d804-fe19-0000-000000000000}", StringUtil.stringToGuid("negative hash"));
	}
}
