/*
 * Holds one message author's identity, contact and score fields, and copies most of them, as
 * strings, into mapOfFields keyed by FieldName titles each time their setters run. setAuthorName
 * fills name from first and last names, falling back to the email or number1 when both are empty.
 * toJson then turns that map into a JSON object whose keys come from a caller-supplied field-id
 * lookup. Because toJson reads only the map, setting middleName, personId, vccContactId,
 * authorAccount or socialItemId has no effect on the JSON.
 */
package com.syratec.emailproxy.db.model;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class Author {
    /**
     * Each constant's title is the key used in mapOfFields and the suffix of the lookup key built
     * in toJson; no setter shown here writes ACCOUNTS.
     */
    public enum FieldName {
        ACCOUNTS("accounts"),
        BIO("bio"),
        BIRTHDAY("birthday"),
        CREATION_TIME("creation_time"),
        EMAIL("email"),
        ENTERPRISE_SCORE("enterprise_score"),
        FIRST_NAME("first_name"),
        GENDER("gender"),
        ID("id"),
        INFLUENCE_SCORE("influence_score"),
        LAST_NAME("last_name"),
        LOCALE("locale"),
        LOCATION_NAME("location_name"),
        NAME("name"),
        NUMBER1("number1"),
        SPAM_SCORE("spam_score"),
        /**
         * The title keeps the mixed-case spelling tenant_Id, so the lookup key toJson builds for
         * it is FIELD_NAME_ID_tenant_Id.
         */
        TENANT_ID("tenant_Id"),
        TIMEZONE("timezone")
        ;
        private final String title;
        FieldName(String name) {
            this.title = name;
        }
        @Override
        public String toString() {
            return title;
        }
    }
    /**
     * Maps a field title to its string value; calling a setter again overwrites its entry, and a
     * null String argument is stored as a null value, which toJson later skips.
     */
    Map<String,String> mapOfFields = new HashMap<String,String>();
    private String id;
    private Long vccContactId;
    private String authorAccount;
    private String socialItemId;
    private String name;
    private String firstName;
    private String middleName;
    private String lastName;
    private String email;
    private Double influenceScore;
    private Integer spamScore;
    private Integer enterpriseScore;
    private String personId;
    private Long tenantId;
    private Integer gender;
    private Long birthday;
    private String timezone;
    private String locale;
    private String locationName;
    private String bio;
    private Long creationTime;
    private String number1;

    public Author() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
        mapOfFields.put(FieldName.ID.toString(),id);
    }

    public String getAuthorAccount() {
        return authorAccount;
    }

    public void setAuthorAccount(String authorAccount) {
        this.authorAccount = authorAccount;
    }

    public String getSocialItemId() {
        return socialItemId;
    }

    public void setSocialItemId(String socialItemId) {
        this.socialItemId = socialItemId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        mapOfFields.put(FieldName.NAME.toString(),name);
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
        mapOfFields.put(FieldName.FIRST_NAME.toString(),firstName);
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
        mapOfFields.put(FieldName.LAST_NAME.toString(),lastName);

    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
        mapOfFields.put(FieldName.EMAIL.toString(),email);

    }

    /**
     * Unboxes the stored Double, so calling this before setInfluenceScore throws
     * NullPointerException.
     */
    public double getInfluenceScore() {
        return this.influenceScore;
    }

    public void setInfluenceScore(Double influenceScore) {
        this.influenceScore = influenceScore;
        // The argument must be non-null because its toString() result is stored; the same holds
        // for the other boxed setters that write into mapOfFields.
        mapOfFields.put(FieldName.INFLUENCE_SCORE.toString(),influenceScore.toString());

    }

    /**
     * As with getInfluenceScore, unboxing here and in getEnterpriseScore throws
     * NullPointerException while the score is unset.
     */
    public int getSpamScore() {
        return spamScore;
    }

    public void setSpamScore(Integer spamScore) {
        this.spamScore = spamScore;
        mapOfFields.put(FieldName.SPAM_SCORE.toString(),spamScore.toString());
    }

    public int getEnterpriseScore() {
        return enterpriseScore;
    }

    public void setEnterpriseScore(Integer enterpriseScore) {
        this.enterpriseScore = enterpriseScore;
        mapOfFields.put(FieldName.ENTERPRISE_SCORE.toString(),enterpriseScore.toString());
    }

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }
    
    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
        mapOfFields.put(FieldName.TENANT_ID.toString(),tenantId.toString());
    }

    public Integer getGender() {
        return gender;
    }

    public void setGender(Integer gender) {
        this.gender = gender;
        mapOfFields.put(FieldName.GENDER.toString(),gender.toString());
    }

    public Long getBirthday() {
        return birthday;
    }

    public void setBirthday(Long birthday) {
        this.birthday = birthday;
        mapOfFields.put(FieldName.BIRTHDAY.toString(),birthday.toString());
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
        mapOfFields.put(FieldName.TIMEZONE.toString(),timezone);

    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
        mapOfFields.put(FieldName.LOCALE.toString(),locale);

    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
        mapOfFields.put(FieldName.LOCATION_NAME.toString(),locationName);

    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
        mapOfFields.put(FieldName.BIO.toString(),bio);

    }

    public Long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Long creationTime) {
        this.creationTime = creationTime;
        mapOfFields.put(FieldName.CREATION_TIME.toString(),creationTime.toString());

    }

    public Long getVccContactId() {
        return vccContactId;
    }

    public void setVccContactId(Long vccContactId) {
        this.vccContactId = vccContactId;
    }
    
    public String getNumber1() {
        return number1;
    }

    public void setNumber1(String number1) {
        this.number1 = number1;
        mapOfFields.put(FieldName.NUMBER1.toString(),number1);
    }
    
    public void setAuthorName() {

        // Set author first name, if it could not be determined from the email headers
        if(StringUtils.isEmpty(this.getFirstName()) && StringUtils.isEmpty(this.getLastName())) {

            // Email takes precedence over number1; when both are empty, firstName stays empty, and
            // the branch below copies that same empty or null value into name.
            if(StringUtils.isNotEmpty(this.getEmail())) {
                this.setFirstName(this.getEmail());
            }
            else if(StringUtils.isNotEmpty(this.getNumber1())) {
                this.setFirstName(this.getNumber1());
            }
        }

        // Set author name from first and last names
        if(StringUtils.isEmpty(this.getLastName())) {
            this.setName(this.getFirstName());
        }
        else if(StringUtils.isEmpty(this.getFirstName())) {
            this.setName(this.getLastName());
        }
        else {
            this.setName(this.getFirstName() + " " + this.getLastName());
        }
    }
    
    public JSONObject toJson(Map<String,String> mapOfFieldId) {
        
        JSONObject json = new JSONObject();
        for(Map.Entry<String, String> entry : mapOfFields.entrySet()) {
            String fieldName = entry.getKey();
            String fieldId = mapOfFieldId.get("FIELD_NAME_ID_"+fieldName);
            String fieldValue = mapOfFields.get(fieldName);
            // Trim only decides whether the value is blank; the value is written untrimmed.
            if(fieldId != null && fieldValue != null && fieldValue.trim().length() != 0) {
                json.put(fieldId, fieldValue);
            }
        }
        return json;
    }
}
