/*
 * Builds and sends a MIME email over SMTP with Jakarta Mail. send first creates a session from the
 * SMTP configuration, falling back to a new default configuration when it is null. It then builds
 * the body and attachments, sets the sender, optional reply-to, recipients and sent date, and
 * hands the message to Transport. The body is a mixed multipart whose first part wraps an
 * alternative multipart of the plain and HTML texts, followed by one part per file-document
 * attachment. Attachment content is read with the context given at construction, and each failure
 * is rethrown as a CoreException naming its step.
 */
package com.dravivo.modules.email;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.core.CoreException;
import com.dravivo.modules.email.interfaces.ISMTPConfiguration;
import com.dravivo.systemwideinterfaces.DravivoException;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import jakarta.activation.DataHandler;
import jakarta.activation.MimetypesFileTypeMap;
import jakarta.mail.Authenticator;
import jakarta.mail.BodyPart;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Date;
import java.util.List;
import java.util.Properties;

public class Sender {
	private final IContext context;
	private final LocalComponent component;

	/**
	 * Returns the configured SMTP user name and password when the session asks for credentials; it
	 * is installed only when a user name is configured.
	 */
	class MailAuthenticator extends Authenticator {
		String userName;

		String password;

		MailAuthenticator(String userName, String password) {
			this.userName = userName;
			this.password = password;
		}

		@Override
		protected PasswordAuthentication getPasswordAuthentication() {
			return new PasswordAuthentication(userName, password);
		}
	}

	public Sender(LocalComponent component, IContext context) {
		this.component = component;
		this.context = context;
	}

	/**
	 * Null recipient lists are skipped, but all three being null is rejected; empty lists are
	 * accepted. Any failure after the message is built, including address parsing and transport
	 * errors, is wrapped in one 'Error sending email' CoreException.
	 */
	public void send(ISMTPConfiguration smtpConfiguration, Message emailMessage, String subject, List<String> to, List<String> cc, List<String> bcc, List<IDravivoObject> attachments)
			throws CoreException {

		MimeMessage mailMessage = prepareEmailMessageWithoutRecipients(emailMessage, subject, attachments, getEmailSession(smtpConfiguration));
		try {			
			addSenderToMessage(smtpConfiguration, mailMessage);	
			addReplyToAddressToMessage(smtpConfiguration, mailMessage);
			
			addRecipientsToMessage(to, cc, bcc, mailMessage);
			
			mailMessage.setSentDate(new Date());
			sendMessage(mailMessage);
			
		} catch (Exception e) {
			throw new CoreException("Error sending email", e);
		}
	}

	private MimeMessage prepareEmailMessageWithoutRecipients(Message emailMessage, String subject, List<IDravivoObject> attachments, Session emailSession) throws CoreException {
		MimeMessage mailMessage = new MimeMessage(emailSession);
		try {
			mailMessage.setSubject(subject);
			MimeMultipart multipart = prepareMultiPart(emailMessage);
			setAttachments(attachments, multipart);
			mailMessage.setContent(multipart);
			// saveChanges writes the headers derived from the multipart content, such as
			// Content-Type, before the addresses are added.
			mailMessage.saveChanges();
			return mailMessage;
		} catch (Exception e) {
			throw new CoreException("Error creating email document.", e);
		}
	}

	private void addSenderToMessage(ISMTPConfiguration smtpConfiguration, MimeMessage mailMessage) throws CoreException {
		String from = smtpConfiguration.getFromAddress();
		try {
			// Any failure to parse the configured from address surfaces as a CoreException that
			// quotes the value.
			mailMessage.setFrom(new InternetAddress(from));					
		} catch (Exception e) {
			throw new CoreException("Incorrect from address: " + from + '.', e);
		}
	}
	
	private void addReplyToAddressToMessage(ISMTPConfiguration smtpConfiguration, MimeMessage mailMessage) throws CoreException {
		String replyTo = smtpConfiguration.getReplyToAddress();
		// Reply-To is set only when a non-empty value is configured; otherwise the header is left
		// out.
		if(replyTo != null && !"".equals(replyTo)) {
			try {
				InternetAddress replyToAddress = new InternetAddress(replyTo);
				mailMessage.setReplyTo(new InternetAddress[]{ replyToAddress });
			} catch (MessagingException e) {
				throw new CoreException("Incorrect reply to address: " + replyTo + '.', e);
			}
		}
	}
	
	private void addRecipientsToMessage(List<String> to, List<String> cc, List<String> bcc, MimeMessage mailMessage) throws CoreException, MessagingException {
		if (to == null && cc == null && bcc == null) {
			throw new CoreException("No recipients given, cannot send email.");
		}
		
		addRecipients(to, mailMessage, jakarta.mail.Message.RecipientType.TO);
		addRecipients(cc, mailMessage, jakarta.mail.Message.RecipientType.CC);
		addRecipients(bcc, mailMessage, jakarta.mail.Message.RecipientType.BCC);
	}
	
	/**
	 * addRecipients appends to any recipients already present for that type rather than replacing
	 * them.
	 */
	private void addRecipients(List<String> addresses, MimeMessage mailMessage, jakarta.mail.Message.RecipientType recipientType) throws MessagingException {
		if (addresses != null) {
			mailMessage.addRecipients(recipientType, toInternetAddress(addresses));			
		}
	}

	/**
	 * Transport.send runs inside AccessController.doPrivileged so it uses this class's permissions
	 * under a security manager. A MessagingException comes back wrapped in
	 * PrivilegedActionException, which send wraps again.
	 */
	private void sendMessage(final MimeMessage mailMessage) throws PrivilegedActionException {
		AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
			public Object run() throws MessagingException {
				Transport.send(mailMessage);
				return null;
			}
		});
	}

	/**
	 * Parses each string into its own address in list order; the first invalid string throws
	 * AddressException and stops the conversion.
	 */
	private InternetAddress[] toInternetAddress(List<String> arr) throws AddressException {
		InternetAddress[] temp = new InternetAddress[arr.size()];
		int count = 0;
		for (String v : arr) {
			temp[count++] = new InternetAddress(v);
		}
		return temp;
	}

	/**
	 * Each non-null attachment must be a file document. Its MIME type is guessed from the
	 * extension in Name, and its content is read fully into memory. The part is named by Name, or
	 * by 'Attachment' plus its 1-based list position when Name is empty; e.g. the third entry with
	 * an empty name becomes 'Attachment3'. Null entries are skipped but still advance the counter.
	 */
	private void setAttachments(List<IDravivoObject> attachments, MimeMultipart multipart) throws DravivoException {

		if(context == null && attachments != null)
			throw new DravivoRuntimeException("Context should not be null when sending e-mails with attachments");
		
		if (attachments != null) {
			int counter = 1;
			for (IDravivoObject file : attachments) {
				if (file != null) {
					if (!file.getMetaObject().isFileDocument()) {
						throw new CoreException("Attachment is no fileDocument");
					}
					
					MimetypesFileTypeMap mimeTypeMap = new MimetypesFileTypeMap();
					
					String contentType = mimeTypeMap.getContentType((String) file.getValue(context, "Name"));
					
					BodyPart messageBodyPart = new MimeBodyPart();
					
					InputStream fileInputStream = this.component.core().getFileDocumentContent(context, file);
					
					// try-with-resources closes the stream even when reading it or adding the part
					// fails; the failure is reported with the attachment's name.
					try (fileInputStream) {
						
						if (hasContent(fileInputStream)) {
							
							ByteArrayDataSource source = new ByteArrayDataSource(fileInputStream, contentType);
							messageBodyPart.setDataHandler(new DataHandler(source));
							String filename = (String) file.getValue(context, "Name");
							if ("".equals(filename)) {
								filename = "Attachment" + counter;
							}
							
							messageBodyPart.setFileName(filename);
							multipart.addBodyPart(messageBodyPart);
						}
						
					} catch (Exception e) {
						throw new CoreException("Unable to attach attachment " + file.getValue(context, "Name") + ".", e);
					}
				}
				counter++;
			}
		}
	}

	/**
	 * Treats a null stream, or one whose available() reports zero, as empty, and in that case no
	 * part is added.
	 */
	private boolean hasContent(InputStream inputStream) throws IOException {
		return inputStream != null && inputStream.available() > 0;
	}

	/**
	 * Plain text comes first and HTML second in the alternative part, and either one is left out
	 * when null. The alternative multipart is then wrapped as the single first part of a mixed
	 * multipart so that attachments can follow it.
	 */
	private MimeMultipart prepareMultiPart(Message emailMessage) throws CoreException {
		MimeMultipart multipart;

		try {
			multipart = new MimeMultipart("alternative");
			if (emailMessage.getPlainBody() != null) {
				BodyPart messageBodyPart = new MimeBodyPart();
				messageBodyPart.setContent(emailMessage.getPlainBody(), "text/plain; charset=\"UTF-8\"");
				multipart.addBodyPart(messageBodyPart);
			}

			if (emailMessage.getHtmlBody() != null) {
				BodyPart messageBodyPart = new MimeBodyPart();
				messageBodyPart.setContent(emailMessage.getHtmlBody(), "text/html; charset=\"UTF-8\"");
				multipart.addBodyPart(messageBodyPart);
			}

			// create message body part and add content
			MimeMultipart multiPart = new MimeMultipart();

			BodyPart contentBP = new MimeBodyPart();
			contentBP.setContent(multipart);
			multiPart.addBodyPart(contentBP);
			return multiPart;

		} catch (Exception e) {
			throw new CoreException("Could not set email body", e);
		}
	}

	/**
	 * Builds a new Session on each call. The SMTP local host name is the canonical host name when
	 * it resolves; on failure this is only logged. The SSL flag turns on both SSL and STARTTLS.
	 * Authentication is enabled only when the user name is non-empty, so getUserName must not
	 * return null.
	 */
	private Session getEmailSession(ISMTPConfiguration smtpConfiguration) {
		ISMTPConfiguration configuration = smtpConfiguration;
		
		Properties prop = new Properties();

		if (configuration == null) {
			configuration = new SMTPConfiguration();
		}
		
		try {
			prop.setProperty("mail.smtp.localhost",	InetAddress.getLocalHost().getCanonicalHostName());
		} catch (UnknownHostException e) {
			component.core().getLogger("Core").error("Cannot retrieve canonical host name of this server.",	e);
		}
		prop.setProperty("mail.smtp.host", configuration.getSMTPHost());
		prop.setProperty("mail.smtp.port", "" + configuration.getSMTPPort());
		if (configuration.useSSLSMTP()) {
			prop.setProperty("mail.smtp.ssl.enable", "true");
			prop.setProperty("mail.smtp.starttls.enable", "true");
		}
		Session mailSession;

		if (configuration.getUserName().equals(""))
			mailSession = Session.getInstance(prop);
		else {
			prop.setProperty("mail.smtp.auth", "true");
			mailSession = Session.getInstance(prop, new MailAuthenticator(configuration.getUserName(), configuration.getUserPass()));
		}
		return mailSession;
	}
}
