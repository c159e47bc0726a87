/*
 * Holds one directory group for synchronization: its name, the DNs of its members as read from the
 * directory, the users resolved from them, and links to parent and child groups. The source id
 * reported to the sync layer is the entry's DN.
 */
package com.norvator.idm.ldap;

import com.activiti.domain.sync.ExternalIdmGroup;
import com.activiti.domain.sync.ExternalIdmUser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LdapGroup extends LdapEntity implements ExternalIdmGroup {

  private String        name;
  /**
   * A set, so adding the same member DN twice keeps one entry; setMemberDns replaces it with the
   * caller's own set.
   */
  private Set<String>     memberDns    = new HashSet<>();
  private List<ExternalIdmUser> users = new ArrayList<>();

  private LdapGroup             parentGroup;
  private List<ExternalIdmGroup> childGroups = new ArrayList<>();

  @Override
  public String getOriginalSrcId() {
    return dn;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Set<String> getMemberDns() {
    return memberDns;
  }

  public void setMemberDns(Set<String> memberDns) {
    this.memberDns = memberDns;
  }

  public void addMemberDn(String memberDn) {
    this.memberDns.add(memberDn);
  }

  @Override
  public List<ExternalIdmUser> getUsers() {
    return users;
  }

  public void addUser(LdapUser user) {
    if (users == null) {
      users = new ArrayList<>();
    }
    users.add(user);
  }

  public LdapGroup getParentGroup() {
    return parentGroup;
  }

  /**
   * Sets only this side of the link; addChildGroup on the parent is a separate call, and neither
   * updates the other.
   */
  public void setParentGroup(LdapGroup parentGroup) {
    this.parentGroup = parentGroup;
  }

  public List<ExternalIdmGroup> getChildGroups() {
    return childGroups;
  }

  public void addChildGroup(LdapGroup childGroup) {
    if (this.childGroups == null) {
      this.childGroups = new ArrayList<>();
    }
    this.childGroups.add(childGroup);
  }

}
