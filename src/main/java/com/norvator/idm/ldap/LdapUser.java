/*
 * Carries one user read from LDAP into the sync interface: the inherited DN is reported as its
 * source id, the other fields come from setters, and groups accumulate in a list that starts
 * empty.
 */
package com.norvator.idm.ldap;

import com.activiti.domain.sync.ExternalIdmUser;

import java.util.ArrayList;
import java.util.List;

/**
 * A user read from LDAP, identified by its DN, with the groups it was found a member of.
 */
public class LdapUser extends LdapEntity implements ExternalIdmUser {

  private String          id;
  private String          firstName;
  private String          lastName;
  private String          email;
  private List<LdapGroup> groups = new ArrayList<>();

  @Override
  public String getOriginalSrcId() {
    // The DN, not the id field, serves as source id, and it stays null until setDn runs.
    return dn;
  }

  @Override
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  @Override
  public String getFirstName() {
    return firstName;
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  @Override
  public String getLastName() {
    return lastName;
  }

  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  @Override
  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public List<LdapGroup> getGroups() {
    return groups;
  }

  /**
   * There is no duplicate check, so adding one group twice lists it twice.
   */
  public void addGroup(LdapGroup group) {
    groups.add(group);
  }

}
