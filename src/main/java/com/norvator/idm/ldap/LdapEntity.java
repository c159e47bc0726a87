package com.norvator.idm.ldap;

import java.util.Date;

/**
 * What groups and users read from LDAP have in common: the DN and the entry's timestamps.
 */
public class LdapEntity {

  protected String dn;
  protected Date   lastModifiedTimeStamp;
  protected Date   createTimeStamp;

  public String getDn() {
    return dn;
  }

  public void setDn(String dn) {
    this.dn = dn;
  }

  public Date getLastModifiedTimeStamp() {
    return lastModifiedTimeStamp;
  }

  public void setLastModifiedTimeStamp(Date lastModifiedTimeStamp) {
    this.lastModifiedTimeStamp = lastModifiedTimeStamp;
  }

  public Date getCreateTimeStamp() {
    return createTimeStamp;
  }

  public void setCreateTimeStamp(Date createTimeStamp) {
    this.createTimeStamp = createTimeStamp;
  }

}
