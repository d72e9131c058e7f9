/*
 * Checked exception the servlets raise for invalid input; it carries only a message.
 */
package com.adobe.aem.integrations.ajo;

public class AjoException extends Exception {

    public AjoException(String message) {
        super(message);
    }
}
