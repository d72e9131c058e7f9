package com.adobe.aem.addressbook;

import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Contract for retrieving data about users from address book based on user's IMS id and email.
 *
 */
public interface AddressBook {
    /**
     * Returns Email address for a user from AddressBook
     * @param imsId IMS ID of a user
     * @param imsToken An Object containing a valid IMS token with proper org value
     * @return Email address of a user
     * @throws AddressBookException if there is problem retrieving user's info
     */
    @Nonnull
    String getUserEmail(@Nonnull ImsToken imsToken, @Nonnull String imsId) throws AddressBookException;

    /**
     * Returns IMS ID and Display Name from AddressBook
     * @param imsToken An Object containing a valid IMS token with proper org value
     * @param email Email address of the user
     * @return IMS ID and Display Name of user
     * @throws AddressBookException if there is problem retrieving user's info
     */
    @Nonnull
    Optional<User> getUserImsId(@Nonnull ImsToken imsToken, @Nonnull String email) throws AddressBookException;
}
