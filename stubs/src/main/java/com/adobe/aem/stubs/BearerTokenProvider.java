/*
 * Stand-in for the host's IMS request token provider service: the request's bearer token.
 */
package com.adobe.aem.stubs;

import com.adobe.granite.auth.ims.request.ImsRequestTokenProvider;

import java.util.Locale;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

public class BearerTokenProvider implements ImsRequestTokenProvider {
    @Override
    public Optional<String> getRequestToken(HttpServletRequest request) {
        return Optional.ofNullable(request.getHeader("Authorization"))
                .filter(header -> header.toLowerCase(Locale.ROOT).startsWith("bearer "))
                .map(header -> header.substring("bearer ".length()).trim());
    }
}
