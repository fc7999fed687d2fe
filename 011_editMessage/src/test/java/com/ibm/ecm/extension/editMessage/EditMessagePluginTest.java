/*
 * Runs the EditMessage plug-in as the web app does: its event handlers are registered with
 * EventManager before each test and removed after it. One test sends an exception through
 * BaseMediator.addError and expects its text as the error's explanation, then passes a response
 * through the /p8/addItem filter and expects it unchanged. The other tests send ActionMessages
 * through EventUtil.sendMessage. A message that already has an explanation, has no exception, or
 * has an exception without text must come back unchanged.
 */
package com.ibm.ecm.extension.editMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.event.EventManager;
import com.ibm.ecm.event.messages.ActionMessage;
import com.ibm.ecm.extension.PluginResponseFilter;
import com.ibm.ecm.extension.PluginWeb;
import com.ibm.ecm.jaxrs.util.MessageResources;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.util.EventUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The p8/addItem response filter and the action-message handler, as the web app runs them. */
public class EditMessagePluginTest {
	/**
	 * JUnit makes a new instance for each test, so register and unregister read the handler
	 * classes of the same plug-in object.
	 */
	private final EditMessagePlugin plugin = new EditMessagePlugin();

	/**
	 * Each handler class must register with success before the test body runs.
	 */
	@Before
	public void register() {
		// what the web app's plug-in loader does with the plug-in's event handlers
		for (Class<?> handler : plugin.getEventHandlers())
			assertTrue(EventManager.registerHandler(handler));
	}

	/**
	 * Handlers are removed after each test, so a message sent elsewhere through the same
	 * EventManager does not reach them.
	 */
	@After
	public void unregister() {
		for (Class<?> handler : plugin.getEventHandlers())
			EventManager.unregisterHandler(handler);
	}

	@Test
	public void theExceptionTextBecomesTheExplanationAndTheAddItemFilterLeavesTheResponse() throws Exception {
		PluginWeb.configure();
		PluginWeb web = new PluginWeb();
		BaseMediator mediator = new BaseMediator(web.request, MessageResources.getGlobalMessageResources(web.request), Locale.ENGLISH);
		// what the web app does with the exception an action throws
		mediator.addError(new IllegalStateException("Quota exceeded"), "error.exception.general", "Quota exceeded");
		// The first error keeps the generic text, while the exception's text becomes its
		// explanation.
		JSONObject error = (JSONObject) ((JSONArray) mediator.toJSONObject().get("errors")).get(0);
		assertEquals("An error occurred.", error.get("text"));
		assertEquals("Quota exceeded", error.get("explanation"));

		PluginResponseFilter filter = plugin.getResponseFilters()[0];
		assertEquals("/p8/addItem", filter.getFilteredServices()[0]);
		JSONObject response = JSONObject.parse("{\"rows\":[1]}");
		// The filter is given a null request, and the response JSON must come back exactly as it
		// was.
		filter.filter("p8", new PluginWeb("repositoryId", "p8repo").callbacks(plugin), null, response);
		assertEquals("{\"rows\":[1]}", response.toString());
	}

	@Test
	public void aMessageWithAnExplanationOrWithoutExceptionTextStays() {
		ActionMessage explained = new ActionMessage(1, "t", "Given", null, null, new RuntimeException("x"));
		ActionMessage noException = new ActionMessage(2, "t", null, null, null);
		ActionMessage noText = new ActionMessage(3, "t", null, null, null, new RuntimeException());
		// Each of the three messages is sent in turn, and none may be marked changed.
		for (ActionMessage message : new ActionMessage[] { explained, noException, noText }) {
			EventUtil.sendMessage(message);
			assertFalse(message.hasChanged());
		}
		// The explanation given in the constructor is still in the message's data.
		assertEquals("Given", explained.data().get(ActionMessage.EXPLANATION));
	}

	@Test
	public void aMessageReadButNotEditedHasNotChanged() {
		ActionMessage message = new ActionMessage(2, "t", null, null, null);
		EventUtil.sendMessage(message);
		// A null user response reads back as an empty string, and reading data alone does not mark
		// the message changed.
		assertEquals("", message.data().get(ActionMessage.USER_RESPONSE));
		assertFalse(message.hasChanged());
	}
}
