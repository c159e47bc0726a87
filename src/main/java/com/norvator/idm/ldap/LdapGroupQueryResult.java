/*
 * Holds the group and user lists of one sync result and hands them to the host through the
 * ExternalIdmQueryResult getters, returning the same list objects the constructor received.
 */
package com.norvator.idm.ldap;

import com.activiti.domain.sync.ExternalIdmQueryResult;

import java.util.List;

/**
 * The groups and users of one sync run.
 */
public class LdapGroupQueryResult implements ExternalIdmQueryResult {

  private List<LdapGroup> groups;
  private List<LdapUser>  users;

  public LdapGroupQueryResult(List<LdapGroup> groups, List<LdapUser> users) {
    this.groups = groups;
    this.users = users;
  }

  @Override
  public List<LdapGroup> getGroups() {
    return groups;
  }

  @Override
  public List<LdapUser> getUsers() {
    return users;
  }

}
