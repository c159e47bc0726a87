/*
 * Static helpers that build ranged attribute names, parse their start and end, and locate a ranged
 * attribute in a JNDI Attributes set.
 */
package com.norvator.idm.ldap.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

public class LdapRangeUtils {
	
  public static final Pattern LDAP_RANGE_PATTERN = Pattern.compile("(\\w+);range=(\\d+)\\-(\\d+|\\*)");
  
  public static String getRangedAttributeName(String attributeName, int rangeStart, int rangeSize){
    // The end is inclusive, so start 0 with size 1500 asks for "range=0-1499".
    return new LdapRange(attributeName, rangeStart, rangeStart + rangeSize - 1).getRangedAttributeName();
  }
  
  public static Integer getAttributeNameRangeEnd(String rangedAttributeName){
    // Only the text after the last '-' is parsed, so "member;range=0-1499" gives 1499, while "*"
    // or a name without '-' gives null.
    int minusIndex = rangedAttributeName.lastIndexOf('-');
    if (minusIndex > -1) {
      try {
        return Integer.parseInt(rangedAttributeName.substring(minusIndex+1));
      } catch (NumberFormatException e) {
        return null;
      }
    }
    return null;
  }
  
  public static Attribute findRangedAttribute(Attributes attributes, String attributeName) throws NamingException {
    // Try unambiguous
    Attribute unrestricted = attributes.get(attributeName);
    if (unrestricted != null) {
      return unrestricted;
    }

    // Search
    NamingEnumeration<? extends Attribute> attributesIterator = attributes.getAll();
    while (attributesIterator.hasMore()) {
      Attribute attribute = attributesIterator.next();
      // The prefix match ignores case, so "member" finds "member;range=0-1499"; the first match in
      // enumeration order wins.
      if (attribute.getID().toLowerCase().startsWith(attributeName.toLowerCase())) {
        return attribute;
      }
    }
    
    return null;
  }
  
  public static LdapRange getRange(String ... attributeNames) {
    for (String attributeName : attributeNames) {
      Matcher rangeMatcher = LDAP_RANGE_PATTERN.matcher(attributeName);
      // find() lets the range appear anywhere in the name; group 1 holds only the word characters
      // directly before ";range=".
      if (rangeMatcher.find()) {
        String notRangedAttributeName= rangeMatcher.group(1);
        Integer rangeStart = null;
        Integer rangeEnd = null;
        try {
          rangeStart = Integer.parseInt(rangeMatcher.group(2));
          rangeEnd = Integer.parseInt(rangeMatcher.group(3));
        } catch (NumberFormatException e) {
          // an open range end ("*") leaves rangeEnd null
        }
        // The start is null only when its digits overflow an int, in which case the next name is
        // tried.
        if (rangeStart != null) {
          return new LdapRange(notRangedAttributeName, rangeStart, rangeEnd);
        }
      }
    }
    // Null when no name carries a parsable range.
    return null;
  }
  
  /**
   * Private so the class is used only through its static methods.
   */
  private LdapRangeUtils() {}
  
}
