/*
 * Turns one directory entry returned by a Spring LDAP search into an LdapUser, asking
 * LdapSettingsManager for the attribute names and timestamp parser on every call so the current
 * settings apply.
 */
package com.norvator.idm.ldap.service;

import com.norvator.idm.ldap.LdapUser;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.core.support.AbstractContextMapper;
import org.springframework.stereotype.Component;

@Component
public class LdapUserContextMapper extends AbstractContextMapper<LdapUser> {

  @Autowired
  private LdapSettingsManager ldapSettingsManager;

  @Override
  protected LdapUser doMapFromContext(DirContextOperations context) {
    LdapUser ldapUser = new LdapUser();
    // The distinguished name comes from the context rather than from an attribute, with
    // surrounding whitespace trimmed.
    ldapUser.setDn(context.getDn().toString().trim());
    
    ldapUser.setId(LdapHelper.getStringAttribute(context.getAttributes().get(ldapSettingsManager.getUserIdAttributeName())));
    ldapUser.setFirstName(LdapHelper.getStringAttribute(context.getAttributes().get(ldapSettingsManager.getUserFirstNameAttributeName())));
    ldapUser.setLastName(LdapHelper.getStringAttribute(context.getAttributes().get(ldapSettingsManager.getUserLastNameAttributeName())));
    ldapUser.setEmail(LdapHelper.getStringAttribute(context.getAttributes().get(ldapSettingsManager.getUserEmailAttributeName())));
    
    // Both timestamps are parsed with the same shared format object from the settings, whose
    // pattern, locale and time zone were fixed in postConstruct.
    ldapUser.setLastModifiedTimeStamp(LdapHelper.getDateAttribute(context.getAttributes().get(ldapSettingsManager.getModifyTimeStampAttributeName()),
                                                                  ldapSettingsManager.getTimestampFormat()));
    ldapUser.setCreateTimeStamp(LdapHelper.getDateAttribute(context.getAttributes().get(ldapSettingsManager.getCreateTimestampAttributeName()),
        ldapSettingsManager.getTimestampFormat()));
    return ldapUser;
  }

}
