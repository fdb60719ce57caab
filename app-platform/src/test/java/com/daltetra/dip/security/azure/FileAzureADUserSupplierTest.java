/*
 * Tests the Azure AD user supplier from settings file to Microsoft Graph query and result. It
 * writes login settings to the config directory, makes the supplier reload them, and gives it a
 * Graph client whose HTTP layer records each request URL and answers with a fixed users list. The
 * test then checks the filter the supplier built from a login that contains a quote and has no
 * email, and the attributes it read back. The login comes from the mail field, and group names
 * come only from group entries.
 */
package com.daltetra.dip.security.azure;

import static org.junit.jupiter.api.Assertions.*;

import com.daltetra.dip.security.auth.UserAttributes;
import com.daltetra.dip.security.auth.UserIdentity;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.TestBackend;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.requests.GraphServiceClient;
import com.daltetra.dss.shadelibazure.okhttp3.HttpUrl;
import com.daltetra.dss.shadelibazure.okhttp3.MediaType;
import com.daltetra.dss.shadelibazure.okhttp3.OkHttpClient;
import com.daltetra.dss.shadelibazure.okhttp3.Protocol;
import com.daltetra.dss.shadelibazure.okhttp3.Response;
import com.daltetra.dss.shadelibazure.okhttp3.ResponseBody;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/**
 * Graph's and Entra ID's hosts are fixed in the SDK and no setting points them here: the supplier
 * is tested up to the Graph request it builds, answered in-process at the HTTP layer.
 */
public class FileAzureADUserSupplierTest {
    @Test
    public void supplierReadsLoginSettingsAndQueriesGraphForTheUser() throws Exception {
        TestBackend.get();
        Path dipHome = TestBackend.dipHome;
        FileAzureADUserSupplier supplier = SpringUtils.getBean(FileAzureADUserSupplier.class);
        // The settings must be on disk before onRefreshSettings, which reads them back in.
        Files.writeString(dipHome.resolve("config/login-settings.json"), "{\"azureADSettings\": {\"enabled\": true,"
                + " \"credentialsClientId\": \"cid\", \"credentialsTenantId\": \"tid\", \"credentialsClientSecret\": \"s\","
                + " \"userQueryFilter\": \"userPrincipalName eq '$login' or mail eq '$email'\", \"loginAttributeRef\": \"EMAIL\"}}");
        supplier.onRefreshSettings();
        assertTrue(supplier.getUserSupplierSettings().isEnabled());

        List<HttpUrl> requests = new ArrayList<>();
        String users = "{\"value\": [{\"id\": \"u1\", \"userPrincipalName\": \"oneil@corp.test\", \"mail\": \"Pat.ONeil@corp.test\","
                + " \"displayName\": \"Pat O'Neil\", \"transitiveMemberOf\": [{\"@odata.type\": \"#microsoft.graph.group\", \"id\": \"g1\","
                + " \"displayName\": \"Analysts\"}, {\"@odata.type\": \"#microsoft.graph.directoryRole\", \"id\": \"r1\", \"displayName\": \"Reader\"}]}]}";
        // Records each request URL and answers every call with the canned users JSON, so no
        // network is used.
        OkHttpClient http = new OkHttpClient.Builder().addInterceptor(chain -> {
            requests.add(chain.request().url());
            return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(ResponseBody.create(users, MediaType.get("application/json"))).build();
        }).build();
        // Replaces the supplier's Graph client with one that uses this HTTP client and a fixed
        // token.
        supplier.graphClientSingleton = GraphServiceClient.builder()
                .authenticationProvider(url -> CompletableFuture.completedFuture("token")).httpClient(http).buildClient();

        // The login contains a single quote and the identity has no email, to exercise the
        // escaping and the empty-email case.
        UserIdentity identity = new UserIdentity(UserSourceType.AZURE_AD, "o'neil");
        UserAttributes user = supplier.getUserAttributes(identity);

        HttpUrl url = requests.get(0);
        // The query is stripped so that only the endpoint path is compared.
        assertEquals("https://graph.microsoft.com/v1.0/users", url.newBuilder().query(null).build().toString());
        // Quotes doubled; no email: a marker no mail equals
        assertEquals("userPrincipalName eq 'o''neil' or mail eq 'DO_NOT_MATCH_EMPTY_EMAIL'", url.queryParameter("$filter"));
        assertEquals("transitiveMemberOf", url.queryParameter("$expand"));
        // Per loginAttributeRef, the login is the mail field exactly as returned, case kept.
        assertEquals("Pat.ONeil@corp.test", user.login);
        assertEquals("Pat O'Neil", user.displayName);
        // Only the entry typed as a group is kept; the directory role "Reader" is dropped.
        assertEquals(Set.of("Analysts"), user.sourceGroupNames);
    }
}
