/**
 * Stand-in for the com.independentsoft.exchange EWS library (commercial, not available): only the classes and members
 * the program calls. The mailbox is kept on an IMAP server (GreenMail in runs and tests) at the host and port of the
 * Service URL, so items, folders, headers, bodies and attachments come from real messages, and moves, folder
 * creation and deletes really happen on that server. See {@link com.independentsoft.exchange.Service}.
 */
package com.independentsoft.exchange;
