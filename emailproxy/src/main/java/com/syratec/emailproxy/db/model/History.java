/*
 * Finds stored history for an email thread by collecting the message IDs the email refers to,
 * hashing them, and asking the social item service for matching history rows. Call build() first:
 * until it runs, historyItems is empty, so count() is 0 and both name getters return "". build
 * reads a JSON header object from the custom field "__OmniEmailHeaders__" and takes IDs from its
 * In-Reply-To and References values. The getters then report the agent and skill of the first
 * returned row that has a worker id.
 */
package com.syratec.emailproxy.db.model;

import com.syratec.emailproxy.service.DataService;
import com.syratec.foundation.utility.MessageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class History {
  private static final Logger LOGGER = LoggerFactory.getLogger(History.class);

  private DataService dataSrv;

  private final EmailMessage emailMessage;
  private List<String> socialItemIds = new ArrayList<>();
  private List<HistoryItem> historyItems = new ArrayList<>();
  /**
   * The lazy group matches each angle-bracketed token on its own, so "<a@x> <b@y>" yields two IDs
   * rather than one spanning both.
   */
  private static Pattern pattern = Pattern.compile("\\<(.*?)\\>");

  public History(
      final EmailMessage emailMessage,
      final DataService dataSrv) {
    this.emailMessage = emailMessage;
    this.dataSrv = dataSrv;
  }

  public String getLastAgentName() {
    // Returns the agent of the first item with a non-null worker id, so the service's row order
    // decides which one counts as last.
    for (HistoryItem historyItem : historyItems) {
      if (historyItem.getWorkedById() != null) {
        return historyItem.getAgentName();
      }
    }
    return "";
  }

  public String getLastSkillName() {
    for (HistoryItem historyItem : historyItems) {
      if (historyItem.getWorkedById() != null) {
        return historyItem.getSkillName();
      }
    }
    return "";
  }

  private void addSocialItemIds(String messageIds) {
    Matcher matcher = pattern.matcher(messageIds);
    while (matcher.find()) {
      // The brackets are put back before hashing, so the hash covers "<a@x>" and not "a@x".
      String messageId = "<" + matcher.group(1) + ">";
      socialItemIds.add(MessageUtils.getHash(messageId));
    }
  }

  public int count() {
    return historyItems.size();
  }

  public boolean build() {
    try {
      Map<String, Object> customFields = emailMessage.getCustomFields();
      if (customFields != null && customFields.containsKey("__OmniEmailHeaders__")) {
        JSONObject jsonObject = new JSONObject((String) customFields.get("__OmniEmailHeaders__"));
        if ( jsonObject != null) {
          if (jsonObject.has("In-Reply-To") ) {
            addSocialItemIds(jsonObject.getString("In-Reply-To"));
          }
          if (jsonObject.has("References") ) {
            addSocialItemIds(jsonObject.getString("References"));
          }
        }
      }

      // The same ID can appear in both headers, so duplicates are dropped before the query list is
      // built.
      socialItemIds = socialItemIds.stream().distinct().collect(Collectors.toList());

      LOGGER.debug("socialItemIds [{}]", socialItemIds);
      // Builds a quoted, comma-separated list: hashes h1 and h2 give 'h1','h2', and an empty list
      // gives ''.
      String ids = socialItemIds.stream().collect(Collectors.joining("','", "'", "'"));

      historyItems = dataSrv.getSocialItemSvc()
          .getHistoryItems(emailMessage.getTenantId(),
              emailMessage.getProfileId(),
              ids);
    } catch (Exception e) {
      LOGGER.error("Exception", e);
    }

    LOGGER.debug("historyItems [{}]", historyItems);

    return !historyItems.isEmpty();
  }
}
