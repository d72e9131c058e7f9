/*
 * Stand-in for the host's authentication (an AuthenticationSupport service). It tells the metrics
 * tracker when authentication starts and when processing starts. A request that carries no
 * TokenCookie yet is signed in by its bearer token: the login token cookie and the request token
 * attribute are put on the request. Without either, the request is answered 401.
 */
package com.adobe.aem.stubs;

import com.adobe.granite.auth.ims.request.ImsRequestTokenProvider;
import com.day.crx.security.token.TokenCookie;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.sling.auth.core.AuthenticationSupport;

public class HostAuthentication implements AuthenticationSupport {
    public static final String REQUEST_TOKEN = "com.adobe.granite.auth.ims.internal.request.REQUEST_TOKEN";

    private final ImsRequestTokenProvider tokenProvider = new BearerTokenProvider();
    private final Consumer<ServletRequest> startAuth;
    private final Consumer<ServletRequest> startProcessing;
    private int signIns;

    public HostAuthentication(Consumer<ServletRequest> startAuth, Consumer<ServletRequest> startProcessing) {
        this.startAuth = startAuth;
        this.startProcessing = startProcessing;
    }

    @Override
    public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response) {
        startAuth.accept(request);
        if (TokenCookie.fromRequest(request) == null) {
            Optional<String> token = tokenProvider.getRequestToken(request);
            if (token.isEmpty()) {
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                return false;
            }
            request.setAttribute(TokenCookie.class.getName(), TokenCookie.fromString("crx.default=" + UUID.randomUUID()));
            request.setAttribute(REQUEST_TOKEN, token.get());
            signIns++;
        }
        startProcessing.accept(request);
        return true;
    }

    /** How many requests were signed in by their bearer token rather than a token cookie. */
    public int getSignIns() {
        return signIns;
    }
}
