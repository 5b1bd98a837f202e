/*
 * Names the two body content kinds, plain text and HTML.
 */
package com.syratec.emailproxy.db.model;

public enum ContentType {
    TEXT,
    HTML
}
