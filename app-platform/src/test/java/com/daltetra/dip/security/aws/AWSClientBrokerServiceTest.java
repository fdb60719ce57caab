/*
 * Checks that the AWS client broker builds STS clients from either a region name or an endpoint
 * URL. A region name sets the client's region and leaves the endpoint override empty. An endpoint
 * becomes the override, and the signing region comes from its host name.
 */
package com.daltetra.dip.security.aws;

import static org.junit.jupiter.api.Assertions.*;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.TestBackend;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.AnonymousCredentialsProvider;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.regions.Region;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sts.StsClient;

import java.net.URI;

import org.junit.jupiter.api.Test;

public class AWSClientBrokerServiceTest {
    @Test
    public void buildsClientsForARegionAndForAnEndpoint() throws Exception {
        TestBackend.get();
        AWSClientBrokerService broker = SpringUtils.getBean(AWSClientBrokerService.class);

        // A plain region name such as "eu-west-3" sets the region and leaves the endpoint override
        // empty.
        try (StsClient client = broker.createStsClient(AnonymousCredentialsProvider.create(), "eu-west-3")) {
            assertEquals(Region.EU_WEST_3, client.serviceClientConfiguration().region());
            assertTrue(client.serviceClientConfiguration().endpointOverride().isEmpty());
        }
        // An endpoint: the override is set and the signing region is read from its host name
        String endpoint = "https://sts.ap-southeast-2.amazonaws.com";
        try (StsClient client = broker.createStsClient(AnonymousCredentialsProvider.create(), endpoint)) {
            assertEquals(URI.create(endpoint), client.serviceClientConfiguration().endpointOverride().get());
            // Here the host "sts.ap-southeast-2.amazonaws.com" gives the region AP_SOUTHEAST_2.
            assertEquals(Region.AP_SOUTHEAST_2, client.serviceClientConfiguration().region());
        }
    }
}
