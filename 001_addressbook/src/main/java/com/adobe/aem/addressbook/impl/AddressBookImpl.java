package com.adobe.aem.addressbook.impl;

import com.adobe.aem.addressbook.AddressBook;
import com.adobe.aem.addressbook.AddressBookException;
import com.adobe.aem.addressbook.ImsToken;
import com.adobe.aem.addressbook.User;
import com.adobe.aem.addressbook.impl.config.ConfigService;
import com.adobe.aem.addressbook.impl.dto.AddressBookContact;
import com.adobe.aem.addressbook.impl.request.RequestHelper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHeaders;
import org.apache.http.client.utils.URIBuilder;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles interaction with the Address Book API
 */
@Component(service = {AddressBook.class})
public class AddressBookImpl implements AddressBook {
    private static final Logger log = LoggerFactory.getLogger(AddressBookImpl.class);

    // Constants
    private static final int DEFAULT_MAX_RESULTS = 10;
    // Upper bound on suggestions per request; findSuggestions rejects anything above this or at or
    // below zero.
    private static final int MAX_RESULTS = 100;
    public static final String LOCAL_USER = "local-user";

    // Endpoints
    private static final String PATH_API = "/api/address-books";
    private static final String PATH_CONTACTS = "/contacts";
    private static final String PATH_SUGGEST = PATH_CONTACTS + "/suggest";

    // Address Book API params
    private static final String PARAM_OWNER = "owner";
    private static final String PARAM_LIMIT = "limit";
    private static final String PARAM_QUERY = "query";
    private static final String PARAM_LINKED_ID = "linkedIdentity";

    // Address Book JSON properties
    private static final String PROP_IDENT = "ident";
    private static final String PROP_EMBEDDED = "_embedded";
    private static final String PROP_CONTACTS = "contacts";

    private final URI addressBookEndpoint;
    // Maps IMS org ID to address book ID, expiring ten minutes after write so a changed mapping is
    // picked up. An empty Optional is cached too, so a failed or empty lookup is not retried until
    // it expires.
    private final Cache<String, Optional<String>> addressBookIdCache;

    // OSGi Services
    private ConfigService configService;
    private RequestHelper requestHelper;

    @Activate
    public AddressBookImpl(@Reference  ConfigService configService, @Reference RequestHelper requestHelper) {
        this.configService = configService;
        this.requestHelper = requestHelper;
        // The endpoint is read once at activation; a later configuration change needs a new
        // component instance.
        this.addressBookEndpoint = configService.getAddressBookEndpoint();
        addressBookIdCache = CacheBuilder.newBuilder().expireAfterWrite(10, TimeUnit.MINUTES).build();
    }

    // Builds its own RequestHelper and leaves configService null, so getImsOrgId must be
    // overridden before the single-argument getAddressBookId is used.
    protected AddressBookImpl(@Nonnull String addressBookEndpoint) {
        this.addressBookEndpoint = URI.create(addressBookEndpoint);
        addressBookIdCache = CacheBuilder.newBuilder().expireAfterWrite(10, TimeUnit.MINUTES).build();
        requestHelper = new RequestHelper();
    }

    /**
     * Returns the Address Book ID corresponding to this organization / tenant using the provided auth token
     * @param imsToken An object containing a valid IMS token with the proper organization specified
     * @return ID of address book to use for this organization, unless address book does not exist or unable to look up
     */
    @Nonnull
    Optional<String> getAddressBookId(@Nonnull ImsToken imsToken) {
        // A blank org ID skips the lookup entirely and yields empty rather than an exception.
        String imsOrgId = getImsOrgId();

        if(StringUtils.isNotBlank(imsOrgId)) {
            log.debug("Looking up address book ID for ims org '{}'", imsOrgId);
            return getAddressBookId(imsToken, imsOrgId);
        }
        log.debug("No ims org ID found. Not looking up address book id.");
        return Optional.empty();
    }

    private Optional<JsonNode> doRequest(ImsToken imsToken, URI uri) throws AddressBookException {
        return requestHelper.getJsonResponse(uri, Collections.singletonMap(HttpHeaders.AUTHORIZATION, imsToken.getHttpAuthorization()));
    }

    /**
     * Returns address book ID associated with given IMS org / tenant ID
     * @param imsToken Object containing a valid IMS token
     * @param imsOrgId IMS organization id
     * @return address book id associated with ims organization
     */
    @Nonnull
    Optional<String> getAddressBookId(@Nonnull ImsToken imsToken, @Nonnull String imsOrgId) {
        try {
            log.debug("Looking up address book ID for org '{}' in cache", imsOrgId);

            // The loader runs only on a cache miss. Any exception it throws, including
            // AddressBookException, is wrapped by the cache, then logged and turned into an empty
            // result below, so callers never see the cause.
            return addressBookIdCache.get(imsOrgId, () -> {
                log.debug("Address book ID for ims org '{}' not in cache. Querying address book", imsOrgId);

                URIBuilder builder = createBuilder("").addParameter(PARAM_OWNER, imsOrgId);
                final URI uri;
                try {
                    uri = builder.build();
                } catch(URISyntaxException ex) {
                    // Not expected for a valid configured endpoint
                    throw new AddressBookException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Environment Issue: Invalid address book URI configured", ex);
                }

                Optional<JsonNode> result = doRequest(imsToken, uri);
                if(result.isPresent()) {
                    JsonNode jsonNode = result.get();

                    // A response without "ident" makes get return null, and the
                    // NullPointerException lands in the catch below as an empty result. A non-text
                    // value gives null from textValue, which becomes an empty Optional.
                    String addressBookId = jsonNode.get(PROP_IDENT).textValue();
                    log.debug("Received address book ID '{}' for ims org '{}'", addressBookId, imsOrgId);
                    return Optional.ofNullable(addressBookId);
                }

                log.debug("Unable to look up address book ID because there was no JSON result received from address book API");
                return Optional.empty();
            });
        } catch (Exception ex) {
            log.warn("Failed to retrieve address book ID from cache", ex);
        }

        return Optional.empty();
    }

    /**
     * Performs a query of similar contacts from address book given query text. Uses default max results value
     * @param imsToken An object containing a valid IMS token with the proper organization for querying the address book
     * @param addressBookId ID of address book to query
     * @param queryText Query text used to search for similar contacts
     * @return List of contacts that are most similar to query text
     * @throws AddressBookException if unable to perform query using address book API
     */
    @Nonnull
    List<AddressBookContact> findSuggestions(@Nonnull ImsToken imsToken, @Nonnull String addressBookId,
                                             @Nonnull String queryText) throws AddressBookException {
        return findSuggestions(imsToken, addressBookId, queryText, DEFAULT_MAX_RESULTS);
    }

    /**
     * Returns list of contacts from address book that are most similar to query text
     * @param imsToken An object containing a valid IMS token with the proper organization for querying the address book
     * @param addressBookId ID of address book to query
     * @param queryText Query text used to search for similar contacts
     * @param maxResults Maximum number of results allowed
     * @return List of contacts that are most similar to query text
     * @throws AddressBookException if unable to perform query using address book API
     */
    @Nonnull
    List<AddressBookContact> findSuggestions(@Nonnull ImsToken imsToken, @Nonnull String addressBookId,
                                             @Nonnull String queryText, int maxResults) throws AddressBookException {
        log.debug("Address book API finding suggestions using query text '{}' and max results {}", queryText, maxResults);

        // Valid range is 1 to 100; for example 0 or 101 is refused with a 400 status before any
        // request is sent.
        if(maxResults <= 0 || maxResults > MAX_RESULTS) {
            log.info("Received invalid max results of {} when using address book suggestions API", maxResults);
            throw new AddressBookException(HttpServletResponse.SC_BAD_REQUEST, "Number of max similar contacts is invalid");
        }

        ArrayList<AddressBookContact> contacts = new ArrayList<>();

        URIBuilder builder = createBuilder(PATH_SUGGEST, addressBookId)
                .addParameter(PARAM_LIMIT, Integer.toString(maxResults))
                .addParameter(PARAM_QUERY, queryText);

        final URI uri;
        try {
            uri = builder.build();
        } catch(URISyntaxException ex) {
            throw new AddressBookException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Environment Issue: Invalid address book URI configured. Unable to query address book API for suggestions", ex);
        }

        Optional<JsonNode> rawSuggested = doRequest(imsToken, uri);
        if(rawSuggested.isPresent()) {
            JsonNode jsonNode = rawSuggested.get();

            // A missing _embedded section, or no JSON at all, yields an empty list rather than an
            // error.
            if(jsonNode.has(PROP_EMBEDDED)) {
                JsonNode embedded = jsonNode.get(PROP_EMBEDDED);

                // If contacts is missing, withArray adds an empty array to the node, so the loop
                // simply runs zero times.
                ArrayNode results = embedded.withArray(PROP_CONTACTS);
                for(int i = 0; i < results.size(); i++) {
                    contacts.add(new AddressBookContact(results.get(i)));
                }
            }

        }

        return contacts;
    }

    /**
     * Retrieves a specific contact from an address book with matching IMS ID. The IMS ID is the "linked identity" for contact
     * @param imsToken An object containing a valid IMS token with the proper organization for querying the address book
     * @param addressBookId ID of address book to query
     * @param linkedIdentity IMS ID for which to search for the contact
     * @return An optional contact with the matching IMS ID
     */
    @Nonnull
    Optional<AddressBookContact> getContactByLinkedId(@Nonnull ImsToken imsToken, @Nonnull String addressBookId,
                                                      @Nonnull String linkedIdentity) throws AddressBookException {
        URIBuilder builder = createBuilder(PATH_CONTACTS, addressBookId)
                .addParameter(PARAM_LINKED_ID, linkedIdentity);

        final URI uri;
        try {
            uri = builder.build();
        } catch(URISyntaxException ex) {
            throw new AddressBookException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Environment Issue: Invalid address book URI configured. Unable to query address book API for " + linkedIdentity, ex);
        }

        Optional<JsonNode> result = doRequest(imsToken, uri);
        if(result.isPresent()) {
            JsonNode jsonNode = result.get();

            return Optional.of(new AddressBookContact(jsonNode));
        }

        return Optional.empty();
    }

    URIBuilder createBuilder(String path) {
        URIBuilder builder = new URIBuilder(addressBookEndpoint);

        path = PATH_API + path;

        if(StringUtils.isNotBlank(builder.getPath())) {
            path = builder.getPath() + path;
        }

        builder.setPath(path);
        return builder;
    }

    URIBuilder createBuilder(String path, String addressBookId) {
        // The ID is inserted as a raw path segment after a slash, ahead of the sub-path.
        return createBuilder("/" + addressBookId + path);
    }

    protected String getImsOrgId() {
        return configService.getImsOrganization();
    }

    @Override
    @Nonnull
    public String getUserEmail(@Nonnull ImsToken imsToken, @Nonnull String imsId) throws AddressBookException {
        Objects.requireNonNull(imsToken, "A valid ImsToken object is required");

        if(StringUtils.isBlank(imsId)) {
            throw new IllegalArgumentException("A valid ImsId is required");
        }

        // A token without "bearer" anywhere in it, matched case-insensitively, is treated as a
        // local environment and gets a made-up email with no remote call.
        boolean isBearerTokenPresent = StringUtils.containsIgnoreCase(imsToken.getHttpAuthorization(), "bearer");
        if(!isBearerTokenPresent){
            return handleLocalEnvGetUserEmail(imsId);
        }

        // Retrieve address book ID for organization associated with IMS token
        Optional<String> addressBookId = getAddressBookId(imsToken);
        boolean debugEnabled = log.isDebugEnabled();
        if(addressBookId.isEmpty()) {
            String msg = "Not attempting to retrieve user email because no address book ID is available for IMS ORG";
            if(debugEnabled) {
                log.debug("{}: {}", msg, getImsOrgId());
            }
            // No address book for the org is reported as a 500, since it is an environment problem
            // rather than bad input.
            throw new AddressBookException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg + ": " + getImsOrgId());
        }

        // Attempt to find contact in address book with IMS ID specified
        Optional<AddressBookContact> contact = getContactByLinkedId(imsToken, addressBookId.get(), imsId);
        if(contact.isEmpty()) {
            if(debugEnabled) {
                log.debug("Unable to find contact with IMS ID '{}' in address book", imsId);
            }
            // An unknown IMS ID is reported as a 400, since the caller supplied it.
            throw new AddressBookException(HttpServletResponse.SC_BAD_REQUEST, "Unable to find contact with IMS ID: " + imsId);
        }

        // Retrieve Email Address from contact
        Optional<String> email = contact.get().getEmail();
        if(email.isEmpty()) {
            if(debugEnabled) {
                log.debug("Found contact with IMS ID '{}', but there is no email", imsId);
            }
            throw new AddressBookException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Requested IMS ID: " + imsId + " does not have an email");
        }

        log.debug("Successfully looked up email '{}' for IMS ID '{}'", email.get(), imsId);
        return email.get();
    }

    private String handleLocalEnvGetUserEmail(String imsId) {
        // Keeps the part before the first "@". For example "jdoe@x" becomes "jdoe@local-domain",
        // and an ID with no "@" becomes "local-user@local-domain".
        String user = imsId.contains("@") ? imsId.substring(0, imsId.indexOf("@")) : LOCAL_USER;
        return user + "@local-domain";
    }

    private String handleLocalEnvGetUserImsId(String email) {
        String user = email.contains("@") ? email.substring(0, email.indexOf("@")) : LOCAL_USER;

        return user + "@AdobeOrg";
    }

    @Override
    @Nonnull
    public Optional<User> getUserImsId(@Nonnull ImsToken imsToken, @Nonnull String email) throws AddressBookException {
        Objects.requireNonNull(imsToken, "A valid ImsToken object is required");

        if(StringUtils.isBlank(email)) {
            throw new IllegalArgumentException("A valid email is required");
        }

        boolean isBearerTokenPresent = StringUtils.containsIgnoreCase(imsToken.getHttpAuthorization(), "bearer");
        if(!isBearerTokenPresent){
            String defaultLocalImsUserId = handleLocalEnvGetUserImsId(email);
            // The display name is always "local-user" for local tokens.
            return Optional.of(new User(defaultLocalImsUserId, LOCAL_USER));
        }

        // Retrieve address book ID for organization associated with IMS token
        Optional<String> addressBookId = getAddressBookId(imsToken);
        if(addressBookId.isEmpty()) {
            String msg = "Not attempting to retrieve contacts because NO address book ID is available for IMS ORG";
            if(log.isDebugEnabled()) {
                log.debug("{}: {}", msg, getImsOrgId());
            }
            throw new AddressBookException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg + ": " + getImsOrgId());
        }

        // Given we know email, use it as query text for suggestions. More than one suggestion may be returned,
        // so compare each suggestion for exact match of email
        List<AddressBookContact> contacts = findSuggestions(imsToken, addressBookId.get(), email);
        log.debug("Received {} contacts from address book suggestions for email {}", contacts.size(), email);

        for(AddressBookContact contact : contacts) {
            Optional<String> currEmail = contact.getEmail();

            // Need to check for the specific email, since may be multiple returned
            if(currEmail.isPresent() && email.equalsIgnoreCase(currEmail.get())) {
                log.debug("Found email matching '{}' in suggestions", email);

                Optional<String> imsId = contact.getLinkedIdentity();
                if(imsId.isPresent()) {
                    // A missing display name becomes an empty string, never null.
                    User user = new User(imsId.get(), contact.getDisplayName().orElse(""));
                    log.debug("Contact with email '{}' has IMS ID '{}'", email, imsId.get());
                    return Optional.of(user);
                }
            }
        }

        log.warn("Could not find an IMD ID for email '{}'", email);
        // No match gives empty rather than an exception, unlike getUserEmail, which throws when
        // nothing is found.
        return Optional.empty();
    }
}
