package com.dravivo.modules.email.interfaces;

/** The mail server settings that an email is sent with. */
public interface ISMTPConfiguration {
	String getSMTPHost();

	int getSMTPPort();

	boolean useSSLSMTP();

	String getUserName();

	String getUserPass();

	String getFromAddress();

	String getReplyToAddress();
}
