/*
 * Holds an attribute name with a numeric start and an optional end, and builds the
 * "name;range=start-end" form used for ranged attribute retrieval. The end is the only mutable
 * part, so a caller can close or reopen the range after construction.
 */
package com.norvator.idm.ldap.util;

public class LdapRange {
	
  private String attributeName;
  private int rangeStart;
  private Integer rangeEnd;
  
  public LdapRange(String attributeName, int rangeStart, Integer rangeEnd) {
    this.attributeName = attributeName;
    this.rangeStart = rangeStart;
    this.rangeEnd = rangeEnd;
  }
  
  public String getAttributeName() {
    return attributeName;
  }
  
  public int getRangeStart() {
    return rangeStart;
  }
  
  public Integer getRangeEnd() {
    return rangeEnd;
  }
  
  public void setRangeEnd(Integer rangeEnd) {
    this.rangeEnd = rangeEnd;
  }
  
  public String getRangedAttributeName() {
    // A name that already contains ";range=" is returned unchanged, so its start and end are
    // ignored.
    if (attributeName.indexOf(";range=") > -1) {
      return attributeName;
    }

    // For example, ("member", 0, 1499) gives "member;range=0-1499", and a null end gives
    // "member;range=0-*".
    return new StringBuilder(attributeName)
            .append(";range=")
            .append(rangeStart)
            .append("-")
            .append(rangeEnd != null ? "" + rangeEnd : "*")
            .toString();
  }
}
