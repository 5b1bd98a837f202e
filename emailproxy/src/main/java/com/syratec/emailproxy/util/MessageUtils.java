/*
 * Static helpers for email messages. The typed readers pull values from org.json objects, logging
 * and returning a default on failure. The work-item helpers copy an EmailMessage into a
 * WorkItemRequest and merge its fields back into the message's custom fields. The body-part
 * helpers edit the map returned by getBodyParts in place: they swap an HTML src, drop a text part
 * when HTML exists, or concatenate parts of one type. The methods share no state except the
 * logger.
 */
package com.syratec.emailproxy.util;

import com.syratec.emailproxy.WebEmailData;
import com.syratec.emailproxy.db.model.EmailBodyPart;
import com.syratec.emailproxy.db.model.EmailMessage;
import com.syratec.emailproxy.intrxsvc.WorkItemCustFieldRequest;
import com.syratec.emailproxy.intrxsvc.WorkItemRequest;
import com.syratec.foundation.model.IdGenerator;
import com.google.gson.JsonArray;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(MessageUtils.class); 
    
    /**
     * One placeholder takes the key; the exception passed last goes to SLF4J as the throwable, so
     * its stack trace is logged.
     */
    private static final String EXCEPTION_MSG = "Exception in extracting field '{}' from JSONObject";

    public static final String UNKNOWN_FROM_ADDRESS = "unknown@unknown.domain";

    public static final String UNKNOWN_FROM_NAME = "[unknown]";

    /**
     * Prevents instantiation of utility class.
     */
    private MessageUtils(){
        // instantiation not allowed
    }
    
    /**
     * Returns null when the key is absent or when getString throws JSONException, which is logged;
     * callers cannot tell these cases from each other.
     */
    public static String getJSONStringVal(JSONObject jsonObj, String key) {
        String rc = null;   
        if ( jsonObj.has(key)  ) {
            try {
                rc = jsonObj.getString(key);
            } catch ( JSONException ex ) {
                LOGGER.error(EXCEPTION_MSG, key, ex);
            }
        }
        return rc;
    }
 
    /**
     * Returns -1 when the key is absent or the value cannot be read as a long, so a stored -1
     * looks the same as a failure.
     */
    public static long getJSONLongVal(JSONObject jsonObj, String key) {
        long rc = -1;
        if ( jsonObj.has(key) ) {
            try {
                rc = jsonObj.getLong( key );    
            } catch ( JSONException ex ) {
                LOGGER.error(EXCEPTION_MSG, key, ex);
            }   
        }
        return rc;
    }   
    
    /**
     * Same -1 default as the long reader, with the same ambiguity for a stored -1.
     */
    public static int getJSONIntVal(JSONObject jsonObj, String key) {
    
        int rc = -1;
        if ( jsonObj.has(key) ) {
            try {
                rc = jsonObj.getInt( key ); 
            } catch ( JSONException ex ) {
                LOGGER.error(EXCEPTION_MSG, key, ex);
            }   
        }
        return rc;
    }

    /**
     * Defaults to false, so a missing or unreadable key cannot be told apart from a stored false.
     */
    public static boolean getJSONBooleanVal(JSONObject jsonObj, String key) {
        boolean rc = false;
        if ( jsonObj.has(key) ) {
            try {
                rc = jsonObj.getBoolean( key );
            } catch ( JSONException ex ) {
                LOGGER.error(EXCEPTION_MSG, key, ex);
            }
        }
        return rc;
    }   
    
    
    /**
     * Returns null when the key is absent or its value is not an array; the failure is logged.
     */
    public static JSONArray getJSONArray(JSONObject jsonObj, String key) {
        JSONArray rc = null;
        if ( jsonObj.has(key) ) {
            try {
                rc = jsonObj.getJSONArray( key );
            } catch ( JSONException ex ) {
                LOGGER.error(EXCEPTION_MSG, key, ex);
            }
        }
        return rc;
    }   
    
     /**
      * Returns null when position is at or past the end of the array, or when the element there is
      * not an object; the second case is logged.
      */
     public static JSONObject getJSONObjFromArray(JSONArray items, int position){
         JSONObject rc=null;
         if( position<items.length()) {
             try {
                 rc=items.getJSONObject(position);
             } catch(JSONException e) {
                 LOGGER.error("Failed to get JSON obj from array",e);
             }
         }
         return rc;
     }
     
     /**
      * Generates new Item ID using library class.
      */
     public static String newItemId() {
         return IdGenerator.generate();
     }

     /**
      * Generates new upload ID using library class.
      */
     public static String newUploadId() {
         return IdGenerator.generate();
     }
     
    /**
     * Builds an object shaped like {"key": key, "analyze": "0", "value": text}. A String[] such as
     * {"a","b"} is stored as the text ["a","b"], null becomes "", and any other value uses
     * String.valueOf. An exception is logged and the partly filled object is still returned.
     */
    private static JSONObject createCustFieldEntry(String key, Object value) {
        JSONObject json = new JSONObject();
        String val = "";
        try {
            json.put("key",key);
            json.put("analyze","0");
            if ( value instanceof String[])
                val = new JSONArray(value).toString();
            else if ( value != null )
                val = String.valueOf(value);
            
            json.put("value",val);
        }catch(Exception e) {
            LOGGER.error("Exception in creating custom field entry for key[{}] value[{}]",key,value,e);
        }
        
        return json;
    }
        
    /**
     * Builds a custom-field work item and takes its toOmniInMap entries. The web email's custom
     * fields are then laid over them, so on a duplicate key the web value wins. The result is
     * added to the message's existing custom fields, or replaces them when the message has none.
     */
    public static void mergeCustFieldsWithOmni(EmailMessage message, WebEmailData webEmail) {
        WorkItemRequest wi = createWorkItem(message,true);
        Map<String,Object> custMap = new HashMap<>();
         
        custMap.putAll(wi.toOmniInMap());
        if (webEmail!= null && webEmail.hasCustField()) {
            custMap.putAll(webEmail.getCustomFields());
        }
        
        if (message.hasCustField()) {
            message.addToCustomField(custMap);    
        }else {
            message.setCustomFields(custMap);
        }        
    }

    
    /**
     * With forSccDB true it builds a WorkItemCustFieldRequest keyed by the message's tenant and
     * interaction IDs; otherwise it builds a plain WorkItemRequest. Both are filled by the same
     * copy step.
     */
    public static WorkItemRequest createWorkItem(EmailMessage mailMsg, boolean forSccDB) {
        WorkItemRequest wi = null;
        
        if ( !forSccDB  )
            wi = new WorkItemRequest();
        else
            wi = new WorkItemCustFieldRequest(mailMsg.getTenantId(), mailMsg.getInteractionId());
        
        convertMailMsg2WorkItem(mailMsg, wi);
        
        return wi;
    }
        
    /**
     * Each map entry becomes one object from createCustFieldEntry, in the map's iteration order.
     */
    public static JSONArray convertMap2JSONArray(Map<String,Object> custFields) {
        
        JSONArray custJSONArray = new JSONArray();
        
        for(Map.Entry<String,Object> entry: custFields.entrySet()) {
            custJSONArray.put(MessageUtils.createCustFieldEntry(entry.getKey(), entry.getValue()));
        }
        
        return custJSONArray;       
    }
    
    /**
     * The body must be non-null, because its length and byte size are read. Creation and published
     * times are multiplied by 1000, so 1700000000 becomes 1700000000000.
     */
    private static void convertMailMsg2WorkItem(EmailMessage message, WorkItemRequest wi) {
        wi.setMainRecipient(message.getReplyToAddress());
        wi.setFromName(message.getFromName());
        wi.setFromEmail(message.getFrom());
        wi.setStartTime(message.getCreationTime() * 1000);
        wi.setPublishedTime(message.getPublishedTime() * 1000);
        wi.setSubject(message.getTitle());
        // The CC list, not a To list, fills the work item's "to" array; null or blank input gives
        // a null array.
        String[] addresses = MessageUtils.convertAddressesToArray(message.getCCaddress());
        wi.setTo(addresses);
        wi.setSource(message.getMsgSource());
        // Bytes and characters differ for non-ASCII text: "é" is one char but two bytes under
        // UTF-8.
        wi.setTotalBodyBytesSize(message.getBody().getBytes().length);  // converts body string to byte [] using platform's default charset
        wi.setTotalBodyCharsSize(message.getBody().length());
        wi.setCustomVariables(message.getCustomFields());
    }
    
    /**
     * Null or whitespace-only input gives null. Entries are neither trimmed nor filtered, so "a;
     * b" gives ["a", " b"]. Because String.split drops trailing empty strings, "a;b;" gives ["a",
     * "b"].
     */
    private static String[] convertAddressesToArray(String addressList) {
        
        String[] addresses = null;
        
        if ( addressList != null && addressList.trim().length() > 0 ) {
            if ( addressList.indexOf(';') > -1 )
                addresses = addressList.split(";");
            else {
                addresses = new String[1];
                addresses[0] = addressList;
            }
        }
        return addresses;
    }
    
    
    // Find any src attribute in the HTML part containing srcName and replace it with replaceSrcURL
    public static void replaceHtmlSrcUrl(EmailMessage message, String srcName, String replaceSrcURL) {
        if (srcName == null || replaceSrcURL == null) {
            return;
        }
        
        try {            
            String htmlBody = null;
            EmailBodyPart lvCurrentBodyPart = null;
            // The first HTML part in the map's iteration order is used. lvCurrentBodyPart still
            // points to it after the break, so it can receive the rewritten HTML later.
            for(Map.Entry<Integer, EmailBodyPart> lvCurrentEntry : message.getBodyParts().entrySet()) {
                lvCurrentBodyPart = lvCurrentEntry.getValue();
                // body type 2 is the HTML part
                if (lvCurrentBodyPart.getBodyType() == EmailBodyPart.BODY_PART_HTML) {
                    htmlBody = lvCurrentBodyPart.getTextBodyPart();
                    break;
                }
            }
            
            if (htmlBody == null) {
                LOGGER.debug("No HTML found, ignore replacement for {}", message.getLogString());
                return;
            }
            LOGGER.trace("Got HTML, looking for src in email [{}]", htmlBody);
            
            Document doc = Jsoup.parse(htmlBody);
            // The attribute regex is empty, so it matches any element that has a src attribute.
            Elements images = doc.select("[src~=(?i)]");
            boolean isImageSrcUpdated = false;
            for (Element image : images) {
                String lvSrc = image.attr("src");
                if (lvSrc == null) continue;
                
                LOGGER.trace("Found src [{}], checking if it's a match with [{}]", lvSrc, srcName);
                
                // This is a substring test, and the loop does not stop, so every src containing
                // srcName is replaced.
                if(lvSrc.contains(srcName)) {
                    
                    image.attr("src", replaceSrcURL);                
                    LOGGER.debug("Found src [{}], replacing with [{}]", lvSrc, replaceSrcURL);
                    
                    // The whole parsed document is written back after each replacement.
                    // Jsoup.parse adds html/head/body wrappers, so the stored HTML may differ from
                    // the input beyond the changed src.
                    lvCurrentBodyPart.setBodyText(doc.html());
                    isImageSrcUpdated = true;
                }
            }
            
            if (!isImageSrcUpdated) {
                LOGGER.warn("Unable to find matching image for [{}]", srcName);
            }
        }catch(Exception e) {
            LOGGER.error("Exception occurred for {}", message.getLogString(), e);
        }
    }
    
    /**
     * Removes the plain-text part (body type 1) from the message, if an HTML part (body type 2) exists.
     */
    public static void removeDuplicateParts(EmailMessage message) {
        // Fewer than two parts means there is nothing that could be redundant.
        if(message.getBodyPartsSize() >= 2) {
            Map<Integer, EmailBodyPart> body = message.getBodyParts();
            boolean isHTMLPartPresent = false;
            // -1 means no text part was found, so a text part stored under a negative key is never
            // removed.
            Integer textPartKey = -1;
            Iterator<Entry<Integer, EmailBodyPart>> iterator = body.entrySet().iterator();
            while(iterator.hasNext() ) {
                Map.Entry<Integer, EmailBodyPart> part  = iterator.next();
                if (part.getValue().getBodyType() == EmailBodyPart.BODY_PART_HTML) {
                    isHTMLPartPresent = true;
                }
                if (part.getValue().getBodyType() == EmailBodyPart.BODY_PART_TEXT) {
                    // With several text parts, only the last one seen is recorded and removed.
                    textPartKey = part.getKey();
                    
                }
            }
            if(isHTMLPartPresent && textPartKey >= 0) {
                body.remove(textPartKey);
            }
        }
    }
    
    /**
     * Combines body parts of the given type into a single body part.
     */
    public static void combineBodyParts(EmailMessage message, int bodyPartType) {
        // The parts are copied into a TreeMap so they are joined in ascending key order. The
        // lowest-keyed matching part keeps the combined text, and the others are removed from the
        // message's map. For example, text "A" at key 1, HTML at key 3 and text "B" at key 4
        // become "A\nB" at key 1, and key 4 is removed.
        if(message.getBodyPartsSize() >= 2) {
            EmailBodyPart currentTextPart = null;
            Set<Integer> partsToRemove = new HashSet<Integer>();
            TreeMap<Integer, EmailBodyPart> treeBody = new TreeMap<>();
            Map<Integer, EmailBodyPart> body = message.getBodyParts();
            treeBody.putAll(body);
            Iterator<Entry<Integer, EmailBodyPart>> iterator = treeBody.entrySet().iterator();
            while(iterator.hasNext() ) {
                Map.Entry<Integer, EmailBodyPart> part  = iterator.next();
                if (part.getValue().getBodyType() == bodyPartType) {
                    if(currentTextPart == null) {
                        currentTextPart = part.getValue();
                        continue;
                    }
                    String currText = currentTextPart.getTextBodyPart();
                    currentTextPart.setBodyText(currText + '\n' + part.getValue().getTextBodyPart());
                    partsToRemove.add(part.getKey());
                }
            }
            // remove parts after
            for(Integer key : partsToRemove) {
                body.remove(key);
            }
        }
    }
    
    /**
     * Truncates the input to the given length, logging a warning when it is trimmed.
     * 
     * @param  input
     * @param  length
     * @param  attribute name used in the log message
     * @return the input, truncated to at most length characters
     **/
    public static String reduceStringLength(String input, int length, String attribute) {
        // Null passes through. Length is counted in chars, so "abcdef" with length 4 returns
        // "abcd" and logs 2 trimmed characters.
        if (input == null) {
            return null;
        }
        if(input.length() <= length) {
            return input;
        }
        
        LOGGER.warn("Attribute [{}] trimmed to Max length [{}].Total characters trimmed [{}]", attribute, length, input.length() - length);
        return input.substring(0, length);
    }
    
    /**
     * oldValue must be non-null. An existing JsonArray is appended to directly, so the caller's
     * array changes. Any other value becomes its toString text as the first element. A null or
     * empty newValue adds nothing; for example, old "a" with new "b" gives ["a","b"].
     */
    public static JsonArray getArrayValueOfEmailHeader(String newValue, Object oldValue) {
       
        JsonArray array = new JsonArray();
        
        if(oldValue instanceof JsonArray) {
            array = (JsonArray) oldValue;
        }else {
            array.add(oldValue.toString());
        }
        
        if(StringUtils.isEmpty(newValue)) {
            return array;
        }
        
        array.add(newValue);
        return array;
    }
       
}
