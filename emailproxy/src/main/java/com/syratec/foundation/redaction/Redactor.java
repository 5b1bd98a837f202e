/*
 * Runs the rules in list order, each on the previous rule's output, so a later rule can match text
 * an earlier replacement produced. Null text, a null list or an empty list returns the text
 * unchanged.
 */
package com.syratec.foundation.redaction;

import java.util.List;

/**
 * Applies a list of redaction rules, in order, to text.
 */
public class Redactor {
    protected final List<RedactionRule> rules;

    public Redactor(List<RedactionRule> rules) {
        this.rules = rules;
    }

    public String redactString(String text) {
        if (text == null || rules == null) {
            return text;
        }
        String result = text;
        for (RedactionRule rule : rules) {
            result = rule.apply(result);
        }
        return result;
    }
}
