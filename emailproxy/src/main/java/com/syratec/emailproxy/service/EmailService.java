/*
 * Loads the mail accounts served by one server across all its tenants, stores each inbound email
 * as a social item, and matches sender and CC addresses against two contact stores.
 * getMailAccountsForServer reads tenant ids from the main database, then queries each tenant's
 * customer database and fills in credentials from the vault. saveMessage builds the social item,
 * stores body parts and custom fields, saves attachments and records the email thread. The only
 * shared state is the injected DataService, which supplies the social item, contact, author and
 * attachment services.
 */
package com.syratec.emailproxy.service;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.util.DBConnType;
import com.syratec.emailproxy.MailAccount;
import com.syratec.emailproxy.MailAccountType;
import com.syratec.emailproxy.db.EmailProxySQL;
import com.syratec.emailproxy.db.mapper.MailAccountRowMapper;
import com.syratec.emailproxy.db.mapper.TenantIDRowMapper;
import com.syratec.emailproxy.db.model.Author;
import com.syratec.emailproxy.db.model.EmailBodyPart;
import com.syratec.emailproxy.db.model.EmailMessage;
import com.syratec.emailproxy.db.model.SocialItem;
import com.syratec.emailproxy.db.model.SocialItemData;
import com.syratec.emailproxy.db.model.TenantID;
import com.syratec.emailproxy.util.MessageUtils;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.performancelogger.PerformanceLogger;
import com.syratec.foundation.vault.CustomerVaultManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@PerformanceLogger
public class EmailService {

    private static final Logger LOGGER = LoggerFactory.getLogger(EmailService.class);
    /**
     * Set only by the constructor; every database call other than the direct DAO queries goes
     * through the services this returns.
     */
    DataService dataSvc;
    
    public EmailService(DataService dataSvc) {
        this.dataSvc = dataSvc;
    }
    
    /**
     * Replaces username and password with vault secrets for the account's tenant. A vault id of
     * zero or less leaves that field as loaded, and UNKNOWN accounts are never touched. Vault
     * exceptions propagate to the caller, which drops the account.
     */
    private void decryptCredentials(MailAccount mailAccount) {
        if (mailAccount.getAccountType() != MailAccountType.UNKNOWN) {
            if (mailAccount.getUsernameVaultId() > 0) {
                mailAccount.setUsername(CustomerVaultManager.getSecret(mailAccount.getTenantId(), 
                        mailAccount.getUsernameVaultId()));
            }
            if (mailAccount.getPasswordVaultId() > 0) {
                mailAccount.setPassword(CustomerVaultManager.getSecret(mailAccount.getTenantId(), 
                        mailAccount.getPasswordVaultId()));
            }
        }
    }

    public List<MailAccount> getMailAccountsForServer(Integer serverId) {
        List<MailAccount> result = new ArrayList<>();
        List<TenantID> tenantIds = null;
        // The tenant is not known yet, so the main DAO is opened with UNKNOWN_TENANT. A failure
        // here is logged and rethrown, so callers never get a partial list from this stage.
        try (F9JdbcDao dao = SccAppContextUtil.getDBAccessService().getSccMainDao(F9JdbcDao.UNKNOWN_TENANT,
                DBConnType.READ_CONN)) {
            tenantIds = dao.query(EmailProxySQL.QRY_SCC_TENANTS_BY_SERVER_ID,
                    new Object[] { serverId }, new TenantIDRowMapper());
            // No tenants for the server means an empty list, and the per-tenant loop is skipped.
            if (tenantIds == null || tenantIds.isEmpty()) {
                return result;
            }
        } catch (Exception e) {
            LOGGER.error("Failed while getting tenant profiles", e);
            throw e;
        }

        // Each tenant has its own customer DAO. A failing tenant is logged and skipped, so the
        // remaining tenants still contribute accounts.
        for (TenantID tenantId : tenantIds) {
            try (F9JdbcDao dao = SccAppContextUtil.getDBAccessService()
                    .getSccCustomerDao(tenantId.getTenantId(), DBConnType.READ_CONN)) {
               result.addAll(dao.query(EmailProxySQL.QRY_SCC_ACCOUNT_PROFILES,
                       new Object[] {tenantId.getTenantId()},
                       new MailAccountRowMapper(tenantId)));

            } catch (Exception e) {
                LOGGER.error("Failed while getting tenant profiles", e);
            }
        }

        // The row mapper can yield null entries. They must go before decryption, which would
        // dereference them.
        boolean removed = result.removeIf(account -> account == null);
        if (removed) {
            LOGGER.warn("Null mail accounts have been found, please check logs");
        }

        // An explicit iterator lets accounts whose credentials fail be removed mid-loop without a
        // ConcurrentModificationException.
        Iterator<MailAccount> itr = result.iterator();
        while (itr.hasNext()) {
            MailAccount account = itr.next();
            try {
                decryptCredentials(account);
            } catch (Exception e) {
                itr.remove();
                LOGGER.error("Exception in decrypting mail account credentials, " +
                                "removing tenant[{}] from processing", account.getTenantId(), e);
            }
        }
        return result;
    }

    /**
     * lastCheck must be non-null, because toString runs before the try block. The update is keyed
     * by accountId alone within the tenant's database. Failures are logged and swallowed, so
     * callers cannot tell whether it was stored.
     */
    public void updateLastCheck(Long tenantId, String accountId, Long lastCheck) {
        LOGGER.trace("Storing lastCheck [{}] in DB", lastCheck.toString());
        try (F9JdbcDao dao = SccAppContextUtil.getDBAccessService()
                .getSccCustomerDao(tenantId, DBConnType.WRITE_CONN)) {
            dao.update(EmailProxySQL.UPDATE_SCC_PROFILE_LASTCHECK, new Object[] { lastCheck, accountId });
        } catch (Exception e) {
            LOGGER.error("Failed while updating lastCheck in DB", e);
        }
    }
    
    /**
     * Save message into DB
     * 
     * @param account
     * @param message
     * @return true if the message is saved in DB
     */
    public boolean saveMessage(MailAccount account, EmailMessage message) {
        LOGGER.debug("Saving message {}", message.getLogString());

        // Save the message into DB
        SocialItemService socialItemSvc = dataSvc.getSocialItemSvc();
        try {
            // The new item's person id and item id feed both the custom fields and the stickiness
            // lookup below.
            SocialItem socialItem = socialItemSvc.newSocialItem(message);
            
            JSONArray bodyPartsJson = new JSONArray();
            // Null body parts are skipped. The JSON array follows the map's iteration order.
            for (Map.Entry<Integer, EmailBodyPart> bodyPartEntry : message.getBodyParts().entrySet()) {
                if (bodyPartEntry.getValue() != null) {
                    bodyPartsJson.put(bodyPartEntry.getValue().toJSON());
                }
            }
            SocialItemData data = new SocialItemData();
            data.setFullData(bodyPartsJson.toString());
            
            // The contact and item ids are added under the Omni keys before conversion, so the
            // reply data carries them. If conversion returns null, reply data stays unset.
            if (message.hasCustField()) {
                Map<String, Object> additionalCustFields = new HashMap<>();
                additionalCustFields.put("Omni.contact_id", socialItem.getPersonId());
                additionalCustFields.put("Omni.external_id", socialItem.getSocialItemId());
                message.addToCustomField(additionalCustFields);
                                
                JSONArray jsonCustFields = MessageUtils.convertMap2JSONArray(message.getCustomFields());
                if (jsonCustFields != null) {
                    data.setReplyData(jsonCustFields.toString());
                }
            }
            
            // Zero is passed to saveItem when stickiness is off, the item has no person, or no
            // earlier agent is found.
            long lastAgentId = 0L;
            if (account.getAsEnable() == 1
                    && socialItem.getPersonId() != null) {
                // Looks back 86,400 units per day, so start time is treated as seconds. Example:
                // start 1,000,000 with 2 days gives 1,000,000 - 172,800 = 827,200.
                Long stickinessMaxAge = socialItem.getStartTime()
                        - account.getAsHistoricalAgeForAgentMatchInDays() * 24L * 3600L;
                Long agentId = socialItemSvc.getWorkedByIdForContact(socialItem.getTenantId(), stickinessMaxAge,
                        account.getProfileId(), socialItem.getPersonId());
                if (agentId != null) {
                    LOGGER.debug("AgentId to be used for stickiness is[{}]", agentId);
                    lastAgentId = agentId;
                }
            }
              
            socialItemSvc.saveItem(socialItem, data, lastAgentId, account.getDomainId());
            
            // Copied only after saveItem, so the message carries the person id of the stored item.
            message.setContactId(socialItem.getPersonId());
            saveAttachmentsToDB(message);
            
            socialItemSvc.saveEmailThread(message);
            // True only when every step succeeded. Any exception returns false, but writes already
            // made earlier in the method are not undone here.
            return true;
        } catch (Exception e) {
            LOGGER.error("Error while saving social item for [{}]", message.getLogString(), e);
            return false;
        }
    }
    
    /**
     * Handle VCC contact associated with the user
     * 
     * @param partitionId
     * @param message
     */
    public void handleVccContact(Long partitionId, EmailMessage message) {
        ContactService contactService = dataSvc.getContactSvc();
        AuthorService authorService = dataSvc.getAuthorSvc();
        
        // Under inbound email scenario, caller detail is filled from From header.
        Map<String, Author> allContacts = message.getCcContacts();
        // The sender is added into the message's own CC map, keyed by email, so a CC entry with
        // the same address is replaced by the sender.
        Author fromAuthor = new Author();
        fromAuthor.setEmail(message.getFrom());
        fromAuthor.setName(message.getFromName());
    
        allContacts.put(fromAuthor.getEmail(), fromAuthor);//all contacts includes CC address as well as from email id as caller

        Map<String, Author> finalCcContacts = new HashMap<>();
        // For each address, a VCC contact is looked up by email (only for emails longer than 3
        // characters), then the linked SCC id. If no link exists, the SCC contact is looked up by
        // email and the pair is flagged for linking.
        for (Author author: allContacts.values()) {
            Author vccContact = null;
            Author sccAuthor = null;
            String authorId = null;
            boolean linkContacts = false;

            if(author.getEmail() != null && author.getEmail().length() > 3) {
                vccContact = authorService.getVccContactByEmail(message.getTenantId(), partitionId, author.getEmail());
            }
            
            // Fetched once per address and used whenever a VCC contact is inserted.
            String emailFieldName = authorService.getTenantEmailField(message.getTenantId());

            if(vccContact != null) {
                LOGGER.debug("VCC author found ");
                authorId = authorService.getSccContactIdByVccId(vccContact.getVccContactId().toString(), message.getDomainId(),
                        message.getTenantId());
            }

            if (authorId == null) {
                sccAuthor = authorService.getSccContactByEmail(message.getTenantId(), author.getEmail());
                linkContacts = true;
            } else {
                sccAuthor = authorService.getSccContactById(message.getTenantId(), authorId);
            }

            // Exists in VCC but not SCC: the VCC author object itself is saved as the SCC author.
            if(vccContact != null && sccAuthor == null) {
                sccAuthor = vccContact;
                authorService.saveNewAuthorInDatabase(sccAuthor, message.getDomainId());
            }
            
            // Exists in SCC but not VCC: the SCC author object is inserted into VCC and flagged
            // for linking.
            if(sccAuthor != null && vccContact == null) {
                vccContact = sccAuthor;
                contactService.insertContactByDatabase(partitionId, message.getTenantId(), emailFieldName, vccContact);
                
                linkContacts = true;
                LOGGER.info("New VCC Contact ID: {}, Domain ID: {}", vccContact.getVccContactId(), message.getDomainId());
            }
            
            //when both contacts are null then create new contact and map
            if (sccAuthor == null){
                LOGGER.debug("SCC AUTHOR IS NULL");
                sccAuthor = authorService.createAuthor(message.getTenantId(), MessageUtils.newItemId(),
                        author.getEmail(), author.getName());

                authorService.saveNewAuthorInDatabase(sccAuthor, message.getDomainId());
                linkContacts = true;
            }

            // Any remaining missing VCC contact is built from the raw address and name, with the
            // personal name parsed, then inserted.
            if(vccContact == null) {
                vccContact = authorService.createAuthor(message.getTenantId(), MessageUtils.newItemId(),
                        author.getEmail(), author.getName());

                authorService.parseEmailPersonalName(vccContact, author.getName());
                
                contactService.insertContactByDatabase(partitionId, message.getTenantId(), emailFieldName, vccContact);

                linkContacts = true;
                LOGGER.info("New VCC Contact ID: {}, Domain ID: {}", vccContact.getVccContactId(), message.getDomainId());
            }

            // The mapping is written only when the VCC insert produced an id.
            if(linkContacts && vccContact.getVccContactId() != null){
                LOGGER.debug("Update SCC to VCC mapping: {}", message.getLogString());
                authorService.updateSccToVccMapping(sccAuthor, vccContact.getVccContactId(), message.getDomainId());
            }

            // Delete the map entry
            if(vccContact.getVccContactId() == null) {
                LOGGER.debug("Contact creation failed so delete the SCC-VCC mapping");
                authorService.deleteSccToVccIdMapping(sccAuthor.getId(), message.getTenantId());
            }

            LOGGER.debug("Final Author ID [{}]", sccAuthor.getId());
			//carry the VCC contact id on the SCC author so it is used when passing the caller id.
        	sccAuthor.setVccContactId(vccContact.getVccContactId());
            // Keyed by the original address, so the sender's resolved author can be taken out
            // again below.
            finalCcContacts.put(author.getEmail(), sccAuthor);
        }
        
        //setting the addresses which need to be included in CC header while sending reply. This excludes the from address.
        fromAuthor = finalCcContacts.remove(fromAuthor.getEmail()); //separating from contact from other contacts used as caller.
        message.setCcContacts(finalCcContacts);
        message.setFromAuthor(fromAuthor);
    }


    /**
     * Only parts of type BODY_PART_ATTACHMENT are uploaded. Each part is tried separately, so one
     * failure is logged without stopping the rest. A null part throws inside the try and is logged
     * the same way.
     */
    public void saveAttachmentsToDB(EmailMessage message) {
        Map<Integer, EmailBodyPart> bodyPartList = message.getBodyParts();
        for (EmailBodyPart bodyPart : bodyPartList.values()) {
            try {
                if (bodyPart.getBodyType() == EmailBodyPart.BODY_PART_ATTACHMENT) {
                    dataSvc.getAttachmentSvc().addToFileUploads(message.getTenantId(), bodyPart, bodyPart.getFileName(),
                            message.getInteractionId());
                }
            } catch (Exception e) {
                LOGGER.error("Error while saving attachment to DB",e);             
            }
        }
    }
}
