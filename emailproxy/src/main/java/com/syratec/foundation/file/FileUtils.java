package com.syratec.foundation.file;

import jakarta.mail.internet.MimeUtility;

import java.io.UnsupportedEncodingException;

/** File name helpers. */
public final class FileUtils {
    private FileUtils() {
    }

    /**
     * Decodes MIME encoded words, drops any directory part and replaces characters that are
     * not allowed in file names. A blank result becomes defaultName; null stays null.
     */
    public static String normalizeFileName(String fileName, String defaultName) {
        if (fileName == null) {
            return null;
        }
        String name = fileName;
        try {
            // Decoding comes first so an encoded name cannot hide a path separator;
            // "=?UTF-8?Q?a/b?=" still loses "a/".
            name = MimeUtility.decodeText(name);
        } catch (UnsupportedEncodingException e) {
            // keep the raw name
        }
        // With no separator, lastIndexOf gives -1 and substring(0) keeps the whole name.
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        name = name.replaceAll("[\\p{Cntrl}:*?\"<>|]", "_").trim();
        if (name.isEmpty() || name.equals(".") || name.equals("..")) {
            return defaultName;
        }
        return name;
    }
}
