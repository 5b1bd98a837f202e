package com.syratec.foundation.redaction;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One redaction rule (a row of redaction_rules): every match of the regex is replaced by the literal replacement.
 */
public class RedactionRule {
    private final Pattern pattern;
    private final String replacement;

    public RedactionRule(String regex, String replacement) {
        // Compiled once per rule. An invalid regex throws PatternSyntaxException here.
        this.pattern = Pattern.compile(regex);
        this.replacement = replacement == null ? "" : replacement;
    }

    public String apply(String text) {
        // quoteReplacement makes $ and backslashes literal, so no group references are expanded. A
        // null replacement deletes the matches.
        return pattern.matcher(text).replaceAll(Matcher.quoteReplacement(replacement));
    }
}
