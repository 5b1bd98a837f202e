/*
 * Holds three long ids (tenant, partition and domain). Lombok generates equals, hashCode and
 * toString over all three fields, so equal values compare equal. The explicit getters and setters
 * take the place of those @Data would generate.
 */
package com.syratec.emailproxy.db.model;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data()
@EqualsAndHashCode()
@ToString
public class TenantID {

  private long tenantId;
  private long partitionId;
  private long domainId;

  /**
   * Leaves all three ids at 0 until the setters run.
   */
  public TenantID() {

  }


  public long getTenantId() {
    return tenantId;
  }

  public long getPartitionId() {
    return partitionId;
  }

  public long getDomainId() {
    return domainId;
  }

  public void setTenantId(final long tenantId) {
    this.tenantId = tenantId;
  }

  public void setPartitionId(final long partitionId) {
    this.partitionId = partitionId;
  }

  public void setDomainId(final long domainId) {
    this.domainId = domainId;
  }

}
