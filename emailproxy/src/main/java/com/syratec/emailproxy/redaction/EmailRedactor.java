/*
 * Applies redaction rules to an email message in place: the title, the text of plain and HTML body
 * parts, and the string values of custom fields are each replaced with the output of the inherited
 * redactString. When the inherited rules list is null or empty, the message is returned untouched.
 * Body parts of any other type and custom fields whose value is not a String are left as they are.
 */
package com.syratec.emailproxy.redaction;

import com.syratec.emailproxy.db.model.EmailBodyPart;
import com.syratec.emailproxy.db.model.EmailMessage;
import com.syratec.foundation.redaction.RedactionRule;
import com.syratec.foundation.redaction.Redactor;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailRedactor extends Redactor {

    private static final Logger LOGGER = LoggerFactory.getLogger(EmailRedactor.class);
    /**
     * Custom fields with these two keys are skipped, so their values are never redacted.
     */
    private static final List<String> WHITELISTED_ATTRIBUTES = Arrays.asList(
            "Altocloud.CustomerId",
            "Altocloud.VisitId"
    );

    public EmailRedactor(List<RedactionRule> rules) {
        super(rules);
    }

    public void redactEmailMessage(EmailMessage emailMessage) {

        // Returning early skips even the title, so a profile without rules leaves the whole
        // message unchanged.
        if (rules == null || rules.isEmpty()) {
            return;
        }

        LOGGER.debug("Redacting message for {}", emailMessage.getLogString());
        emailMessage.setTitle(redactString(emailMessage.getTitle()));

        Map<Integer, EmailBodyPart> bodyParts = emailMessage.getBodyParts();
        for (Map.Entry<Integer, EmailBodyPart> bodyPart : bodyParts.entrySet()) {
            EmailBodyPart emailBodyPart = bodyPart.getValue();
            final int type = emailBodyPart.getBodyType();
            // only text body types (1 and 2) are redacted
            if (type != EmailBodyPart.BODY_PART_TEXT && type != EmailBodyPart.BODY_PART_HTML) {
                continue;
            }
            // The redacted text is written back through setBodyText, replacing the part's text in
            // the map entry's own object.
            emailBodyPart.setBodyText(redactString(emailBodyPart.getTextBodyPart()));
        }

        Map<String, Object> customFields = emailMessage.getCustomFields();
        if (customFields != null && !customFields.isEmpty()) {
            for (Map.Entry<String, Object> customField : customFields.entrySet()) {
                if (WHITELISTED_ATTRIBUTES.contains(customField.getKey())) {
                    continue;
                }
                Object obj = customField.getValue();
                if (obj instanceof String) {
                    String stringValue = (String) obj;
                    // The map entry is updated through setValue, so the message's own custom
                    // fields map is modified rather than a copy.
                    customField.setValue(redactString(stringValue));
                }
            }
        }
    }
}
