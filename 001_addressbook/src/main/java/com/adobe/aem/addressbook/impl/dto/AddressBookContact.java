/*
 * Wraps the JSON object of one contact and exposes its email, linked identity and display name as
 * Optional text. Each getter goes through one lookup that treats a missing, non-text or blank
 * property as absent.
 */
package com.adobe.aem.addressbook.impl.dto;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Optional;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

public class AddressBookContact {
    private static final String PROPERTY_EMAIL = "email";
    private static final String PROPERTY_LINKED_ID = "linkedIdentity";
    private static final String PROPERTY_DISPLAY_NAME = "displayName";

    private final JsonNode contactJson;

    public AddressBookContact(@Nonnull JsonNode contactJson) {
        this.contactJson = contactJson;
    }

    @Nonnull
    public Optional<String> getEmail() {
        return getJsonProperty(PROPERTY_EMAIL);
    }

    @Nonnull
    public Optional<String> getLinkedIdentity() {
        return getJsonProperty(PROPERTY_LINKED_ID);
    }

    public Optional<String> getDisplayName() {
        return getJsonProperty(PROPERTY_DISPLAY_NAME);
    }

    private Optional<String> getJsonProperty(String propertyName) {
        // textValue returns null for any node that is not a JSON string, including JSON null and
        // numbers, and isBlank treats null as blank, so {"email": 5} or {"email": "  "} both yield
        // an empty Optional.
        if (contactJson.has(propertyName)) {
            final JsonNode jsonNode = contactJson.get(propertyName);
            final String propertyValue = jsonNode.textValue();
            if (StringUtils.isBlank(propertyValue)) {
                return Optional.empty();
            }
            return Optional.of(propertyValue);
        }
        return Optional.empty();
    }
}
