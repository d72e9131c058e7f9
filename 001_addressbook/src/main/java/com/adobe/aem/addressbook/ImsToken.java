package com.adobe.aem.addressbook;

import org.apache.commons.lang3.StringUtils;

/**
 * Object containing IMS token needed for making address book API requests
 */
public class ImsToken {
    private final String bearerToken;

    /**
     * Constructor accepting bearer token value
     * @param bearerToken Valid bearer token value
     */
    public ImsToken(String bearerToken) {
        // Rejects null, empty and whitespace-only values up front, so every instance holds a
        // non-blank token.
        if (StringUtils.isBlank(bearerToken)) {
            throw new IllegalArgumentException("Valid IMS bearer token is required");
        }
        this.bearerToken = bearerToken;
    }

    /**
     * Returns full Authorization header value to be used when making requests to address book API
     * @return Authorization header to be used in API request
     */
    public String getHttpAuthorization() {
        // Returned as given, with no prefix added; callers check it for the word "bearer" to tell
        // real tokens from local ones.
        return bearerToken;
    }
}
