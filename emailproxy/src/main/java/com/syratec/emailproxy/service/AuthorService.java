/*
 * Looks up, builds and stores email authors (contacts) in the SCC customer and main databases and
 * in VCC contact data. Every database call opens its own DAO from dbSvc in try-with-resources, so
 * each connection is closed when that call ends. Read methods log failures and return null, an
 * empty map or false, while write methods log and rethrow. A new author is usually built by
 * createAuthor(tenantId, id, from, fromName) and stored by saveNewAuthorInDatabase, which writes
 * the JSON author doc before the author row. updateSccToVccMapping links an SCC author to a VCC
 * contact only when no link is found.
 */
package com.syratec.emailproxy.service;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.util.DBConnType;
import com.syratec.emailproxy.db.EmailProxySQL;
import com.syratec.emailproxy.db.mapper.AuthorRowMapper;
import com.syratec.emailproxy.db.mapper.AuthorVccFieldRowMapper;
import com.syratec.emailproxy.db.model.Author;
import com.syratec.emailproxy.db.model.VccContactField;
import com.syratec.emailproxy.util.MessageUtils;
import com.syratec.foundation.model.IdGenerator;
import com.syratec.foundation.performancelogger.PerformanceLogger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

/**
 * Spring service whose only state is the injected dbSvc, so one instance can serve concurrent
 * callers without shared mutable data of its own.
 */
@PerformanceLogger
@Service
public class AuthorService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuthorService.class);

    /**
     * Prefix for the keys of the field-id map handed to Author.toJson; for example FIRST_NAME
     * becomes "FIELD_NAME_ID_" followed by FIRST_NAME's string form.
     */
    private final static String FIELD_PREFIX = "FIELD_NAME_ID_";

    /**
     * Sender addresses longer than this are dropped to an empty email in createAuthor rather than
     * cut short.
     */
    private final static int MAX_EMAIL_LENGTH = 128;
    /**
     * Cap for first and last names; the full display name is capped at twice this, 510 characters.
     */
    public static final int MAXNAMESIZE = 255;

    /**
     * Source of DAOs per tenant and connection type; no DAO is cached, each method opens and
     * closes its own.
     */
    IDBAccessService dbSvc;

    public AuthorService(IDBAccessService dbSvc) {
        this.dbSvc = dbSvc;
    }

    /**
     * A null email returns null without touching the database. A query failure also returns null,
     * so callers cannot tell "not found" from "error".
     */
    public Author getSccContactByEmail(Long tenantId, String email) {
        if (email == null) {
            return null;
        }

        LOGGER.debug("Querying contact by email sender [*******]");

        Author author = null;
        try (var f9JdbcDao = dbSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN) ) {
            author = f9JdbcDao.queryForObject(
                    EmailProxySQL.QRY_SCC_CONTACT_BY_EMAIL,
                    new Object[]{tenantId, email}, new AuthorRowMapper());
        } catch (Exception e) {
            LOGGER.error("Error while retrieving SCC contact by email sender", e);
        }
        return author;
    }

    /**
     * Same contract as getSccContactByEmail but keyed by contact id; a null id or any query
     * failure yields null.
     */
    public Author getSccContactById(Long tenantId, String id) {
        if (id == null) {
            return null;
        }

        LOGGER.debug("Querying contact by id");

        Author author = null;
        try (var f9JdbcDao = dbSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN);) {
            author = f9JdbcDao.queryForObject(
                    EmailProxySQL.QRY_SCC_CONTACT_BY_CONTACT_ID,
                    new Object[]{tenantId, id}, new AuthorRowMapper());
        } catch (Exception e) {
            LOGGER.error("Error while retrieving SCC contact by email sender", e);
        }
        return author;
    }

    /**
     * Builds an Author from the per-field rows of a VCC contact rather than loading a stored SCC
     * author, so the returned id is freshly generated and not saved anywhere yet. A query failure
     * leaves the list null and returns null, the same as no match.
     */
    public Author getVccContactByEmail(long tenantId, Long partitionId, String email) {
        LOGGER.debug("Querying VCC contact by email sender [******]");

        Author author = null;
        List<VccContactField> contactFieldList = null;
        try (var f9JdbcDao = dbSvc.getVccCustomerDao(tenantId);) {
            // partitionId is bound twice because the SQL takes it in two placeholders, followed by
            // the email.
            contactFieldList = f9JdbcDao.query(EmailProxySQL.QRY_VCC_CONTACT_BY_EMAIL,
                    new Object[]{partitionId, partitionId, email},
                    new AuthorVccFieldRowMapper());
        } catch (Exception e) {
            LOGGER.error("Exception in querying for tenantId [{}] email", tenantId, e);
        }

        if (contactFieldList == null || contactFieldList.isEmpty()) {
            LOGGER.debug("VCC contact not found for email sender [******]");
        } else {
            author = createAuthor(tenantId, IdGenerator.generate());
            author.setTenantId(tenantId);
            author.setEmail(email);
            // -1 marks "no contact id yet", so the contact id of the first row is kept and later
            // rows do not replace it.
            long contactId = -1;
            // Find the first name and last name
            for (VccContactField contactField : contactFieldList) {
                if (contactId < 0) {
                    contactId = contactField.getContactId();
                }
                // When several rows carry the same field name, the last one wins because each
                // match overwrites the previous value.
                if (Author.FieldName.FIRST_NAME.toString().equals(contactField.getFieldName())) {
                    author.setFirstName(contactField.getFieldValue());
                }

                if (Author.FieldName.LAST_NAME.toString().equals(contactField.getFieldName())) {
                    author.setLastName(contactField.getFieldValue());
                }
            }
            author.setVccContactId(contactId);

            if ((author.getFirstName() == null || author.getFirstName().isEmpty()) && (author.getLastName() == null || author.getLastName().isEmpty())) {
                author.setFirstName(email);
                LOGGER.debug("Replaced empty first name with email [*******]");
            }

            // Called after both names are final so the derived author name reflects the email
            // fallback above.
            author.setAuthorName();
        }
        return author;
    }

    /**
     * Returns the tenant's emailCustomField column value, or null when the query fails;
     * createAuthorDoc uses this as the key into the VCC field-id map.
     */
    public String getTenantEmailField(Long tenantId) {
        LOGGER.debug("Querying SCC tenant's emailCustomField");
        try (var f9JdbcDao = dbSvc.getSccMainDao(tenantId, DBConnType.READ_CONN);) {
            return f9JdbcDao.queryForObject(
                    EmailProxySQL.QRY_SCC_TENANT_EMAILCUSTOMFIELD,
                    new Object[]{tenantId}, new RowMapper<String>() {
                        public String mapRow(ResultSet rs, int rowNum) throws SQLException {
                            return rs.getString("emailCustomField");
                        }
                    });
        } catch (Exception e) {
            LOGGER.error("Error while querying emailCustomField", e);
        }
        return null;
    }

    /**
     * Maps field name to field id for a domain. Duplicate field names keep the last row read. Any
     * failure returns an empty map, never null, so callers may call get on the result directly.
     */
    public Map<String, String> getVCCFieldIds(Long domainId) {
        LOGGER.debug("Querying SCC vcc contacts ids");
        // The query is keyed by domainId alone, so no real tenant is passed when opening the main
        // DAO.
        try (var f9JdbcDao = dbSvc.getSccMainDao(F9JdbcDao.UNKNOWN_TENANT, DBConnType.READ_CONN);) {
            return f9JdbcDao.query(EmailProxySQL.QRY_SCC_VCCCONTACTIDS,
                    new Object[]{domainId},
                    (ResultSetExtractor<Map<String, String>>) rs -> {
                        Map<String, String> results = new HashMap<>();
                        while (rs.next()) {
                            results.put(rs.getString("fieldName"), rs.getString("fieldId"));
                        }
                        return results;
                    });
        } catch (Exception e) {
            LOGGER.error("Error while querying VCC Contacts Field IDs for domainId[{}]", domainId, e);
        }
        return Collections.emptyMap();
    }

    /**
     * Looks up the id for one field by its enum name, falling back to defaultVal when the map is
     * null or has no entry.
     */
    private String getVccFieldIdValue(Map<String, String> mapOfVCCFieldIds, Author.FieldName field, String defaultVal) {
        return (mapOfVCCFieldIds != null && mapOfVCCFieldIds.get(field.toString()) != null) ? mapOfVCCFieldIds.get(field.toString()) : defaultVal;
    }

    /**
     * Builds the prefixed field-id map used when serialising an author; each standard field takes
     * the domain's id if present, otherwise the fixed fallback string given beside it.
     */
    private Map<String, String> populateFieldIds(Map<String, String> mapOfVCCFieldIds, String emailCustomField, String emailCustomFieldId) {
        final Map<String, String> mapOfFieldId = new HashMap<>();

        mapOfFieldId.put(FIELD_PREFIX + Author.FieldName.FIRST_NAME.toString(), getVccFieldIdValue(mapOfVCCFieldIds, Author.FieldName.FIRST_NAME, "104"));
        mapOfFieldId.put(FIELD_PREFIX + Author.FieldName.LAST_NAME.toString(), getVccFieldIdValue(mapOfVCCFieldIds, Author.FieldName.LAST_NAME, "105"));
        mapOfFieldId.put(FIELD_PREFIX + Author.FieldName.INFLUENCE_SCORE.toString(), getVccFieldIdValue(mapOfVCCFieldIds, Author.FieldName.INFLUENCE_SCORE, "114"));
        mapOfFieldId.put(FIELD_PREFIX + Author.FieldName.SPAM_SCORE.toString(), getVccFieldIdValue(mapOfVCCFieldIds, Author.FieldName.SPAM_SCORE, "115"));
        mapOfFieldId.put(FIELD_PREFIX + Author.FieldName.ENTERPRISE_SCORE.toString(), getVccFieldIdValue(mapOfVCCFieldIds, Author.FieldName.ENTERPRISE_SCORE, "116"));
        mapOfFieldId.put(FIELD_PREFIX + Author.FieldName.GENDER.toString(), getVccFieldIdValue(mapOfVCCFieldIds, Author.FieldName.GENDER, "117"));
        mapOfFieldId.put(FIELD_PREFIX + Author.FieldName.BIRTHDAY.toString(), getVccFieldIdValue(mapOfVCCFieldIds, Author.FieldName.BIRTHDAY, "118"));
        mapOfFieldId.put(FIELD_PREFIX + Author.FieldName.TIMEZONE.toString(), getVccFieldIdValue(mapOfVCCFieldIds, Author.FieldName.TIMEZONE, "119"));
        mapOfFieldId.put(FIELD_PREFIX + Author.FieldName.BIO.toString(), getVccFieldIdValue(mapOfVCCFieldIds, Author.FieldName.BIO, "120"));

        // The email entry is keyed by the tenant's custom field name, not by EMAIL; if the domain
        // maps that name to "113" the value is swapped for emailCustomFieldId. With no entry, or a
        // null map, emailCustomFieldId is used directly.
        if (mapOfVCCFieldIds != null && mapOfVCCFieldIds.get(emailCustomField) != null) {
            String val = mapOfVCCFieldIds.get(emailCustomField);
            if ("113".equalsIgnoreCase(val)) {
                val = emailCustomFieldId;
                LOGGER.debug("Author::emailCustomFieldId [******]");
            }
            mapOfFieldId.put(FIELD_PREFIX + Author.FieldName.EMAIL.toString(), val);
        } else {
            mapOfFieldId.put(FIELD_PREFIX + Author.FieldName.EMAIL.toString(), emailCustomFieldId);
        }

        return mapOfFieldId;
    }

    /**
     * Wraps the author's fields in a JSON document with empty accounts and notes arrays. On a
     * JSONException the partly filled object is still returned after logging.
     */
    private String toAuthorDocString(Author author, Map<String, String> mapOfFieldId) {
        JSONObject authorDoc = new JSONObject();
        try {
            authorDoc.put("id", author.getId());
            // Epoch seconds via integer division, e.g. 12345678 ms gives "12345", stored as a
            // string.
            Long now = System.currentTimeMillis() / 1000L;
            authorDoc.put("modificationTime", now.toString());
            authorDoc.put("fields", author.toJson(mapOfFieldId));
            authorDoc.put("accounts", new JSONArray());
            authorDoc.put("notes", new JSONArray());
        } catch (JSONException e) {
            LOGGER.error("Unable to create contact JSON for ID: {}", author.getId(), e);
        }

        return authorDoc.toString();
    }

    /**
     * Runs two reads, the domain's field ids and the tenant's email field name, before any write.
     * A null email field name simply misses in the HashMap, so the email id falls back to "113".
     */
    private String createAuthorDoc(long domainId, long tenantId, Author author) {
        Map<String, String> mapOfVCCFieldIds = getVCCFieldIds(domainId);
        String emailCustomField = getTenantEmailField(tenantId);
        String emailCustomFieldId = mapOfVCCFieldIds.get(emailCustomField) != null ? mapOfVCCFieldIds.get(emailCustomField) : "113";

        Map<String, String> mapOfFieldId = populateFieldIds(mapOfVCCFieldIds, emailCustomField, emailCustomFieldId);
        return toAuthorDocString(author, mapOfFieldId);
    }

    /**
     * Fills every optional attribute with a zero or empty default so the JSON doc and the insert
     * in saveNewAuthorInDatabase get non-null values; names and tenant are not set here.
     */
    public Author createAuthor() {
        Author author = new Author();
        author.setId(IdGenerator.generate());

        author.setInfluenceScore(0.0);
        author.setSpamScore(0);
        author.setEnterpriseScore(0);
        author.setGender(0);
        author.setBirthday(0L);
        author.setTimezone("");
        author.setLocale("");
        author.setLocationName("");
        author.setBio("");
        author.setEmail("");

        return author;
    }

    /**
     * Starts from the defaults above, then replaces the generated id with the one supplied.
     */
    private Author createAuthor(long tenantId, String id) {
        Author author = createAuthor();
        author.setTenantId(tenantId);
        author.setId(id);
        return author;
    }

    /**
     * Builds an author from a message's sender address and display name.
     */
    public Author createAuthor(long tenantId, String id, String from, String fromName) {
        Author author = createAuthor(tenantId, id);

        // A null address takes the else branch and sets the email to null, replacing the empty
        // default; only an over-long address gives "".
        if (from != null && from.length() > MAX_EMAIL_LENGTH) {
            author.setEmail("");
            LOGGER.warn("e-mail is more than [{}] characters. tenantId[{}] interactionId[{}]", MAX_EMAIL_LENGTH, tenantId,
                    id);
        } else {
            author.setEmail(from);
        }

        parseEmailPersonalName(author, fromName);
        return author;
    }

    /**
     * Splits a display name at its first space. "John Smith" gives first "John", last "Smith";
     * "John Paul Smith" gives first "John", last "Paul Smith". A name with no space, or starting
     * with a space (splitPoint 0), stays whole as the first name with an empty last name. A null
     * name gives empty first and last names.
     */
    public void parseEmailPersonalName(Author author, String fromName) {
        String fName;
        String lName = "";

        if (fromName != null) {
            fName = fromName;
            try {
                int splitPoint = fName.indexOf(' ');

                if (splitPoint > 0) {
                    fName = fromName.substring(0, splitPoint);
                    lName = fromName.substring(splitPoint + 1);
                    // Handles "Last, First": for "Smith, John" splitPoint is 6, so last becomes
                    // "Smith" (comma dropped) and first becomes "John".
                    if (fName.endsWith(",")) {
                        lName = fromName.substring(0, splitPoint - 1);
                        fName = fromName.substring(splitPoint + 1);
                    }
                }

            } catch (Exception e) {
                LOGGER.error("Error while separating into first and last", e);
            }
        } else {
            fName = "";
        }

        author.setFirstName(MessageUtils.reduceStringLength(fName, MAXNAMESIZE, "FirstName"));
        author.setLastName(MessageUtils.reduceStringLength(lName, MAXNAMESIZE, "LastName"));
        author.setName(MessageUtils.reduceStringLength(fromName, MAXNAMESIZE * 2, "Name"));
    }

    /**
     * The author doc is written first; if that throws, the exception propagates and the author row
     * is never inserted. Insert failures are also rethrown after logging.
     */
    public void saveNewAuthorInDatabase(Author contact, long domainId) {
        upsertAuthorDoc(contact, domainId);

        LOGGER.debug("Saving new SCC contact with id [{}]", contact.getId());
        try (var f9JdbcDao = dbSvc.getSccCustomerDao(contact.getTenantId(), DBConnType.WRITE_CONN);) {
            // Parameters must match the placeholder order of INSERT_SCC_AUTHOR; an empty string is
            // bound fifth, and the influence score is sent as text.
            f9JdbcDao.update(
                    EmailProxySQL.INSERT_SCC_AUTHOR,
                    new Object[]{contact.getId(), contact.getTenantId(), contact.getName(),
                            contact.getFirstName(), "", contact.getLastName(), contact.getEmail(),
                            String.valueOf(contact.getInfluenceScore()), contact.getBirthday(), contact.getGender(),
                            contact.getTimezone(), contact.getLocale(), contact.getLocationName(),
                            contact.getId(), // new person id is equal to contact id
                            contact.getBio()});
        } catch (Exception e) {
            LOGGER.error("Error while saving new author [{}] in SCC DB", contact.getId(), e);
            throw e;
        }
    }

    /**
     * Inserts a mapping only when no SCC contact is found for this VCC id. Because a failed lookup
     * also returns null, a lookup error leads to an insert attempt.
     */
    public void updateSccToVccMapping(Author author, long vccContactId, long domainId) {
        long tenantId = author.getTenantId();
        LOGGER.debug("inside mapping {} {} {}", vccContactId, domainId, tenantId);
        // The VCC id is turned into a string here because the lookup method takes it as a String.
        String sccContactId = this.getSccContactIdByVccId(vccContactId + "", domainId, tenantId);

        if (sccContactId == null) {
            this.insertSccToVccIdMapping(author.getId(), vccContactId, domainId, tenantId);
        }
    }

    /**
     * Returns the personId column for the VCC contact in this domain, or null when the query
     * fails.
     */
    public String getSccContactIdByVccId(String vccContactId, Long domainId, Long tenantId) {
        LOGGER.debug("Getting SCC contact ID for vccContactId [{}]", vccContactId);

        String personId = null;
        try (var f9JdbcDao = dbSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN);) {
            personId = f9JdbcDao.queryForObject(
                    EmailProxySQL.QRY_SCC_CONTACT_BY_ID,
                    new Object[]{vccContactId, domainId},
                    new RowMapper<String>() {
                        public String mapRow(ResultSet rs, int rowNum) throws SQLException {
                            return rs.getString("personId");
                        }
                    });
        } catch (Exception e) {
            LOGGER.error("Exception in querying an SCC contact for vccContactId [{}]", vccContactId, e);
        }
        return personId;
    }

    /**
     * Binds tenant, domain and VCC id twice, matching the SQL's placeholders; failures are
     * rethrown to the caller.
     */
    private void insertSccToVccIdMapping(String sccContactId, Long vccContactId, Long domainId, long tenantId) {
        LOGGER.debug("Inserting into SCC DB the contact mapping for SCC contactId [{}] VCC contactId[{}]", sccContactId,
                vccContactId);
        try (var f9JdbcDao = dbSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN);) {
            f9JdbcDao.update(
                    EmailProxySQL.INSERT_SCC_CONTACT,
                    new Object[]{sccContactId, tenantId, domainId, vccContactId, tenantId, domainId, vccContactId});
        } catch (Exception e) {
            LOGGER.error("Exception in querying an SCC contact for vccContactId [{}]", vccContactId, e);
            throw e;
        }
    }

    /**
     * Removes the mapping by SCC contact id only; errors are logged and rethrown.
     */
    public void deleteSccToVccIdMapping(String sccContactId, long tenantId) {
        LOGGER.debug("Deleting the contact mapping for SCC contactId [{}]", sccContactId);
        try (var f9JdbcDao = dbSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN);) {
            f9JdbcDao.update(EmailProxySQL.DELETE_SCC_CONTACT, new Object[]{sccContactId});
        } catch (Exception e) {
            LOGGER.error("Exception in deleting an SCC-VCC contact Mapping for sccContactId [{}]", sccContactId, e);
            throw e;
        }
    }

    /**
     * True only when the count query succeeds and returns more than zero. Any failure, including a
     * null count that fails to unbox, is caught and yields false.
     */
    public boolean authorExistsInScc(Long tenantId, String authorId) {
        boolean resultExists = false;
        try (var f9JdbcDao = dbSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN);) {
            Long result = f9JdbcDao.queryForObject(
                    EmailProxySQL.QRY_SCC_AUTHOR_COUNT,
                    new Object[]{authorId, tenantId}, new RowMapper<Long>() {
                        public Long mapRow(ResultSet rs, int rowNum) throws SQLException {
                            return rs.getLong("count");
                        }
                    });

            if (result > 0) {
                resultExists = true;
            }
        } catch (Exception e) {
            LOGGER.error("Error while querying SCC author by id [{}]", authorId, e);
        }
        return resultExists;
    }

    /**
     * Builds the JSON doc before opening the write DAO, so the two reads inside createAuthorDoc
     * use their own connections and finish first.
     */
    private void upsertAuthorDoc(Author contact, long domainId) {
        LOGGER.debug("Upserting author doc for authorId [{}]", contact.getId());

        String authorDoc = createAuthorDoc(domainId, contact.getTenantId(), contact);
        try (var f9JdbcDao = dbSvc.getSccCustomerDao(contact.getTenantId(), DBConnType.WRITE_CONN);) {
            f9JdbcDao.update(
                    EmailProxySQL.INSERT_SCC_AUTHOR_DOCS,
                    new Object[]{contact.getId(), contact.getTenantId(), authorDoc});
        } catch (Exception e) {
            LOGGER.error("Error while updating author_docs for authorId [{}]", contact.getId(), e);
            throw e;
        }
    }
}
