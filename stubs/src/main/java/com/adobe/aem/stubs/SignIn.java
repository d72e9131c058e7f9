/*
 * Stand-in for the host's technical account sign-in (an AccessTokenProvider service). The sign-in
 * service is not rebuilt: each call gives a new opaque token.
 */
package com.adobe.aem.stubs;

import com.adobe.granite.auth.oauth.AccessTokenProvider;

import java.util.UUID;

public class SignIn implements AccessTokenProvider {
    @Override
    public String getAccessToken() {
        return "access-" + UUID.randomUUID();
    }
}
