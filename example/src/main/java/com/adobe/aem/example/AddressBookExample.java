/*
 * Starts a local address book server fed from addressbook.json and activates ConfigService,
 * RequestHelper and AddressBookImpl in turn. ConfigService gets that server's URL as its
 * production host, plus an organization id. The AddressBook service then looks up emails by user
 * id and user ids by email, and prints each result. For an unknown id it prints the
 * AddressBookException with its HTTP status, and for a blank email the IllegalArgumentException.
 */
package com.adobe.aem.example;

import com.adobe.aem.addressbook.AddressBook;
import com.adobe.aem.addressbook.AddressBookException;
import com.adobe.aem.addressbook.ImsToken;
import com.adobe.aem.addressbook.impl.AddressBookImpl;
import com.adobe.aem.addressbook.impl.config.ConfigService;
import com.adobe.aem.addressbook.impl.request.RequestHelper;
import com.adobe.aem.stubs.AddressBookServer;

import java.util.Map;

import org.apache.sling.testing.mock.osgi.context.OsgiContextImpl;

/**
 * 001_addressbook: the host activates ConfigService, RequestHelper and AddressBookImpl from their
 * DS metadata, pointed at the address book API stand-in, and callers look users up through the
 * AddressBook service.
 */
public class AddressBookExample {

    public static void main(String[] args) throws Exception {
        // try-with-resources closes the server when main ends, even when a lookup throws an
        // exception that is not caught.
        try (AddressBookServer server = new AddressBookServer(AddressBookExample.class.getResourceAsStream("/addressbook.json"))) {
            // The instance initializer of the anonymous subclass calls setUp. The context must be
            // set up before any service is registered in it.
            OsgiContextImpl context = new OsgiContextImpl() {{ setUp(); }};
            context.registerInjectActivateService(ConfigService.class, Map.of(
                    "addressbookProdHost", server.getUrl(), "imsOrganization", "ACME1234@AdobeOrg"));
            context.registerInjectActivateService(RequestHelper.class);
            context.registerInjectActivateService(AddressBookImpl.class);
            AddressBook addressBook = context.getService(AddressBook.class);

            ImsToken bearer = new ImsToken("Bearer eyJhbGciOi.example.token");
            System.out.println("getUserEmail A1B2C3@acme.e: " + addressBook.getUserEmail(bearer, "A1B2C3@acme.e"));
            System.out.println("getUserEmail D4E5F6@acme.e: " + addressBook.getUserEmail(bearer, "D4E5F6@acme.e"));
            // Only AddressBookException is caught here, so any other failure for the unknown id
            // ends main.
            try {
                addressBook.getUserEmail(bearer, "UNKNOWN@acme.e");
            } catch (AddressBookException e) {
                System.out.println("getUserEmail UNKNOWN@acme.e: " + e + " status " + e.getHttpStatusCode());
            }
            // The same lookup, with a token that has no "Bearer " prefix.
            System.out.println("getUserEmail with a local token: " + addressBook.getUserEmail(new ImsToken("local-token"), "jdoe@acme.e"));

            System.out.println("getUserImsId jane.doe@acme.example: " + addressBook.getUserImsId(bearer, "jane.doe@acme.example"));
            System.out.println("getUserImsId john.roe@acme.example: " + addressBook.getUserImsId(bearer, "john.roe@acme.example"));
            System.out.println("getUserImsId nobody@acme.example: " + addressBook.getUserImsId(bearer, "nobody@acme.example"));
            // Only IllegalArgumentException is caught for the blank email; any other exception
            // ends main.
            try {
                addressBook.getUserImsId(bearer, " ");
            } catch (IllegalArgumentException e) {
                System.out.println("getUserImsId blank: " + e);
            }
        }
    }
}
