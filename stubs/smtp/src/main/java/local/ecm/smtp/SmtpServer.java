/*
 * Stand-in for the SMTP mail server the web app sends its e-mail to (the JNDI mail session
 * mail/CNMailSession bound in 001_com/src/main/jetty/stand-ins.xml): the served subethasmtp server on
 * port 2525 of this machine. It keeps the mails it receives in memory and tells each one on the console.
 */
package local.ecm.smtp;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.subethamail.smtp.server.SMTPServer;

public final class SmtpServer {
	public static final int PORT = 2525;

	private static final List<Mail> MAILS = new CopyOnWriteArrayList<Mail>();
	private static SMTPServer server;

	/** A received mail: the envelope sender and recipient, and the message as sent (headers and body). */
	public static final class Mail {
		public final String from;
		public final String to;
		public final String message;

		Mail(String from, String to, String message) {
			this.from = from;
			this.to = to;
			this.message = message;
		}
	}

	private SmtpServer() {
	}

	public static synchronized void start() {
		if (server != null)
			return;
		server = SMTPServer.port(PORT).bindAddress(InetAddress.getLoopbackAddress()).messageHandler((context, from, to, data) -> {
			Mail mail = new Mail(from, to, new String(data, StandardCharsets.UTF_8));
			MAILS.add(mail);
			String subject = "no subject";
			for (String line : mail.message.split("\r\n")) {
				if (line.isEmpty())
					break;
				if (line.startsWith("Subject:"))
					subject = line;
			}
			System.out.println("SMTP stand-in: mail from " + from + " to " + to + ", " + subject + ", " + data.length + " bytes");
		}).build();
		server.start();
	}

	/** The mails received since the start, oldest first. */
	public static List<Mail> mails() {
		return MAILS;
	}
}
