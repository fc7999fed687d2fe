/*
 * Checks that MailSender sends mail only when the session it gets from the naming context has a
 * sender address, and checks what the sent message carries. jndi builds a real javax.mail Session
 * whose transport is RecordingTransport and serves it from a proxy Context. MailSender.init is
 * called with a new context before each send.
 */
package com.ibm.ecm.task.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.task.ContextParams;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Provider;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.naming.Context;

import org.junit.Test;

public class MailSenderTest {

	/** Keeps the messages instead of talking to an SMTP server. */
	public static class RecordingTransport extends Transport {
		/**
		 * Static and never cleared, so the test relies on the first send, which has no sender,
		 * adding nothing before it reads index 0.
		 */
		static final List<Message> SENT = new CopyOnWriteArrayList<Message>();

		public RecordingTransport(Session session, URLName url) {
			super(session, url);
		}

		/**
		 * Always reports a successful connection, so sending needs no server.
		 */
		protected boolean protocolConnect(String host, int port, String user, String password) {
			return true;
		}

		public void sendMessage(Message message, Address[] addresses) {
			SENT.add(message);
		}
	}

	private static Context jndi(String from) {
		Properties props = new Properties();
		props.put("mail.transport.protocol", "smtp");
		props.put("mail.smtp.host", "localhost");
		if (from != null)
			props.put("mail.from", from);
		final Session session = Session.getInstance(props);
		session.addProvider(new Provider(Provider.Type.TRANSPORT, "recording", RecordingTransport.class.getName(), "test", "1"));
		// Addresses of type rfc822, which is the type Internet addresses report, are routed to the
		// recording provider instead of the SMTP transport.
		session.setProtocolForAddress("rfc822", "recording");
		// Answers a lookup of the configured JNDI name with the session and returns null for every
		// other method call and name.
		return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class },
				(p, m, a) -> m.getName().equals("lookup") && "mail/TaskManager".equals(a[0]) ? session : null);
	}

	@Test
	public void onlyACompleteMailSessionSendsNotificationsFromItsSender() throws Exception {
		ContextParams.getShardInstance().setLogfileDirectory(new File("target"));
		// The name set here must match the one the proxy context answers, or the lookup returns
		// null.
		ContextParams.getShardInstance().setMailSessionJNDI("mail/TaskManager");
		List<String> recipients = Arrays.asList("a@example.com", "b@example.com");

		MailSender.init(jndi(null));
		MailSender.sendMail(recipients, "ignored", "body");
		assertTrue(RecordingTransport.SENT.isEmpty());

		MailSender.init(jndi("tasks@example.com"));
		MailSender.sendMail(recipients, "Task T1 completed!", "<b>done</b>");
		Message sent = RecordingTransport.SENT.get(0);
		assertEquals("tasks@example.com", sent.getFrom()[0].toString());
		assertEquals(2, sent.getRecipients(Message.RecipientType.TO).length);
		assertEquals("Task T1 completed!", sent.getSubject());
		assertTrue(sent.getContentType().startsWith("text/html"));
	}
}
