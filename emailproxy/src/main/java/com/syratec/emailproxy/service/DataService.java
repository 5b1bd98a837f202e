/*
 * Groups the email proxy's data services behind one Spring bean, so callers can reach each service
 * through a single dependency. Four services come through the constructor, while EmailService is
 * injected into its field afterwards.
 */
package com.syratec.emailproxy.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public final class DataService {

	private static final Logger LOGGER = LoggerFactory.getLogger(DataService.class);

	private AttachmentService attachmentSvc;
	private AuthorService authorSvc;

	/**
	 * Field injection takes place after the constructor has run, so emailSvc is still null during
	 * construction and is set only when Spring finishes wiring the bean.
	 */
	@Autowired
	private EmailService emailSvc;
	private ContactService contactSvc;
	private SocialItemService socialItemSvc;

	public DataService(AttachmentService attachmentSvc, AuthorService authorSvc, ContactService contactSvc, SocialItemService socialItemSvc) {
		super();
		LOGGER.debug("Loading DataService...");
		this.attachmentSvc = attachmentSvc;
		this.authorSvc = authorSvc;
		this.contactSvc = contactSvc;
		this.socialItemSvc = socialItemSvc;
	}

	public AttachmentService getAttachmentSvc() {
		return attachmentSvc;
	}

	public AuthorService getAuthorSvc() {
		return authorSvc;
	}

	public EmailService getEmailSvc() {
		return emailSvc;
	}

	public ContactService getContactSvc() {
		return contactSvc;
	}

	public SocialItemService getSocialItemSvc() {
		return socialItemSvc;
	}

}
