/*
 * Static helpers that read the first value of a JNDI attribute, either as a String or as a Date
 * parsed with a caller-supplied DateFormat. Both return null instead of throwing when the
 * attribute is absent or cannot be read.
 */
package com.norvator.idm.ldap.service;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapHelper {

    private static final Logger logger = LoggerFactory.getLogger(LdapHelper.class);

    public static String getStringAttribute(Attribute attribute) {
        if (attribute != null) {
            try {
                return (String) attribute.get();
            } catch (NamingException e) {
                // A read error is only printed to standard error, and the method returns null.
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns null for an absent attribute, a value that cannot be read, or text that dateFormat
     * cannot parse. Only the parse failure is logged.
     */
    public static Date getDateAttribute(Attribute attribute, DateFormat dateFormat) {
        if (attribute != null) {
            String attributeString = null;
            try {
                attributeString = (String) attribute.get();
            } catch (NamingException e) {
                return null;
            }

            if (attributeString != null) {
                try {
                    return dateFormat.parse(attributeString);
                } catch (ParseException e) {
                    logger.error("Could not parse LDAP timestamp: " + attributeString);
                }
            }
        }
        return null;
    }

}
