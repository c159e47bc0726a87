/*
 * Pins the format of ranged attribute names. It checks building member;range=START-END, reading
 * the numeric end (null for * or for a name with no range), splitting a name into attribute, start
 * and optional end, and finding a ranged attribute by its plain name.
 */
package com.norvator.idm.ldap.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import javax.naming.directory.BasicAttributes;

import org.junit.jupiter.api.Test;

class LdapRangeUtilsTest {

  @Test
  void rangedAttributeNameEndsAtStartPlusSizeMinusOne() {
    // The end is start + size - 1, so 1500 + 1500 - 1 = 2999.
    assertEquals("member;range=1500-2999", LdapRangeUtils.getRangedAttributeName("member", 1500, 1500));
  }

  @Test
  void rangeEndIsReadFromTheName() {
    assertEquals(Integer.valueOf(1499), LdapRangeUtils.getAttributeNameRangeEnd("member;range=0-1499"));
    assertNull(LdapRangeUtils.getAttributeNameRangeEnd("member;range=1500-*"));
    assertNull(LdapRangeUtils.getAttributeNameRangeEnd("member"));
  }

  @Test
  void rangeIsParsedWithAnOpenEnd() {
    LdapRange range = LdapRangeUtils.getRange("cn", "member;range=1500-*");
    assertEquals("member", range.getAttributeName());
    assertEquals(1500, range.getRangeStart());
    assertNull(range.getRangeEnd());
    assertEquals(Integer.valueOf(2999), LdapRangeUtils.getRange("member;range=1500-2999").getRangeEnd());
    // A name without ;range= gives null, not a range covering everything.
    assertNull(LdapRangeUtils.getRange("member"));
  }

  @Test
  void rangedAttributeIsFoundByItsPlainName() throws Exception {
    // Passing true makes attribute ids case-insensitive.
    BasicAttributes attributes = new BasicAttributes(true);
    attributes.put("cn", "admins");
    attributes.put("member;range=0-*", "uid=alice,ou=users,dc=example,dc=com");
    assertEquals("member;range=0-*", LdapRangeUtils.findRangedAttribute(attributes, "member").getID());
  }

}
