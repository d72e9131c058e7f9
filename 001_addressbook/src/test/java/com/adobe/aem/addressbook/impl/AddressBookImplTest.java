/*
 * Tests AddressBookImpl against an AddressBookServer stub that serves the data in
 * addressbook.json, with a new server started before each test and closed after it. Each test that
 * needs the implementation activates ConfigService, RequestHelper and AddressBookImpl in the Sling
 * mock context, with the stub's URL as the production host and a chosen IMS organization. The
 * tests cover email and id lookups, the results for a token equal to "local", host choice by
 * cluster type, the maxResults range, caching of the address book id, and the HTTP status each
 * failure carries.
 */
package com.adobe.aem.addressbook.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.aem.addressbook.AddressBookException;
import com.adobe.aem.addressbook.ImsToken;
import com.adobe.aem.addressbook.User;
import com.adobe.aem.addressbook.impl.config.ConfigService;
import com.adobe.aem.addressbook.impl.request.RequestHelper;
import com.adobe.aem.stubs.AddressBookServer;

import java.util.Map;
import java.util.Optional;

import org.apache.sling.testing.mock.sling.junit5.SlingContext;
import org.apache.sling.testing.mock.sling.junit5.SlingContextExtension;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(SlingContextExtension.class)
class AddressBookImplTest {
    private final SlingContext context = new SlingContext();
    /**
     * One bearer token is shared by the tests; only the "local" token changes the lookup path.
     */
    private final ImsToken bearer = new ImsToken("Bearer token");
    private AddressBookServer server;

    @BeforeEach
    void setUp() throws Exception {
        // A fresh stub per test, so addressBookIdIsCachedPerOrg can close its server without
        // affecting later tests.
        server = new AddressBookServer(getClass().getResourceAsStream("/addressbook.json"));
    }

    @AfterEach
    void tearDown() {
        server.close();
    }

    /**
     * ConfigService and RequestHelper are registered before AddressBookImpl so the mock context
     * can inject them when AddressBookImpl is activated.
     */
    private AddressBookImpl activate(String imsOrganization) {
        context.registerInjectActivateService(ConfigService.class, Map.of(
                "addressbookProdHost", server.getUrl(), "imsOrganization", imsOrganization));
        context.registerInjectActivateService(RequestHelper.class);
        return context.registerInjectActivateService(AddressBookImpl.class);
    }

    @Test
    void getUserEmail() throws Exception {
        AddressBookImpl addressBook = activate("ORG1@AdobeOrg");
        assertEquals("ann@x.example", addressBook.getUserEmail(bearer, "ID1@x.e"));
        // An id the stub does not know becomes an AddressBookException carrying the 404 status.
        AddressBookException unknown = assertThrows(AddressBookException.class, () -> addressBook.getUserEmail(bearer, "NONE@x.e"));
        assertEquals(404, unknown.getHttpStatusCode());
        // no call is made for a local token: an id the server does not know still gives an email
        assertEquals("NONE@local-domain", addressBook.getUserEmail(new ImsToken("local"), "NONE@x.e"));
        assertEquals("local-user@local-domain", addressBook.getUserEmail(new ImsToken("local"), "NONE"));
    }

    @Test
    void getUserImsId() throws Exception {
        AddressBookImpl addressBook = activate("ORG1@AdobeOrg");
        // The address is given in capitals; the expected id and display name come from the stub's
        // data.
        Optional<User> user = addressBook.getUserImsId(bearer, "ANN.B@x.example");
        assertEquals("ID2@x.e", user.get().getImsUserId());
        assertEquals("Ann B", user.get().getDisplayName());
        assertTrue(addressBook.getUserImsId(bearer, "nobody@x.example").isEmpty());
        // A blank address is rejected with IllegalArgumentException rather than an
        // AddressBookException.
        assertThrows(IllegalArgumentException.class, () -> addressBook.getUserImsId(bearer, " "));
        assertEquals("ann@AdobeOrg", addressBook.getUserImsId(new ImsToken("local"), "ann@x.example").get().getImsUserId());
    }

    @Test
    void stageClusterPicksTheStageHost() {
        // Cluster type STAGE selects the stage host even though a production host is also set.
        ConfigService stage = context.registerInjectActivateService(ConfigService.class, Map.of(
                "addressBookStageHost", "http://stage.test", "addressbookProdHost", "http://prod.test", "ethosEnvClusterType", "STAGE"));
        assertEquals("http://stage.test", stage.getAddressBookEndpoint().toString());
        // Any other cluster type, here "dev", falls back to the production host.
        ConfigService dev = context.registerInjectActivateService(ConfigService.class, Map.of(
                "addressbookProdHost", "http://prod.test", "ethosEnvClusterType", "dev"));
        assertEquals("http://prod.test", dev.getAddressBookEndpoint().toString());
    }

    @Test
    void maxResultsMustBeBetweenOneAndHundred() throws Exception {
        AddressBookImpl addressBook = activate("ORG1@AdobeOrg");
        // maxResults of 0 and 101 both give 400, so the allowed range is 1 to 100 inclusive.
        assertEquals(400, assertThrows(AddressBookException.class, () -> addressBook.findSuggestions(bearer, "ab-1", "ann", 0)).getHttpStatusCode());
        assertEquals(400, assertThrows(AddressBookException.class, () -> addressBook.findSuggestions(bearer, "ab-1", "ann", 101)).getHttpStatusCode());
        assertEquals(1, addressBook.findSuggestions(bearer, "ab-1", "ann", 1).size());
        // At the upper bound only the stub's two matches come back.
        assertEquals(2, addressBook.findSuggestions(bearer, "ab-1", "ann", 100).size());
    }

    @Test
    void addressBookIdIsCachedPerOrg() {
        AddressBookImpl addressBook = activate("ORG1@AdobeOrg");
        assertEquals(Optional.of("ab-1"), addressBook.getAddressBookId(bearer));
        // With the server closed, the same org still answers "ab-1", which shows the first answer
        // was cached.
        server.close();
        assertEquals(Optional.of("ab-1"), addressBook.getAddressBookId(bearer));
        // Asking for a different org yields empty.
        assertEquals(Optional.empty(), addressBook.getAddressBookId(bearer, "OTHER@AdobeOrg"));
    }

    @Test
    void unknownOrgGivesServerError() {
        AddressBookImpl otherOrg = activate("UNKNOWN@AdobeOrg");
        // With an org the stub does not know, both lookups fail with status 500.
        assertEquals(500, assertThrows(AddressBookException.class, () -> otherOrg.getUserEmail(bearer, "ID1@x.e")).getHttpStatusCode());
        assertEquals(500, assertThrows(AddressBookException.class, () -> otherOrg.getUserImsId(bearer, "ann@x.example")).getHttpStatusCode());
    }

    @Test
    void nonOkAnswerCarriesItsStatus() {
        // RequestHelper is used directly without activation; given an empty map, the stub answers
        // 401 and the thrown exception keeps that status.
        RequestHelper helper = new RequestHelper();
        AddressBookException e = assertThrows(AddressBookException.class, () -> helper.getJsonResponse(
                java.net.URI.create(server.getUrl() + "/api/address-books?owner=ORG1@AdobeOrg"), Map.of()));
        assertEquals(401, e.getHttpStatusCode());
    }
}
