/*
 * Stand-in for the maker's access token provider service type (the technical account sign-in).
 */
package com.adobe.granite.auth.oauth;

public interface AccessTokenProvider {
    String getAccessToken();
}
