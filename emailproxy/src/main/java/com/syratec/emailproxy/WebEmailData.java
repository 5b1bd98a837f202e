/*
 * Holds one web-form email, either created empty or parsed from a JSON message. The parsing
 * constructor reads each key, supplies ids that are missing and turns JSON nulls inside
 * customFields into Java nulls. If the profile's default mail account is given, it then sets the
 * account type and fills in a missing group or recipient. The getters pass the values on to the
 * code that stores and routes the email.
 */
package com.syratec.emailproxy;

import com.syratec.emailproxy.util.MessageUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * A web-form email: from an EmailConsole queue message or the REST request body.
 * Keys (JSON message and body alike): itemId, socialItemId, fromAddress, fromName, toAddress, replyToAddress,
 * subject, messageBody, messageDate (epoch seconds), groupId, category, accountType, customFields (object).
 */
public class WebEmailData {

    private Long tenantId;
    private Long profileId;
    private String itemId;
    private String socialItemId;
    private String fromAddress;
    private String fromName;
    private String toAddress;
    private String replyToAddress;
    private String subject;
    private String messageBody;
    private Long messageDate;
    private Long groupId;
    private String category;
    /**
     * The type stays web form unless the message's accountType key or a default mail account
     * replaces it.
     */
    private int accountType = MailAccountType.WEB_FORM.getDbValue();
    private Map<String, Object> customFields;

    public WebEmailData() {
    }

    /**
     * @param account the profile's mail account when the message asks for the default mail account, else null
     */
    public WebEmailData(Long tenantId, Long profileId, JSONObject message, MailAccount account) {
        this.tenantId = tenantId;
        this.profileId = profileId;
        itemId = MessageUtils.getJSONStringVal(message, "itemId");
        // A message without an itemId gets a newly made one, and socialItemId falls back to that
        // same id, so a message with neither key ends up with both set to one new id.
        if (itemId == null) {
            itemId = MessageUtils.newItemId();
        }
        socialItemId = MessageUtils.getJSONStringVal(message, "socialItemId");
        if (socialItemId == null) {
            socialItemId = itemId;
        }
        fromAddress = MessageUtils.getJSONStringVal(message, "fromAddress");
        fromName = MessageUtils.getJSONStringVal(message, "fromName");
        toAddress = MessageUtils.getJSONStringVal(message, "toAddress");
        replyToAddress = MessageUtils.getJSONStringVal(message, "replyToAddress");
        subject = MessageUtils.getJSONStringVal(message, "subject");
        messageBody = MessageUtils.getJSONStringVal(message, "messageBody");
        category = MessageUtils.getJSONStringVal(message, "category");
        // messageDate, groupId and accountType are read only when their key exists; otherwise
        // messageDate and groupId stay null and accountType keeps its default.
        if (message.has("messageDate")) {
            messageDate = MessageUtils.getJSONLongVal(message, "messageDate");
        }
        if (message.has("groupId")) {
            groupId = MessageUtils.getJSONLongVal(message, "groupId");
        }
        if (message.has("accountType")) {
            accountType = MessageUtils.getJSONIntVal(message, "accountType");
        }
        // optJSONObject returns null when the key is absent or holds no object, which leaves
        // customFields null; hasCustField treats that the same as an empty map.
        JSONObject fields = message.optJSONObject("customFields");
        if (fields != null) {
            customFields = new HashMap<>();
            for (Iterator<String> keys = fields.keys(); keys.hasNext();) {
                String key = keys.next();
                Object value = fields.opt(key);
                // JSONObject.NULL is replaced by Java null, so callers see a plain null for a
                // field sent as JSON null.
                customFields.put(key, JSONObject.NULL.equals(value) ? null : value);
            }
        }
        // The account's type always overrides the message's accountType, but groupId and toAddress
        // are filled in only when the message left them out. For example, a message with a blank
        // toAddress and groupId 7 keeps group 7 and takes the account's reply address.
        if (account != null) {
            // the email is taken in by the profile's default mail account
            accountType = account.getAccountType().getDbValue();
            if (groupId == null) {
                groupId = account.getGroupId();
            }
            if (StringUtils.isBlank(toAddress)) {
                toAddress = account.getReplyEmailAddress();
            }
        }
    }

    public boolean hasCustField() {
        return customFields != null && !customFields.isEmpty();
    }

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public Long getProfileId() {
        return profileId;
    }

    public void setProfileId(Long profileId) {
        this.profileId = profileId;
    }

    public String getItemId() {
        return itemId;
    }

    public String getSocialItemId() {
        return socialItemId;
    }

    public void setSocialItemId(String socialItemId) {
        this.socialItemId = socialItemId;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public String getFromName() {
        return fromName;
    }

    public String getToAddress() {
        return toAddress;
    }

    public String getReplyToAddress() {
        return replyToAddress;
    }

    public String getSubject() {
        return subject;
    }

    public String getMessageBody() {
        return messageBody;
    }

    public Long getMessageDate() {
        return messageDate;
    }

    public Long getGroupId() {
        return groupId;
    }

    public String getCategory() {
        return category;
    }

    public int getAccountType() {
        return accountType;
    }

    public Map<String, Object> getCustomFields() {
        return customFields;
    }
}
