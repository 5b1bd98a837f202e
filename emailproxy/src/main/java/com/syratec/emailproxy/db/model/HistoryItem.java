/*
 * Read-only row of email history: an id, a nullable worker id, and agent and skill names. History
 * takes the first row with a non-null worker id to report the agent and skill.
 */
package com.syratec.emailproxy.db.model;

public class HistoryItem {
  final String id;
  final Long workedById;
  final String agentName;
  final String skillName;

  public HistoryItem(String id, Long workedById, String agentName, String skillName) {
    this.id = id;
    this.workedById = workedById;
    this.agentName = agentName;
    this.skillName = skillName;
  }

  /**
   * Used when History logs its list of rows at debug level.
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("HistoryItem [")
        .append("id=")
        .append(id)
        .append(", workedById=")
        .append(workedById)
        .append(", agentName=")
        .append(agentName)
        .append(", skillName=")
        .append(skillName)
        .append("]");
    return builder.toString();
  }

  public String getId() {
    return id;
  }

  public Long getWorkedById() {
    return workedById;
  }

  public String getAgentName() {
    return agentName;
  }

  public String getSkillName() {
    return skillName;
  }
}
