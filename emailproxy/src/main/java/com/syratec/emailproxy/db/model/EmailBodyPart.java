/*
 * Describes one part of an email body: its number, a type code from the BODY_PART constants, its
 * text, and attachment details such as file name, upload id and size. setBodyText stores text only
 * after turning script elements into comments and stripping event-handler attributes. toJSON
 * serialises the part and leaves out optional fields that are unset.
 */
package com.syratec.emailproxy.db.model;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailBodyPart {

    private static final Logger LOGGER = LoggerFactory.getLogger(EmailBodyPart.class);
    
    public static final int BODY_PART_TEXT = 1;
    public static final int BODY_PART_HTML = 2;
    public static final int BODY_PART_BINARY =3;
    public static final int BODY_PART_ATTACHMENT =4;
    
    private int numberId;
    private int bodyType;
    private String textBodyPart;
    private String fileName;
    private int validFile;
    private String uploadId;
    private long size;
    private boolean isInline;
    
    public EmailBodyPart( int numberId, int bodyType) {
        this( numberId, bodyType, false);
    }

    public EmailBodyPart( int numberId, int bodyType, boolean inline) {
        this(bodyType, inline);
        this.numberId = numberId;
    }

    /**
     * Leaves numberId at 0, validFile at 1 and size at 0, with no text, file name or upload id;
     * the other constructors chain into this one.
     */
    public EmailBodyPart( int bodyType, boolean inline) {
        this.bodyType = bodyType;
        textBodyPart = null;
        fileName = null;
        validFile = 1;
        uploadId=null;
        size=0;
        isInline = inline;
    }
    
    /**
     * Logs and returns null if building the object throws; filename and uploadId are added only
     * when non-null, and size only when non-zero.
     */
    public JSONObject toJSON() {
        
        try {
            JSONObject json = new JSONObject();
            json.put("id", numberId);
            json.put("bodyType", bodyType);
            json.put("textBodyPart", textBodyPart);
            if(fileName != null)  json.put("filename", fileName);
            if(uploadId != null) json.put("uploadId", uploadId);
            if(size != 0) json.put("size", size);
            json.put("validFile", validFile);
            return json;
        }
        catch(Exception e) {
            LOGGER.error("Error converting to JSON", e);
        }
        return null;
    }
    
    public int getValidFile() {
        return this.validFile;
    }
    public void setValidFile(int validFile) {
        this.validFile = validFile;
    }
    public void setFileName(String filename) {
        this.fileName = filename;
    }

    public String getFileName() {
        return fileName;
    }
    
    /**
     * A null body is ignored and keeps any earlier text. Each <script opening, in any letter case,
     * gets <!-- in front, and each </script> gets --> after it, so a script element becomes an
     * HTML comment.
     */
    public void setBodyText(String body) {
        if( body == null) return;
        
        String protectAgainstJavaScript = body.replaceAll("(?i)<script", "<!--$0");
        protectAgainstJavaScript = protectAgainstJavaScript.replaceAll("(?i)</script>", "$0-->");
        // event handler attributes (onclick=...) are dropped from every tag, one per tag on each pass
        for (String previous = null; !protectAgainstJavaScript.equals(previous); ) {
            previous = protectAgainstJavaScript;
            protectAgainstJavaScript = previous.replaceAll("(?i)(<[^<>]*?)[\\s/]on[a-z]+\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]*)", "$1");
        }
        
        this.textBodyPart = protectAgainstJavaScript;
    }
    
    public int getNumberId() {
        return numberId;
    }
    
    public int getBodyType() {
        return bodyType;
    }
    
    public String getTextBodyPart() {
        return textBodyPart;
    }
    
    public void setBodyType(int bodyType) {
        this.bodyType=bodyType;
    }
    public void setUploadId(String uploadId) {
        this.uploadId= uploadId;
    }
    public String getUploadId() {
        return this.uploadId;
    }
    public void setSize(long size) {
        this.size= size;
    }
    public long getSize() {
        return this.size;
    }

    public boolean isInline() {
        return isInline;
    }

    public void setInline(boolean isInLine) {
        this.isInline = isInLine;
    }

}
