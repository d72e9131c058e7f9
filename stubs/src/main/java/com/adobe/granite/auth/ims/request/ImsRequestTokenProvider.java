/*
 * Stand-in for the maker's IMS request token provider service type.
 */
package com.adobe.granite.auth.ims.request;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

public interface ImsRequestTokenProvider {
    Optional<String> getRequestToken(HttpServletRequest request);
}
