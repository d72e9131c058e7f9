package com.adobe.aem.addressbook;

import java.util.StringJoiner;

import javax.annotation.Nonnull;

/**
 * Exception that can occur when making requests to the address book API
 */
public class AddressBookException extends Exception {
    /**
     * Status code is kept apart from the message so callers can map the failure to an HTTP
     * response; zero or negative means none was known.
     */
    private static final long serialVersionUID = 1L;
    private final int httpStatusCode;

    /**
     * Creates exception based on an HTTP status code
     * @param statusCode HTTP status code of failed request
     * @param message Message details of the error
     */
    public AddressBookException(int statusCode, @Nonnull String message) {
        super(message);
        httpStatusCode = statusCode;
    }

    /**
     * Creates exception based on an HTTP status code
     * @param statusCode HTTP status code of failed request
     * @param message Message details of the error
     * @param cause Underlying exception that triggered the error
     */
    public AddressBookException(int statusCode, @Nonnull String message, @Nonnull Throwable cause) {
        super(message, cause);
        httpStatusCode = statusCode;
    }

    /**
     * Returns HTTP status code that triggered this exception. A value &lt;= 0 means no status code is present
     * @return HTTP status code of failed request
     */
    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    @Override
    public String toString() {
        StringJoiner stringJoiner = new StringJoiner(", ", AddressBookException.class.getSimpleName() + "[", "]");
        // A status of zero or less is left out of the text rather than printed, matching the
        // getHttpStatusCode contract.
        if (httpStatusCode > 0) {
            stringJoiner.add("HTTP Status Code = " + httpStatusCode);
        }
        stringJoiner.add(" Exception = " + super.toString());
        return stringJoiner.toString();
    }
}
