package com.adobe.aem.assets.authcache.internal;

import com.day.crx.security.token.TokenCookie;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Serializable snapshot of a request's authentication state: the token cookie text plus request
 * and exchanged tokens, with the time in epoch milliseconds after which it must not be reused.
 */
@Slf4j
@Builder
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class AuthInfo implements Serializable {

    protected static final String PN_REQUEST_TOKEN =
            "com.adobe.granite.auth.ims.internal.request.REQUEST_TOKEN";

    protected static final String PN_EXCHANGED_TOKEN =
            "com.adobe.granite.auth.ims.internal.request.EXCHANGED_TOKEN";

    private boolean present;

    private String token;

    private long expiration;

    private String requestToken;

    private String exchangedToken;

    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Returns the trimmed text after a case-insensitive "bearer " prefix, or null when the header
     * is absent or uses another scheme.
     */
    public static String getBearerToken(HttpServletRequest request) {
        return Optional.ofNullable(request.getHeader("Authorization"))
                .map(header -> {
                    if (header.toLowerCase().startsWith("bearer ")) {
                        return header.substring("bearer ".length()).trim();
                    } else {
                        return null;
                    }
                })
                .orElse(null);
    }

    /**
     * Reads created_at and expires_in from the JWT payload and returns their sum minus 10% of
     * expires_in; for example created_at 1000000 and expires_in 600000 give 1540000. Both claims
     * must be JSON strings, since a numeric claim fails the String cast with a ClassCastException
     * that the catch below does not handle. The result is in whatever unit the claims use, and is
     * compared elsewhere with System.currentTimeMillis().
     */
    private static long getExpiration(String jwtToken) {
        // If we can't get the expiration time from the token, we set it to 1 minute
        // The goal is to prepare for the token to be expired when using the cache

        try {
            String[] parts = jwtToken.split("\\.");

            // There should be 3 base64 encoded parts of the token
            if (parts.length != 3) {
                throw new IllegalArgumentException("Invalid JWT Token, unexpected number of parts: " + parts.length);
            }

            // The payload is the second segment and uses URL-safe Base64; invalid Base64 throws
            // IllegalArgumentException and invalid JSON throws IOException, both of which fall
            // back to one minute.
            Map<String, Object> claims = objectMapper.readValue(
                    Base64.getUrlDecoder().decode(parts[1]), new TypeReference<>(){});

            long createdAt = Long.parseLong(Optional.ofNullable(claims.get("created_at"))
                    .map(String.class::cast)
                    .orElseThrow(() -> new IllegalArgumentException("Missing created_at claim")));

            long expiresIn = Long.parseLong(Optional.ofNullable(claims.get("expires_in"))
                    .map(String.class::cast)
                    .orElseThrow(() -> new IllegalArgumentException("Missing expires_in claim")));

            // Buffer for working with slightly stale tokens, shorter the expiry time, less buffer used (10% of expiry time)
            long expiryBuffer = expiresIn / 10;

            return createdAt + expiresIn - expiryBuffer;
        } catch (IllegalArgumentException | IOException e) {
            log.debug("Failed to get expiration from token, defaulting to 1 minute, exception: {}", e);
            return System.currentTimeMillis() + 1000 * 60;
        }
    }

    /**
     * Builds an AuthInfo only when the request has a token cookie with entries and a Bearer
     * header; otherwise the result has present false and is not cached.
     */
    public static final AuthInfo fromRequest(HttpServletRequest request) {

        AuthInfoBuilder builder = AuthInfo.builder();

        TokenCookie tokenCookie = TokenCookie.fromRequest(request);

        // If we don't have a token cookie, we can't authenticate the request
        if (tokenCookie == null || tokenCookie.getInfos().size() <= 0) {
            log.debug("No login cookie found, AuthInfo not present");
            return builder.present(false)
                    .build();
        };

        // The cookie is kept as its string form and rebuilt with TokenCookie.fromString when the
        // info is applied to a later request.
        builder = builder.token(tokenCookie.toString());
        log.debug("Loaded login cookie");

        // Used to pick the soonest expiration time
        List<Long> expirations = new ArrayList<>();

        // We only want to cache for requests that have a Bearer token
        String headerToken = AuthInfo.getBearerToken(request);
        if (headerToken != null) {
            // A request token attribute set during authentication takes precedence over the raw
            // header value.
            String requestToken = (String) request.getAttribute(PN_REQUEST_TOKEN);

            if (StringUtils.isNotEmpty(requestToken)) {
                log.debug("Loaded request token");

                expirations.add(getExpiration(requestToken));
                builder = builder.requestToken(requestToken);
            } else {
                // If no request token attribute, we fall back to the bearer token in the header.
                expirations.add(getExpiration(headerToken));
                builder = builder.requestToken(headerToken);
            }

            // Get the exchanged token if present
            String exchangedToken = (String) request.getAttribute(PN_EXCHANGED_TOKEN);
            if (StringUtils.isNotEmpty(exchangedToken)) {
                log.debug("Loaded exchanged token");

                expirations.add(getExpiration(exchangedToken));
                builder = builder.exchangedToken(exchangedToken);
            }

            // Pick the soonest expiration time, so we don't accidentally use a token that has expired
            builder.expiration(expirations.stream().min(Long::compareTo).orElse(System.currentTimeMillis() + 1000 * 60));

            return builder.present(true)
                .build();
        }

        log.debug("No bearer header found, AuthInfo not present");
        return builder.present(false)
                .build();
    }

    /**
     * Copies the cached state onto a new request under the same attribute names that fromRequest
     * reads, so downstream code sees the request as already authenticated.
     */
    public void updateRequest(ServletRequest request) {
        request.setAttribute(TokenCookie.class.getName(), TokenCookie.fromString(this.getToken()));

        if (this.requestToken != null) {
            request.setAttribute(PN_REQUEST_TOKEN, this.requestToken);
        }

        if (this.exchangedToken != null) {
            request.setAttribute(PN_EXCHANGED_TOKEN, this.exchangedToken);
        }
    }
}
