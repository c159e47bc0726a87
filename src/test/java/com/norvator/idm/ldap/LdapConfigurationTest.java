/*
 * Starts LdapConfiguration through SyncHost with only the given properties and checks two things.
 * With authentication and both sync modes switched off, it must create no LdapTemplate bean. With
 * full sync on but no user search base, context startup must fail, and the missing key must be
 * named in the root cause.
 */
package com.norvator.idm.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.ldap.core.LdapTemplate;
import org.junit.jupiter.api.Test;

import stubs.SyncHost;

class LdapConfigurationTest {

  /**
   * Arguments are read in pairs as key, value. An odd count makes the last key read past the end
   * of the array and throw ArrayIndexOutOfBoundsException.
   */
  private static Properties settings(String... keysAndValues) {
    Properties settings = new Properties();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      settings.setProperty(keysAndValues[i], keysAndValues[i + 1]);
    }
    return settings;
  }

  @Test
  void noLdapBeanWhenEveryFlagIsOff() {
    try (AnnotationConfigApplicationContext context = SyncHost.start(settings("ldap.authentication.enabled", "false",
        "ldap.synchronization.full.enabled", "false", "ldap.synchronization.differential.enabled", "false"))) {
      assertEquals(0, context.getBeanNamesForType(LdapTemplate.class).length);
    }
  }

  @Test
  void missingRequiredKeyStopsStartup() {
    // The URL and bind credentials are given but ldap.synchronization.userSearchBase is not.
    // getMostSpecificCause walks the nested Spring exceptions down to the innermost message.
    BeanCreationException e = assertThrows(BeanCreationException.class, () -> SyncHost.start(settings(
        "ldap.synchronization.full.enabled", "true",
        "ldap.authentication.java.naming.provider.url", "ldap://localhost:10389",
        "ldap.synchronization.java.naming.security.principal", "cn=sync,dc=example,dc=com",
        "ldap.synchronization.java.naming.security.credentials", "secret")));
    assertTrue(e.getMostSpecificCause().getMessage().contains("ldap.synchronization.userSearchBase"));
  }

}
