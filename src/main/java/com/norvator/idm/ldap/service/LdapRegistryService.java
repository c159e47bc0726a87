package com.norvator.idm.ldap.service;

import com.activiti.domain.sync.ExternalIdmQueryResult;
import com.norvator.idm.ldap.LdapGroup;
import com.norvator.idm.ldap.LdapUser;

import java.util.Date;
import java.util.List;

/**
 * Directory queries for synchronisation. The modified-since variants reject a null date and return
 * only what the configured differential query matches.
 */
public interface LdapRegistryService {

    /**
     * Returns the fully populated user and group structures.
     */
    ExternalIdmQueryResult getAllUsersAndGroupsWithResolveMembers();

    /**
     * Returns the list of all groups present in LDAP.
     */
    List<LdapGroup> getAllGroups();

    /**
     * Returns the list of groups which have been changed since the given timestamp.
     */
    List<LdapGroup> getGroupsModifiedSince(Date modifiedSince);

    /**
     * Returns the complete list of all users present in LDAP.
     */
    List<LdapUser> getAllUsers();

    /**
     * Returns the list of users which have been changed since the given timestamp.
     */
    List<LdapUser> getUsersModifiedSince(Date modifiedSince);

}
