package com.adobe.aem.addressbook;

import java.util.StringJoiner;

/**
 * POJO that represents a user
 */
public class User {
    /**
     * Both fields may be null; the constructor does not check them, and toString prints null as
     * 'null' inside the quotes.
     */
    private final String imsUserId;
    private final String displayName;

    /**
     * Default constructor
     * @param imsUserId IMS ID associated with this user
     * @param displayName Display name of user
     */
    public User(String imsUserId, String displayName) {
        this.imsUserId = imsUserId;
        this.displayName = displayName;
    }

    /**
     * Returns IMS ID associated with this user
     * @return IMS ID associated with this user
     */
    public String getImsUserId() {
        return imsUserId;
    }

    /**
     * Returns display name of this user
     * @return Display name of this user
     */
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", User.class.getSimpleName() + "[", "]")
                .add("imsUserId='" + imsUserId + "'")
                .add("displayName='" + displayName + "'")
                .toString();
    }
}
