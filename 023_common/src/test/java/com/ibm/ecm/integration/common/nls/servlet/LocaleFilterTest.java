/*
 * Drives LocaleFilter with a before-hook whose result the test chooses and an after-hook that
 * records that it ran. The chain reads the client locale from LocaleHandlerFactory. The tests
 * check the locale seen during the request and the value after it, the mapping of a locale without
 * a language, and that the after-hook runs even when the chain is skipped.
 */
package com.ibm.ecm.integration.common.nls.servlet;

import static com.ibm.ecm.integration.common.ServletFakes.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.integration.common.ServletFakes.Response;
import com.ibm.ecm.integration.common.nls.LocaleHandlerFactory;

import java.util.Locale;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.junit.Test;

public class LocaleFilterTest {

	private Locale inChain;
	private boolean chainRan, afterRan;

	private LocaleFilter filter(final boolean proceed) {
		return new LocaleFilter() {
			public boolean beforeNextInChain(ServletRequest q, ServletResponse r) { return proceed; }
			public void afterNextInChain(ServletRequest q, ServletResponse r) { afterRan = true; }
		};
	}

	private void run(boolean proceed, Locale requestLocale) throws Exception {
		filter(proceed).doFilter(request("/app", null, requestLocale), new Response().proxy, (q, r) -> {
			chainRan = true;
			inChain = LocaleHandlerFactory.getHandler().getClientLocale();
		});
	}

	@Test
	public void theClientLocaleIsOnTheThreadForTheRequestOnly() throws Exception {
		// Picks a locale that differs from the JVM default, so the check after the request can
		// tell the two apart.
		Locale client = Locale.getDefault().equals(Locale.JAPAN) ? Locale.KOREA : Locale.JAPAN;
		run(true, client);
		assertEquals(client, inChain);
		// After the request, the handler gives the JVM default again.
		assertEquals(Locale.getDefault(), LocaleHandlerFactory.getHandler().getClientLocale());
	}

	@Test
	public void aLocaleWithoutLanguageIsMappedToASupportedOne() throws Exception {
		// Locale.ROOT has an empty language, and English is expected in its place.
		run(true, Locale.ROOT);
		assertEquals(Locale.ENGLISH, inChain);
	}

	@Test
	public void theBeforeHookCanStopTheChainButTheAfterHookStillRuns() throws Exception {
		run(false, Locale.ENGLISH);
		assertFalse(chainRan);
		assertTrue(afterRan);
	}
}
