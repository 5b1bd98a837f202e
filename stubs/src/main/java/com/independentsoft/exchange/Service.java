// Stand-in for the com.independentsoft.exchange EWS library: the mailbox is kept on an IMAP server (see Service).
package com.independentsoft.exchange;

import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.FetchProfile;
import jakarta.mail.Flags;
import jakarta.mail.Header;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimePart;
import jakarta.mail.internet.MimeUtility;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.angus.mail.imap.IMAPFolder;

/**
 * EWS client whose mailbox lives on an IMAP server at the host and port of the EWS URL: "https://..." is IMAPS
 * (default port 993), anything else IMAP (default port 143); the path is ignored. Basic authentication logs in with
 * the user name and password; with an OAuthToken it uses SASL XOAUTH2, the access token as secret, and the user
 * name from setUsername, else from the URL's user info (http://user@host:port/...), else from the token's
 * upn/preferred_username/email/unique_name claim when the token is a JWT. A refused login is a ServiceException
 * with response code "401". Each call opens its own IMAP connection and closes it.
 */
public class Service {

    private static final String NOT_FOUND = "The specified object was not found in the store.";
    private static final Pattern JWT_USER = Pattern.compile("\"(?:upn|preferred_username|email|unique_name)\"\\s*:\\s*\"([^\"]+)\"");

    private final String url;
    private String username;
    private String password;
    private OAuthToken oAuthToken;
    private int connectTimeout;
    private int readTimeout;

    public Service(String url) {
        this.url = url;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setOAuthToken(OAuthToken oAuthToken) {
        this.oAuthToken = oAuthToken;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public Folder getFolder(StandardFolder standardFolder) throws ServiceException {
        return call(store -> {
            jakarta.mail.Folder folder = folder(store, standardFolder);
            if (!folder.exists()) {
                throw notFound();
            }
            return new Folder(new FolderId(folder.getFullName()), folder.getName());
        });
    }

    public FindFolderResponse findFolder(StandardFolder parent, IndexedPageView view) throws ServiceException {
        return call(store -> {
            List<Folder> folders = new ArrayList<>();
            for (jakarta.mail.Folder f : page(Arrays.asList(folder(store, parent).list()), view)) {
                folders.add(new Folder(new FolderId(f.getFullName()), f.getName()));
            }
            return new FindFolderResponse(folders);
        });
    }

    public FolderId createFolder(String name, StandardFolder parent) throws ServiceException {
        return call(store -> {
            jakarta.mail.Folder folder = folder(store, parent).getFolder(name);
            if (folder.exists()) {
                throw new ServiceException("A folder with the specified name already exists.", "ErrorFolderExists", null);
            }
            if (!folder.create(jakarta.mail.Folder.HOLDS_MESSAGES | jakarta.mail.Folder.HOLDS_FOLDERS)) {
                throw new ServiceException("Failed to create folder " + name, null, null);
            }
            return new FolderId(folder.getFullName());
        });
    }

    /** Lists the messages of a folder (envelope properties only, as EWS FindItem does), sorted and paged. */
    public FindItemResponse findItem(FolderId folderId, List<PropertyPath> propertyPaths, PropertyOrder order,
                                     IndexedPageView view) throws ServiceException {
        return call(store -> {
            IMAPFolder folder = open(store, folderId.id, jakarta.mail.Folder.READ_ONLY);
            List<jakarta.mail.Message> all = new ArrayList<>(Arrays.asList(folder.getMessages()));
            FetchProfile fp = new FetchProfile();
            fp.add(UIDFolder.FetchProfileItem.UID);
            fp.add(IMAPFolder.FetchProfileItem.INTERNALDATE);
            folder.fetch(all.toArray(new jakarta.mail.Message[0]), fp);
            // the code only asks for ascending RECEIVED_TIME (the IMAP internal date)
            if (order != null && order.path == MessagePropertyPath.RECEIVED_TIME) {
                // Only an ascending sort on received time is applied. Any other order, and the
                // sort direction (which PropertyOrder does not keep), leaves the messages in IMAP
                // sequence order, unlike EWS, which sorts on the server by the requested property
                // and direction.
                all.sort(Comparator.comparing(Service::receivedDate, Comparator.nullsFirst(Comparator.naturalOrder())));
            }
            jakarta.mail.Message[] page = page(all, view).toArray(new jakarta.mail.Message[0]);
            fp.add(FetchProfile.Item.ENVELOPE);
            folder.fetch(page, fp);
            List<PropertyPath> props = new ArrayList<>(propertyPaths);
            props.removeAll(Arrays.asList(MessagePropertyPath.BODY, MessagePropertyPath.ATTACHMENTS,
                    MessagePropertyPath.INTERNET_MESSAGE_HEADERS));
            List<Item> items = new ArrayList<>();
            for (jakarta.mail.Message m : page) {
                items.add(toMessage(itemId(folder, m), (MimeMessage) m, m.getReceivedDate(), props));
            }
            return new FindItemResponse(items);
        });
    }

    /** Loads a message with the given properties, parsed from its full MIME content. */
    public Message getMessage(ItemId itemId, List<PropertyPath> propertyPaths) throws ServiceException {
        return call(store -> {
            jakarta.mail.Message m = message(open(store, itemId.id, jakarta.mail.Folder.READ_ONLY), itemId);
            return toMessage(itemId, new MimeMessage((MimeMessage) m), m.getReceivedDate(), propertyPaths);
        });
    }

    /** Fetches an attachment: the bytes of a file attachment, or the attached message with its MIME content. */
    public Attachment getAttachment(AttachmentInfo info, AttachmentShape shape) throws ServiceException {
        return call(store -> {
            jakarta.mail.Message m = message(open(store, info.itemId.id, jakarta.mail.Folder.READ_ONLY), info.itemId);
            List<Part> attachments = new ArrayList<>();
            walk(new MimeMessage((MimeMessage) m), new ArrayList<>(), attachments);
            if (info.index >= attachments.size()) {
                throw notFound();
            }
            byte[] bytes;
            try (InputStream in = attachments.get(info.index).getInputStream()) {
                bytes = in.readAllBytes();
            }
            if (!(info instanceof ItemAttachmentInfo)) {
                return new FileAttachment(bytes);
            }
            Item item = new Item();
            item.subject = new MimeMessage(null, new ByteArrayInputStream(bytes)).getSubject();
            if (shape != null && shape.includeMimeContent) {
                item.mimeContent = new MimeContent(new String(bytes, StandardCharsets.UTF_8));
            }
            return new ItemAttachment(item);
        });
    }

    public void moveItem(ItemId itemId, FolderId folderId) throws ServiceException {
        call(store -> {
            IMAPFolder folder = open(store, itemId.id, jakarta.mail.Folder.READ_WRITE);
            jakarta.mail.Message m = message(folder, itemId);
            jakarta.mail.Folder target = store.getFolder(folderId.id);
            if (!target.exists()) {
                throw notFound();
            }
            folder.copyMessages(new jakarta.mail.Message[] {m}, target);
            expunge(folder, m);
            return null;
        });
    }

    public void deleteItem(ItemId itemId, DeleteType deleteType) throws ServiceException {
        call(store -> {
            IMAPFolder folder = open(store, itemId.id, jakarta.mail.Folder.READ_WRITE);
            expunge(folder, message(folder, itemId));
            return null;
        });
    }

    private interface Call<T> {
        T run(Store store) throws Exception;
    }

    private <T> T call(Call<T> call) throws ServiceException {
        URI uri = URI.create(url);
        String protocol = "https".equalsIgnoreCase(uri.getScheme()) ? "imaps" : "imap";
        int port = uri.getPort() > 0 ? uri.getPort() : ("imaps".equals(protocol) ? 993 : 143);
        Properties props = new Properties();
        if (connectTimeout > 0) {
            props.setProperty("mail." + protocol + ".connectiontimeout", String.valueOf(connectTimeout));
        }
        if (readTimeout > 0) {
            props.setProperty("mail." + protocol + ".timeout", String.valueOf(readTimeout));
        }
        String user = username;
        String secret = password;
        if (oAuthToken != null) {
            props.setProperty("mail." + protocol + ".auth.mechanisms", "XOAUTH2");
            secret = oAuthToken.token;
            user = user != null ? user : uri.getUserInfo() != null ? uri.getUserInfo() : jwtUser(secret);
        }
        Store store = null;
        try {
            store = Session.getInstance(props).getStore(protocol);
            store.connect(uri.getHost(), port, user, secret);
            return call.run(store);
        } catch (ServiceException e) {
            throw e;
        } catch (AuthenticationFailedException e) {
            throw new ServiceException("The request failed. The remote server returned an error: (401) Unauthorized. "
                    + e.getMessage(), "401", e);
        } catch (Exception e) {
            throw new ServiceException(e.toString(), null, e);
        } finally {
            if (store != null) {
                try {
                    store.close();
                } catch (Exception ignored) {
                    // closing only
                }
            }
        }
    }

    private static String jwtUser(String token) {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length == 3) {
            try {
                Matcher m = JWT_USER.matcher(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
                return m.find() ? m.group(1) : null;
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    private static ServiceException notFound() {
        return new ServiceException(NOT_FOUND, "ErrorItemNotFound", null);
    }

    private static jakarta.mail.Folder folder(Store store, StandardFolder standardFolder) throws Exception {
        // Every StandardFolder other than INBOX resolves to the IMAP root folder in this stub,
        // unlike EWS, where each distinguished folder (sent items, deleted items and so on) is a
        // folder of its own.
        return standardFolder == StandardFolder.INBOX ? store.getFolder("INBOX") : store.getDefaultFolder();
    }

    private static IMAPFolder open(Store store, String id, int mode) throws Exception {
        IMAPFolder folder = (IMAPFolder) store.getFolder(id.substring(id.indexOf(':', id.indexOf(':') + 1) + 1));
        if (!folder.exists()) {
            throw notFound();
        }
        folder.open(mode);
        return folder;
    }

    private static jakarta.mail.Message message(IMAPFolder folder, ItemId itemId) throws Exception {
        String[] id = itemId.id.split(":", 3);
        jakarta.mail.Message m = Long.parseLong(id[0]) == folder.getUIDValidity()
                ? folder.getMessageByUID(Long.parseLong(id[1])) : null;
        if (m == null || m.isExpunged()) {
            throw notFound();
        }
        return m;
    }

    private static ItemId itemId(IMAPFolder folder, jakarta.mail.Message m) throws Exception {
        // Item ids here are built as UIDVALIDITY, UID and folder full name joined by colons,
        // unlike EWS ids, which the server issues as opaque strings. An id stops resolving when
        // the folder's UIDVALIDITY changes, and moving a message gives it a new id in its new
        // folder.
        return new ItemId(folder.getUIDValidity() + ":" + folder.getUID(m) + ":" + folder.getFullName());
    }

    private static void expunge(IMAPFolder folder, jakarta.mail.Message m) throws Exception {
        m.setFlag(Flags.Flag.DELETED, true);
        folder.expunge(new jakarta.mail.Message[] {m});
    }

    private static <T> List<T> page(List<T> all, IndexedPageView view) {
        // The offset always counts from the start of the list, because IndexedPageView drops the
        // base point it is given. A view based at the end therefore pages like one based at the
        // beginning, unlike EWS, where the offset then counts back from the last item.
        int from = Math.min(view.offset, all.size());
        return all.subList(from, (int) Math.min(all.size(), (long) from + view.maxEntriesReturned));
    }

    private static Date receivedDate(jakarta.mail.Message m) {
        try {
            return m.getReceivedDate();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Message toMessage(ItemId itemId, MimeMessage m, Date received, Collection<PropertyPath> props)
            throws Exception {
        Message message = new Message();
        message.itemId = itemId;
        if (props.contains(MessagePropertyPath.SUBJECT)) {
            message.subject = m.getSubject();
        }
        if (props.contains(MessagePropertyPath.FROM)) {
            message.from = first(m.getFrom());
        }
        if (props.contains(MessagePropertyPath.SENDER)) {
            message.sender = m.getSender() != null ? first(new jakarta.mail.Address[] {m.getSender()}) : first(m.getFrom());
        }
        if (props.contains(MessagePropertyPath.TO_RECIPIENTS)) {
            message.toRecipients = mailboxes(m.getRecipients(jakarta.mail.Message.RecipientType.TO));
        }
        if (props.contains(MessagePropertyPath.CC_RECIPIENTS)) {
            message.ccRecipients = mailboxes(m.getRecipients(jakarta.mail.Message.RecipientType.CC));
        }
        if (props.contains(MessagePropertyPath.BCC_RECIPIENTS)) {
            message.bccRecipients = mailboxes(m.getRecipients(jakarta.mail.Message.RecipientType.BCC));
        }
        if (props.contains(MessagePropertyPath.REPLY_TO)) {
            message.replyTo = m.getHeader("Reply-To") != null ? mailboxes(m.getReplyTo()) : Collections.emptyList();
        }
        if (props.contains(MessagePropertyPath.SENT_TIME)) {
            message.sentTime = m.getSentDate() != null ? m.getSentDate() : received != null ? received : new Date();
        }
        if (props.contains(MessagePropertyPath.INTERNET_MESSAGE_HEADERS)) {
            message.internetMessageHeaders = new ArrayList<>();
            for (Header h : Collections.list(m.getAllHeaders())) {
                message.internetMessageHeaders.add(new InternetMessageHeader(h.getName(), MimeUtility.unfold(h.getValue())));
            }
        }
        if (props.contains(MessagePropertyPath.BODY) || props.contains(MessagePropertyPath.ATTACHMENTS)) {
            List<Part> bodies = new ArrayList<>();
            List<Part> attachments = new ArrayList<>();
            walk(m, bodies, attachments);
            if (props.contains(MessagePropertyPath.BODY)) {
                message.body = body(bodies);
            }
            if (props.contains(MessagePropertyPath.ATTACHMENTS)) {
                message.attachments = new ArrayList<>();
                for (int i = 0; i < attachments.size(); i++) {
                    message.attachments.add(attachmentInfo(itemId, i, attachments.get(i)));
                }
            }
        }
        return message;
    }

    /** Splits a MIME tree into body text parts (text/plain, text/html) and attachment parts, in document order. */
    private static void walk(Part part, List<Part> bodies, List<Part> attachments) throws Exception {
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                walk(multipart.getBodyPart(i), bodies, attachments);
            }
        } else if ((part.isMimeType("text/plain") || part.isMimeType("text/html")) && part.getFileName() == null
                && !Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
            bodies.add(part);
        } else {
            attachments.add(part);
        }
    }

    /** The best body, as EWS gives it: the HTML text if there is one, else the plain text. */
    private static Body body(List<Part> bodies) throws Exception {
        for (Part p : bodies) {
            if (p.isMimeType("text/html")) {
                return new Body(BodyType.HTML, String.valueOf(p.getContent()));
            }
        }
        return bodies.isEmpty() ? null : new Body(BodyType.TEXT, String.valueOf(bodies.get(0).getContent()));
    }

    private static AttachmentInfo attachmentInfo(ItemId itemId, int index, Part part) throws Exception {
        boolean isItem = part.isMimeType("message/rfc822");
        AttachmentInfo info = isItem ? new ItemAttachmentInfo() : new AttachmentInfo();
        info.itemId = itemId;
        info.index = index;
        info.name = part.getFileName() != null ? MimeUtility.decodeText(part.getFileName()) : null;
        if (isItem) {
            if (info.name == null) {
                info.name = ((MimeMessage) part.getContent()).getSubject();
            }
        } else if (part.getHeader("Content-Type") != null) {
            // a part without a Content-Type header (e.g. the "ATP Scan In Progress" placeholder) has no content type
            info.contentType = new ContentType(part.getContentType()).getBaseType().toLowerCase();
        }
        info.size = Math.max(part.getSize(), 0);
        String contentId = part instanceof MimePart ? ((MimePart) part).getContentID() : null;
        info.contentId = contentId != null ? contentId.replaceAll("^<|>$", "") : null;
        String disposition = part.getDisposition();
        info.inline = Part.INLINE.equalsIgnoreCase(disposition) || (disposition == null && contentId != null);
        return info;
    }

    private static Mailbox first(jakarta.mail.Address[] addresses) {
        List<Mailbox> list = mailboxes(addresses);
        return list.isEmpty() ? null : list.get(0);
    }

    private static List<Mailbox> mailboxes(jakarta.mail.Address[] addresses) {
        List<Mailbox> list = new ArrayList<>();
        for (jakarta.mail.Address a : addresses == null ? new jakarta.mail.Address[0] : addresses) {
            if (a instanceof InternetAddress) {
                list.add(new Mailbox(((InternetAddress) a).getPersonal(), ((InternetAddress) a).getAddress()));
            }
        }
        return list;
    }
}
