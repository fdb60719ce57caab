/*
 * Looks up users and groups in Azure AD through Microsoft Graph and turns them into
 * UserAttributes; subclasses supply the proxy settings and the azureADSettings field. Every query
 * goes through getGraphClient, which builds one Graph client under a lock and caches it until
 * onRefreshSettings clears it. getUserAttributes resolves a single identity with the configured
 * filter. fetchUsers either delegates to it or pages through all users or one group's members.
 * fetchGroups pages through group names. Each user is converted by toUserAttributes, which may
 * issue extra paged calls to read its groups.
 */
package com.daltetra.dip.security.azure;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.auth.ServerAuthenticationFailure;
import com.daltetra.dip.security.auth.UserAttributes;
import com.daltetra.dip.security.auth.UserIdentity;
import com.daltetra.dip.security.auth.UserNotFoundException;
import com.daltetra.dip.security.auth.UserQueryFilter;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.security.auth.UserSupplier;
import com.daltetra.dip.security.auth.UserSupplierSettings;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.daltetra.dss.shadelibazure.com.azure.core.credential.TokenCredential;
import com.daltetra.dss.shadelibazure.com.azure.core.http.HttpClient;
import com.daltetra.dss.shadelibazure.com.azure.core.http.okhttp.OkHttpAsyncHttpClientBuilder;
import com.daltetra.dss.shadelibazure.com.azure.identity.ClientCertificateCredentialBuilder;
import com.daltetra.dss.shadelibazure.com.azure.identity.ClientSecretCredentialBuilder;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.core.ClientException;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.httpcore.HttpClients;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.models.Group;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.models.User;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.requests.DirectoryObjectCollectionWithReferencesPage;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.requests.DirectoryObjectCollectionWithReferencesRequestBuilder;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.requests.GraphServiceClient;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.requests.GroupCollectionPage;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.requests.GroupCollectionRequestBuilder;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.requests.UserCollectionPage;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.requests.UserCollectionRequestBuilder;
import com.daltetra.dss.shadelibazure.okhttp3.OkHttpClient;
import com.daltetra.dss.shadelibazure.okhttp3.Request;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AzureADUserSupplier implements UserSupplier {

    private static final DKULogger logger = DKULogger.getLogger("dku.auth.azuread");
    private static final Logger log = LoggerFactory.getLogger(AzureADUserSupplier.class);
    /**
     * getProxySettingsDecrypted checks this for null before decrypting proxy fields.
     */
    private final PasswordEncryptionService passwordEncryptionService;

    /**
     * Read on every lookup without a null check, so it must be set first. After changing it, call
     * onRefreshSettings, because the cached client keeps the old credentials and proxy.
     */
    protected AzureADSettings azureADSettings;

    public AzureADUserSupplier(PasswordEncryptionService passwordEncryptionService) {
        this.passwordEncryptionService = passwordEncryptionService;
    }

    @Override
    public boolean canSyncOnDemand() {
        return true;
    }

    @Override
    public boolean canFetchUsers() {
        return true;
    }

    @Override
    public boolean canFetchGroups() {
        return true;
    }

    /**
     * Cached client shared by all lookups of this instance; it is created and cleared only while
     * holding mutex.
     */
    protected GraphServiceClient<Request> graphClientSingleton = null;
    /**
     * Static, so this one lock is shared by every instance of every subclass.
     */
    private static final Object mutex = new Object();

    @Override
    public UserSupplierSettings getUserSupplierSettings() {
        return azureADSettings;
    }

    @Override
    public UserAttributes getUserAttributes(UserIdentity userIdentity)
            throws ServerAuthenticationFailure, UserNotFoundException {
        try {
            GraphServiceClient<Request> graphClient = getGraphClient();
            // Single quotes are doubled for OData string literals and a null login becomes empty.
            // Login O'Neil turns "mail eq '$login'" into "mail eq 'O''Neil'". A missing email is
            // replaced by a placeholder so that $email never matches users whose mail is empty.
            String queryFilter = azureADSettings.userQueryFilter.replace("$login", Optional.ofNullable(userIdentity.login)
                   .orElse("").replace("'", "''"))
                   .replace("$email", StringUtils.defaultIfEmpty(userIdentity.email,"DO_NOT_MATCH_EMPTY_EMAIL").replace("'", "''"));
            logger.info("use the following Azure AD user query: '" + queryFilter + "'");
            // transitiveMemberOf is expanded so that toUserAttributes can usually read group
            // membership from this same response.
            UserCollectionPage userCollectionPage = graphClient.users()
                    .buildRequest()
                    .filter(queryFilter)
                    .expand("transitiveMemberOf")
                    .get();
            // Only the first page of results is inspected; the empty and more-than-one checks
            // below rely on it.
            List<User> foundUsers = userCollectionPage.getCurrentPage();
            if(foundUsers.isEmpty()){
                throw new UserNotFoundException("No user found in AZURE AD matching attributes: " + userIdentity);
            }
            // Ambiguous matches are rejected rather than resolved. The full candidate list goes
            // only to the log, while the exception carries just the identity.
            if(foundUsers.size() > 1) {
                StringBuilder errorMessage = new StringBuilder("The identity '")
                        .append(userIdentity)
                        .append("' matches more than one Azure AD users:\n");
                foundUsers.forEach(u -> {
                    errorMessage.append("- {\n");
                    errorMessage.append("    'id': '").append(u.id).append("'\n");
                    errorMessage.append("    'userPrincipalName': '").append(u.userPrincipalName).append("'\n");
                    errorMessage.append("    'displayName': '").append(u.displayName).append("'\n");
                    errorMessage.append("    'mail': '").append(u.mail).append("'\n");
                    errorMessage.append("  }\n");
                });
                logger.error(errorMessage.toString());
                throw new ServerAuthenticationFailure("More than one user matches the user identity '" + userIdentity + "'");
            }
            User azureADUser = foundUsers.get(0);
            return toUserAttributes(graphClient, azureADUser);
        } catch (ClientException e) {
            throw new ServerAuthenticationFailure("Failure while communicating with Azure AD", e);
        }
    }

    private GraphServiceClient<Request> getGraphClient() throws ServerAuthenticationFailure {
        synchronized (mutex) {
            if (graphClientSingleton == null) {
                // The default scope asks for the application permissions granted to the app
                // registration.
                List<String> scopes = Collections.singletonList(
                        "https://graph.microsoft.com/.default");
                // HTTP client for Azure Identity, with the proxy settings applied
                HttpClient azureHttpClient;
                try {
                    // Proxy settings are decrypted separately for each of the two HTTP clients
                    // built here.
                    azureHttpClient = getAzureHttpClient(getProxySettingsDecrypted(), azureADSettings.trustAllCerts);
                } catch (NoSuchAlgorithmException | KeyManagementException e) {
                    throw new ServerAuthenticationFailure("Couldn't setup proxy for Azure Identity HTTP client", e);
                }
                TokenCredential credential = null;
                // Any value other than OAUTH2_CERT falls through to the client-secret path.
                switch (azureADSettings.credentialMethod) {
                    case OAUTH2_CERT:
                        credential = new ClientCertificateCredentialBuilder()
                                .clientId(azureADSettings.credentialsClientId)
                                .tenantId(azureADSettings.credentialsTenantId)
                                .pfxCertificate(azureADSettings.credentialsCertificatePath, azureADSettings.getCredentialsCertificatePasswordDecrypted(passwordEncryptionService))
                                .httpClient(azureHttpClient)
                                .build();
                        break;
                    case OAUTH2_SECRET:
                    default:
                        credential = new ClientSecretCredentialBuilder()
                                .clientId(azureADSettings.credentialsClientId)
                                .clientSecret(azureADSettings.getCredentialsClientSecretDecrypted(passwordEncryptionService))
                                .tenantId(azureADSettings.credentialsTenantId)
                                .httpClient(azureHttpClient)
                                .build();
                }
                final TokenCredentialAuthProvider tokenCredentialAuthProvider =
                        new TokenCredentialAuthProvider(scopes, credential);
                // HTTP client for the Graph client, with the proxy settings applied
                OkHttpClient okHttpClient;
                try {
                    okHttpClient = getOkHttpClient(getProxySettingsDecrypted(), tokenCredentialAuthProvider, azureADSettings.trustAllCerts);
                } catch (NoSuchAlgorithmException | KeyManagementException e) {
                    throw new ServerAuthenticationFailure("Couldn't setup proxy for Azure Graph HTTP client", e);
                }
                // The cache is assigned only after the credential and both HTTP clients were
                // built. If any step throws, the cache stays null and the next call retries the
                // whole build.
                graphClientSingleton = GraphServiceClient
                        .builder()
                        .authenticationProvider(tokenCredentialAuthProvider)
                        .httpClient(okHttpClient)
                        .buildClient();
            }
            return graphClientSingleton;
        }
    }

    @Override
    public String getDefaultProfile() {
        return azureADSettings.defaultUserProfile;
    }

    /**
     * Without a proxy, the OkHttp client keeps its defaults and trustAllCerts has no effect,
     * because it is passed only to the proxy helper.
     */
    private HttpClient getAzureHttpClient(ProxySettings proxySettings, boolean trustAllCerts) throws NoSuchAlgorithmException, KeyManagementException {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        if(proxySettings.hasProxy()) {
            ProxyUtils.applyToOkHttpClient(proxySettings, trustAllCerts, clientBuilder);
        }
        return new OkHttpAsyncHttpClientBuilder(clientBuilder.build()).build();
    }

    private static OkHttpClient getOkHttpClient(ProxySettings proxySettings, TokenCredentialAuthProvider tokenCredentialAuthProvider, boolean trustAllCerts) throws NoSuchAlgorithmException, KeyManagementException {
        // Starts from the Graph SDK's default client built with the auth provider, so requests
        // carry tokens; only proxy settings are layered on top.
        OkHttpClient.Builder clientBuilder = HttpClients.createDefault(tokenCredentialAuthProvider).newBuilder();
        if(proxySettings.hasProxy()) {
           ProxyUtils.applyToOkHttpClient(proxySettings, trustAllCerts, clientBuilder);
        }
        return clientBuilder.build();
    }

    protected abstract ProxySettings getProxySetting() ;

    private ProxySettings getProxySettingsDecrypted() {
        // Decryption is applied to the result of deepCopy rather than to the object returned by
        // getProxySetting.
        ProxySettings ps = getProxySetting().deepCopy();
        if(passwordEncryptionService != null){
            ps.decryptFields(passwordEncryptionService);
        }
        return ps;
    }

    @Override
    public Set<UserAttributes> fetchUsers(UserQueryFilter filter) throws ServerAuthenticationFailure {
        // A login or email turns the fetch into one exact lookup through getUserAttributes, and
        // any group name is then ignored. Not found becomes an empty set, but an ambiguous match
        // still throws.
        if((filter.getLogin() != null || filter.getEmail() != null)) {
            try {
                // Login may be null here, for example when only an email was given.
                // getUserAttributes then substitutes an empty string for $login.
                UserIdentity userIdentity = new UserIdentity(UserSourceType.AZURE_AD, filter.getLogin());
                userIdentity.email = filter.getEmail();
                return Collections.singleton(getUserAttributes(userIdentity));
            } catch (UserNotFoundException e) {
                return Collections.emptySet();
            }
        } else {
            GraphServiceClient<Request> graphClient = getGraphClient();
            UserCollectionPage initialPage;
            FutureProgress.pushState("Fetching users");
            if (filter.getGroupName() != null) {
                // The group is matched by exact display name, with quotes escaped as in
                // getUserAttributes. If several groups share that name, findAny takes one and only
                // its members are fetched.
                Optional<Group> foundGroup = graphClient.groups()
                        .buildRequest()
                        .filter("displayName eq '" + filter.getGroupName().replace("'", "''") + "'")
                        .get()
                        .getCurrentPage()
                        .stream()
                        .findAny();
                if (foundGroup.isPresent()) {
                    // Lists members of nested groups too, typed as users, with their memberships
                    // expanded as in the single-user lookup.
                    initialPage = graphClient.groups(foundGroup.get().id).transitiveMembersAsUser().buildRequest().expand("transitiveMemberOf").get();
                } else {
                    return Collections.emptySet();
                }
            } else {
                initialPage = graphClient.users().buildRequest().expand("transitiveMemberOf").get();
            }
            Set<UserAttributes> response = new HashSet<>();
            int currentPageNumber = 1;
            // Each pass converts the current page and then requests the next one. The loop ends
            // when getNextPage returns null.
            do {
                FutureProgress.pushState("Converting Azure users for page " + currentPageNumber);
                logger.info("Converting Azure users to user attributes for page '" + currentPageNumber + "'");
                response.addAll(initialPage.getCurrentPage().stream().map(u -> toUserAttributes(graphClient, u)).collect(Collectors.toList()));
                try {
                    // Interruption is checked once per page, after conversion. A cancelled fetch
                    // therefore returns the users gathered so far instead of throwing.
                    FutureProgressState.checkInterrupt();
                } catch (InterruptedException e) {
                    logger.info("Fetch users interrupted, returning current results");
                    return response;
                }
                FutureProgress.popState();
                final UserCollectionRequestBuilder nextPage = initialPage.getNextPage();
                if (nextPage != null) {
                    currentPageNumber++;
                    logger.info("Fetching Azure users, page " + currentPageNumber);
                    FutureProgress.pushState("Fetching Azure users, page " + currentPageNumber);
                }
                initialPage =  nextPage == null ? null : nextPage.buildRequest().get();
            } while (initialPage != null);
            return response;
        }
    }

    @Override
    public Set<String> fetchGroups() throws ServerAuthenticationFailure {
        GraphServiceClient<Request> graphClient = getGraphClient();
        Set<String> allGroups = new HashSet<>();
        // Sorted by displayName, so the groupsLimit cut keeps the alphabetically first groups.
        GroupCollectionPage initialPage = graphClient.groups()
                .buildRequest()
                .filter(azureADSettings.groupQueryFilter)
                .orderBy("displayName")
                .get();
        do {
            // Names are collected into a set, so duplicate display names count once toward the
            // limit.
            Set<Group> currentPageUser = new HashSet<>(initialPage.getCurrentPage());
            allGroups.addAll(currentPageUser.stream().map(g -> g.displayName).collect(Collectors.toSet()));
            final GroupCollectionRequestBuilder nextPage = initialPage.getNextPage();
            initialPage =  nextPage == null ? null : nextPage.buildRequest().get();
        } while (initialPage != null && allGroups.size() < azureADSettings.groupsLimit);
        return allGroups;
    }

    /**
     * Clears the cache under the same lock used to build it, so the next lookup rebuilds the
     * client with the current credentials, proxy and certificate settings.
     */
    public void onRefreshSettings() {
        synchronized (mutex) {
            graphClientSingleton = null;
        }
    }

    private UserAttributes toUserAttributes(GraphServiceClient<Request> graphClient, User u) {
        logger.info("Convert Azure user '" + u.id + "' to user attribute");
        UserAttributes userAttributes = new UserAttributes();
        // With EMAIL, a user whose mail is a@x and whose principal name is b@x gets login a@x. The
        // email attribute is always taken from mail, whatever this choice.
        switch (azureADSettings.loginAttributeRef) {
            case EMAIL:
                userAttributes.login = u.mail;
                break;
            case DISPLAY_NAME:
                userAttributes.login = u.displayName;
                break;
            case USER_PRINCIPAL_NAME:
            default:
                userAttributes.login = u.userPrincipalName;
        }
        userAttributes.email = u.mail;
        userAttributes.displayName = u.displayName;
        // Below 10 groups, the expanded membership of the user is used as is.
        // Otherwise, the full list of groups is fetched page by page with additional calls.
        if (u.transitiveMemberOf.getCurrentPage().size() < 10) {
            logger.info("User '" + userAttributes.login + "' has less than 10 groups, no need to call Azure to fetch other groups");
            userAttributes.sourceGroupNames = u.transitiveMemberOf
                    .getCurrentPage()
                    .stream()
                    .filter(d -> d.oDataType.equals("#microsoft.graph.group"))
                    .map(d -> d.additionalDataManager().get("displayName")
                            .getAsString())
                    .collect(Collectors.toSet());
        } else {
            logger.info("User '" + userAttributes.login + "' has more than 10 groups, calling Azure to fetch other groups");
            FutureProgress.pushState("Fetching groups for user  '" + userAttributes.login + "'");
            Set<String> allGroupList = new HashSet<>();
            // A fresh request starts again from the first page, so the expanded entries are not
            // reused; the set union removes any overlap.
            DirectoryObjectCollectionWithReferencesPage transitiveMemberOf = graphClient.users(u.id).transitiveMemberOf().buildRequest().get();
            int currentGroupPage = 1;
            do {
                Set<String> currentPageGroup = transitiveMemberOf.getCurrentPage()
                        .stream()
                        .filter(d -> d.oDataType.equals("#microsoft.graph.group"))
                        .map(d -> d.additionalDataManager().get("displayName")
                                .getAsString())
                        .collect(Collectors.toSet());
                allGroupList.addAll(currentPageGroup);
                final DirectoryObjectCollectionWithReferencesRequestBuilder nextPage = transitiveMemberOf.getNextPage();
                // Each pop matches the push made before this page, either the initial one or the
                // one for the previous next page, so the progress stack is balanced when the loop
                // ends.
                FutureProgress.popState();
                if(nextPage != null) {
                    currentGroupPage++;
                    logger.info("Fetching next group page " + currentGroupPage + " for user '" + userAttributes.login + "'");
                    FutureProgress.pushState("Fetching next group page " + currentGroupPage + " for user '" + userAttributes.login + "'");
                }
                transitiveMemberOf = nextPage == null ? null : nextPage.buildRequest().get();
            } while(transitiveMemberOf != null);
            userAttributes.sourceGroupNames = allGroupList;
        }
        return userAttributes;
    }
}
