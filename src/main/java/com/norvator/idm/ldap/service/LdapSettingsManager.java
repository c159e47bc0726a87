/*
 * Loads LDAP synchronization settings from the Spring Environment once, after injection, and
 * exposes them through getters and setters to the rest of the sync code. The post-construct step
 * does nothing unless full or differential sync is enabled. Otherwise it reads the paging and
 * member-range options with defaults, then the search bases, queries and attribute names as
 * required properties. It then builds the timestamp parser and finally assembles the attribute
 * lists requested for users and groups. The member-range fields must be set before the group list
 * is built, because the ranged member attribute name is derived from them.
 */
package com.norvator.idm.ldap.service;

import com.norvator.idm.ldap.util.LdapRangeUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class LdapSettingsManager {

  private static final Logger logger = LoggerFactory.getLogger(LdapSettingsManager.class);
  
  /**
   * Used when ldap.synchronization.groupMemberRangeSize is absent, so enabling ranging without a
   * size passes 1000 as the size to LdapRangeUtils.getRangedAttributeName.
   */
  private static final int DEFAULT_RANGE_SIZE = 1000;
  /**
   * Requested as the first attribute of both the user and the group attribute arrays, and returned
   * as is by getObjectClassAttribute.
   */
  private static final String OBJECT_CLASS = "objectClass";

  @Autowired
  private Environment environment;

  /**
   * Boxed, so it stays null until postConstruct gets past its early return or setPagingEnabled is
   * called; isPagingEnabled unboxes it.
   */
  private Boolean isPagingEnabled;
  private Integer pageSize;

  private boolean rangeEnabled;
  private int rangeSize;

  private String userSearchBase;
  private String userQuery;
  private String userDifferentialQuery;
  private String userIdAttributeName;
  private String userFirstNameAttributeName;
  private String userLastNameAttributeName;
  private String userEmailAttributeName;
  private String userType;
  private Boolean syncAdditionalUsers;
  /**
   * Built once at the end of postConstruct from the attribute-name fields; the setters for those
   * names do not rebuild it, so a changed name only reaches searches if this array is replaced
   * too.
   */
  private String[] allUserAttributes;

  private String groupSearchBase;
  private String groupQuery;
  private String groupDifferentialQuery;
  private String groupIdAttributeName;
  private String groupMemberAttributeName;
  private String groupType;
  /**
   * Holds the member attribute in the ranged form computed from rangeEnabled and rangeSize at the
   * moment postConstruct built it, not at the moment it is read.
   */
  private String[] allGroupAttributes;
  private String distinguishedNameAttributeName;

  private String createTimestampAttributeName;

  private String modifyTimeStampAttributeName;

  /**
   * Parses the create and modify timestamps read from directory entries; its pattern, locale and
   * time zone all come from required properties.
   */
  private DateFormat timestampFormat;

  
  @PostConstruct
  public void postConstruct() {
    // if not full AND not differential sync, no checks necessary
    Boolean isFullSyncEnabled = environment.getProperty("ldap.synchronization.full.enabled", Boolean.class, false);
    Boolean isDifferentialSyncEnabled = environment.getProperty("ldap.synchronization.differential.enabled", Boolean.class, false);
    // Both flags default to false, so with neither property set the method returns here and every
    // setting keeps its Java default: null for object fields, false for rangeEnabled and 0 for
    // rangeSize.
    if (isFullSyncEnabled == false && isDifferentialSyncEnabled == false) {
      return;
    }
    
    
    // Optional settings: paging defaults to off with a page size of 100, and member ranging
    // defaults to off with DEFAULT_RANGE_SIZE.
    isPagingEnabled = environment.getProperty("ldap.synchronization.paging.enabled", Boolean.class, Boolean.FALSE);
    pageSize = environment.getProperty("ldap.synchronization.paging.size", Integer.class, 100);
    
    rangeEnabled = environment.getProperty("ldap.synchronization.groupMemberRangeEnabled", Boolean.class, false);
    rangeSize = environment.getProperty("ldap.synchronization.groupMemberRangeSize", Integer.class, DEFAULT_RANGE_SIZE);
    logger.info("rangeEnabled = " + rangeEnabled);
    logger.info("rangeSize = " + rangeSize);
    
    // Each getRequiredProperty call throws IllegalStateException when its key is missing, which
    // fails bean creation at startup once either sync mode is on; syncAdditionalUsers is the only
    // optional key after this point.
    userSearchBase = environment.getRequiredProperty("ldap.synchronization.userSearchBase");
    logger.info("userSearchBase = " + userSearchBase);
    
    userQuery = environment.getRequiredProperty("ldap.synchronization.personQuery");
    logger.info("userQuery = " + userQuery);
    
    userDifferentialQuery = environment.getRequiredProperty("ldap.synchronization.personDifferentialQuery");
    logger.info("userDifferentialQuery = " + userDifferentialQuery);
    
    userIdAttributeName = environment.getRequiredProperty("ldap.synchronization.userIdAttributeName");
    logger.info("userIdAttributeName = " + userIdAttributeName);
    
    userFirstNameAttributeName = environment.getRequiredProperty("ldap.synchronization.userFirstNameAttributeName");
    logger.info("userFirstNameAttributeName = " + userFirstNameAttributeName);
    
    userLastNameAttributeName = environment.getRequiredProperty("ldap.synchronization.userLastNameAttributeName");
    logger.info("userLastNameAttributeName = " + userLastNameAttributeName);
    
    userEmailAttributeName = environment.getRequiredProperty("ldap.synchronization.userEmailAttributeName");
    logger.info("userEmailAttributeName = '" + userEmailAttributeName + "'");
    
    userType = environment.getRequiredProperty("ldap.synchronization.userType");
    logger.info("userType = '" + userType + "'");
    
    // Defaults to TRUE when the property is absent, unlike the paging and range flags, which
    // default to false.
    syncAdditionalUsers = environment.getProperty("ldap.synchronization.syncAdditionalUsers", Boolean.class, Boolean.TRUE);
    logger.info("syncAdditionalUsers = '" + syncAdditionalUsers + "'");
    
    groupSearchBase = environment.getRequiredProperty("ldap.synchronization.groupSearchBase");
    logger.info("groupSearchBase = '" + groupSearchBase + "'");
    
    groupQuery = environment.getRequiredProperty("ldap.synchronization.groupQuery");
    logger.info("groupQuery = '" + groupQuery + "'");
    
    groupDifferentialQuery = environment.getRequiredProperty("ldap.synchronization.groupDifferentialQuery");
    logger.info("groupDifferentialQuery = '" + groupDifferentialQuery + "'");
    
    groupIdAttributeName = environment.getRequiredProperty("ldap.synchronization.groupIdAttributeName");
    logger.info("groupIdAttributeName = '" + groupIdAttributeName + "'");
    
    groupMemberAttributeName = environment.getRequiredProperty("ldap.synchronization.groupMemberAttributeName");
    logger.info("groupMemberAttributeName = " + groupMemberAttributeName);
    
    groupType = environment.getRequiredProperty("ldap.synchronization.groupType");
    logger.info("groupType = " + groupType);
    
    distinguishedNameAttributeName = environment.getRequiredProperty("ldap.synchronization.distinguishedNameAttributeName");
    logger.info("distinguishedNameAttributeName = " + distinguishedNameAttributeName);
    
    createTimestampAttributeName = environment.getRequiredProperty("ldap.synchronization.createTimestampAttributeName");
    logger.info("createTimestampAttributeName = " + createTimestampAttributeName);
    
    modifyTimeStampAttributeName = environment.getRequiredProperty("ldap.synchronization.modifyTimestampAttributeName");
    logger.info("modifyTimestampAttributeName = '" + modifyTimeStampAttributeName + "'");
    
    String timeStampFormatString = environment.getRequiredProperty("ldap.synchronization.timestampFormat");
    String timeStampFormatLocaleLanguage = environment.getRequiredProperty("ldap.synchronization.timestampFormat.locale.language");
    String timeStampFormatLocaleCountry = environment.getRequiredProperty("ldap.synchronization.timestampFormat.locale.country");
    String timeStampFormatTimeZone = environment.getRequiredProperty("ldap.synchronization.timestampFormat.timezone");
    logger.info("timeStampFormat = " + timeStampFormatString + ", locale = (" + timeStampFormatLocaleLanguage + "," + timeStampFormatLocaleCountry + ")"
                + ", timezone = " + timeStampFormatTimeZone);
    // The locale governs locale-dependent pattern parts such as month or day names; for example
    // language "en" with country "US" builds the en_US locale.
    timestampFormat = new SimpleDateFormat(timeStampFormatString, new Locale(timeStampFormatLocaleLanguage, timeStampFormatLocaleCountry));
    // TimeZone.getTimeZone falls back to GMT for an ID it does not recognise, so a mistyped zone
    // shifts parsed timestamps instead of failing at startup.
    timestampFormat.setTimeZone(TimeZone.getTimeZone(timeStampFormatTimeZone));
    
    // Must run after rangeEnabled and rangeSize are assigned, since getRangedAttributeName reads
    // them; with ranging off the member attribute is requested under its plain name.
    allGroupAttributes = new String[] {OBJECT_CLASS, 
                                       distinguishedNameAttributeName, 
                                       groupIdAttributeName, 
                                       getRangedAttributeName(groupMemberAttributeName), 
                                       createTimestampAttributeName, 
                                       modifyTimeStampAttributeName};
    
    // Requests objectClass and the DN attribute plus the six id, name, email and timestamp
    // attributes that LdapUserContextMapper reads from each user entry.
    allUserAttributes = new String[] {OBJECT_CLASS, 
                                      distinguishedNameAttributeName, 
                                      userIdAttributeName, 
                                      userFirstNameAttributeName, 
                                      userLastNameAttributeName, 
                                      userEmailAttributeName, 
                                      createTimestampAttributeName, 
                                      modifyTimeStampAttributeName};
    
  }

  /**
   * With ranging on, delegates to LdapRangeUtils with a start of 0 and getRangeSize as the size;
   * otherwise returns the name unchanged. It reads the flag on every call, so after
   * setRangeEnabled its result can differ from the name stored in allGroupAttributes.
   */
  public String getRangedAttributeName(String attributeName) {
    return isRangeEnabled() ? LdapRangeUtils.getRangedAttributeName(attributeName, 0, getRangeSize()) : attributeName;
  }
  
  /**
   * Unboxes the Boolean field, which is assigned only by postConstruct or setPagingEnabled.
   */
  public boolean isPagingEnabled() {
    return isPagingEnabled;
  }
  
  public void setPagingEnabled(boolean isPagingEnabled) {
    this.isPagingEnabled = isPagingEnabled;
  }

  public int getPageSize() {
    return pageSize;
  }

  public void setPageSize(int pageSize) {
    this.pageSize = pageSize;
  }
  
  public String getCreateTimestampAttributeName() {
    return createTimestampAttributeName;
  }

  /**
   * Updates only this field; the copy of the name inside allUserAttributes and allGroupAttributes
   * keeps the value postConstruct used.
   */
  public void setCreateTimestampAttributeName(String createTimestampAttributeName) {
    this.createTimestampAttributeName = createTimestampAttributeName;
  }

  public String getModifyTimeStampAttributeName() {
    return modifyTimeStampAttributeName;
  }

  public void setModifyTimeStampAttributeName(String modifyTimeStampAttributeName) {
    this.modifyTimeStampAttributeName = modifyTimeStampAttributeName;
  }

  public DateFormat getTimestampFormat() {
    return timestampFormat;
  }

  public void setTimestampFormat(DateFormat timestampFormat) {
    this.timestampFormat = timestampFormat;
  }

  public String getUserSearchBase() {
    return userSearchBase;
  }

  public void setUserSearchBase(String userSearchBase) {
    this.userSearchBase = userSearchBase;
  }

  public String getUserQuery() {
    return userQuery;
  }

  public void setUserQuery(String userQuery) {
    this.userQuery = userQuery;
  }

  public String getUserDifferentialQuery() {
    return userDifferentialQuery;
  }

  public void setUserDifferentialQuery(String userDifferentialQuery) {
    this.userDifferentialQuery = userDifferentialQuery;
  }

  public String getUserIdAttributeName() {
    return userIdAttributeName;
  }

  public void setUserIdAttributeName(String userIdAttributeName) {
    this.userIdAttributeName = userIdAttributeName;
  }

  public String getUserFirstNameAttributeName() {
    return userFirstNameAttributeName;
  }

  public void setUserFirstNameAttributeName(String userFirstNameAttributeName) {
    this.userFirstNameAttributeName = userFirstNameAttributeName;
  }

  public String getUserLastNameAttributeName() {
    return userLastNameAttributeName;
  }

  public void setUserLastNameAttributeName(String userLastNameAttributeName) {
    this.userLastNameAttributeName = userLastNameAttributeName;
  }

  public String getUserEmailAttributeName() {
    return userEmailAttributeName;
  }

  public void setUserEmailAttributeName(String userEmailAttributeName) {
    this.userEmailAttributeName = userEmailAttributeName;
  }

  public String getUserType() {
    return userType;
  }

  public void setUserType(String userType) {
    this.userType = userType;
  }

  /**
   * Returns the boxed value as stored, which is null if postConstruct returned early and no setter
   * was called.
   */
  public Boolean isSyncAdditionalUsers() {
    return syncAdditionalUsers;
  }

  public void setSyncAdditionalUsers(Boolean syncAdditionalUsers) {
    this.syncAdditionalUsers = syncAdditionalUsers;
  }

  /**
   * Returns the stored array itself, not a copy, so changes a caller makes to its elements are
   * seen by every later caller.
   */
  public String[] getAllUserAttributes() {
    return allUserAttributes;
  }
  
  public void setAllUserAttributes(String[] allUserAttributes) {
    this.allUserAttributes = allUserAttributes;
  }
  
  public String getGroupSearchBase() {
    return groupSearchBase;
  }
  
  public void setGroupSearchBase(String groupSearchBase) {
    this.groupSearchBase = groupSearchBase;
  }
  
  public String getGroupQuery() {
    return groupQuery;
  }

  public void setGroupQuery(String groupQuery) {
    this.groupQuery = groupQuery;
  }

  public String getGroupDifferentialQuery() {
    return groupDifferentialQuery;
  }

  public void setGroupDifferentialQuery(String groupDifferentialQuery) {
    this.groupDifferentialQuery = groupDifferentialQuery;
  }

  public String getGroupIdAttributeName() {
    return groupIdAttributeName;
  }

  public void setGroupIdAttributeName(String groupIdAttributeName) {
    this.groupIdAttributeName = groupIdAttributeName;
  }

  public String[] getAllGroupAttributes() {
    return allGroupAttributes;
  }

  public void setAllGroupAttributes(String[] allGroupAttributes) {
    this.allGroupAttributes = allGroupAttributes;
  }

  public String getGroupMemberAttributeName() {
    return groupMemberAttributeName;
  }

  public void setGroupMemberAttributeName(String groupMemberAttributeName) {
    this.groupMemberAttributeName = groupMemberAttributeName;
  }

  public String getGroupType() {
    return groupType;
  }

  public void setGroupType(String groupType) {
    this.groupType = groupType;
  }

  public boolean isRangeEnabled() {
    return rangeEnabled;
  }

  /**
   * Affects later getRangedAttributeName calls but not allGroupAttributes, which keeps the member
   * name computed in postConstruct.
   */
  public void setRangeEnabled(boolean rangeEnabled) {
    this.rangeEnabled = rangeEnabled;
  }

  public int getRangeSize() {
    return rangeSize;
  }

  public void setRangeSize(int rangeSize) {
    this.rangeSize = rangeSize;
  }

  public String getDistinguishedNameAttributeName() {
    return distinguishedNameAttributeName;
  }

  public void setDistinguishedNameAttributeName(String distinguishedNameAttributeName) {
    this.distinguishedNameAttributeName = distinguishedNameAttributeName;
  }
  
  public String getObjectClassAttribute() {
    return OBJECT_CLASS;
  }
  
}
