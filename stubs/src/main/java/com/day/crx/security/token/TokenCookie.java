/*
 * Stand-in for the maker's login token cookie: one token per workspace, read from the request
 * attribute under this class's name, else from the login-token cookie. Its text form is
 * "workspace=token" entries joined by ",".
 */
package com.day.crx.security.token;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class TokenCookie {
    public static final String COOKIE_NAME = "login-token";

    private final Map<String, String> infos = new LinkedHashMap<>();

    public static TokenCookie fromRequest(HttpServletRequest request) {
        Object attribute = request.getAttribute(TokenCookie.class.getName());
        if (attribute instanceof TokenCookie) {
            return (TokenCookie) attribute;
        }
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                if (COOKIE_NAME.equals(cookie.getName())) {
                    return fromString(cookie.getValue());
                }
            }
        }
        return null;
    }

    public static TokenCookie fromString(String value) {
        TokenCookie tokenCookie = new TokenCookie();
        if (value != null) {
            for (String entry : value.split(",")) {
                int separator = entry.indexOf('=');
                if (separator > 0) {
                    tokenCookie.infos.put(entry.substring(0, separator), entry.substring(separator + 1));
                }
            }
        }
        return tokenCookie;
    }

    public Map<String, String> getInfos() {
        return infos;
    }

    @Override
    public String toString() {
        return infos.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(","));
    }
}
