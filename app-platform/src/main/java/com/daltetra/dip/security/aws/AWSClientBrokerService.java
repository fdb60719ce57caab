/*
 * Prepares AWS SDK clients and client builders that share one configuration. Every service builder
 * passes through applyCommonConfiguration, which attaches this instance's single scheduled
 * executor to the builder's override configuration. Callers then add credentials, region or an
 * HTTP client builder and call build(), except for Secrets Manager and STS, whose methods build
 * the client themselves. The HTTP builders apply proxy settings through ProxyUtils and take
 * timeouts in milliseconds. setRegionOrEndpoint turns a user string into either an endpoint
 * override or a region. applyTelemetry adds a user-agent prefix, and inside this class only the
 * EC2 builder calls it.
 */
package com.daltetra.dip.security.aws;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.awscore.client.builder.AwsClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.awscore.util.AwsHostNameUtils;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.client.builder.SdkClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.client.config.SdkAdvancedClientOption;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.retry.RetryMode;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.Protocol;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.ProtocolNegotiation;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.SdkHttpClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.apache.ApacheHttpClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.async.SdkAsyncHttpClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.nio.netty.NettyNioAsyncHttpClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.regions.Region;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.acm.AcmClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.acm.AcmClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrock.BedrockClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrock.BedrockClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeAsyncClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeAsyncClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.CloudWatchClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.CloudWatchClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.DynamoDbClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.Ec2Client;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.Ec2ClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.ElasticLoadBalancingV2Client;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.ElasticLoadBalancingV2ClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.kms.KmsClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.kms.KmsClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.route53.Route53Client;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.route53.Route53ClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.S3Client;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.S3ClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.SageMakerClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.SageMakerClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemakerruntime.SageMakerRuntimeClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemakerruntime.SageMakerRuntimeClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.secretsmanager.SecretsManagerClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sesv2.SesV2Client;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sesv2.SesV2ClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sqs.SqsClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sqs.SqsClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sts.StsClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sts.StsClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.utils.ThreadFactoryBuilder;

import java.net.URI;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
/**
 * Centralize creation of all SDK clients and apply a common configuration : proxy, user agent for telemetry, ...
 */
public class AWSClientBrokerService {

    /**
     * Key passed to DKUApp.getProperty, together with DEFAULT_AWS_SDK_THREAD_POOL_SIZE (8), to
     * size the shared executor when the service is constructed.
     */
    private static final String AWS_SDK_THREAD_POOL_SIZE = "dku.aws.sdk.threadpool.size";

    /**
     * One of these two prefixes is chosen by applyTelemetry according to DKUApp's cloud check; the
     * values are used as given.
     */
    private static final String AWS_USER_AGENT_TELEMETRY_SAS = "APN/1.1 (<apn-id-sas>)";
    private static final String AWS_USER_AGENT_TELEMETRY_INC = "APN/1.1 (<apn-id-inc>)";
    private static final int DEFAULT_AWS_SDK_THREAD_POOL_SIZE = 8;
    
    /*
     * Single ScheduledExecutorService shared by all clients created here
     */
    private final ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(
    		DKUApp.getProperty(AWS_SDK_THREAD_POOL_SIZE, DEFAULT_AWS_SDK_THREAD_POOL_SIZE),
    		new ThreadFactoryBuilder().threadNamePrefix("sdk-ScheduledExecutor-dkuClient").build());

    /**
     * Does nothing itself; the executor is created by the field initializer, so each instance of
     * this bean owns its own pool.
     */
    public AWSClientBrokerService() {
    }
    
    /**
     * Configure an HttpClientBuilder with the right proxy settings and custom timeouts
     */
    public SdkHttpClient.Builder<?> getHttpClientBuilder(@Nonnull ProxySettings proxySettings, int connectTimeout, int socketTimeout) {
        // Both timeouts are read as milliseconds, so connectTimeout 5000 gives a 5 second connect
        // limit. The builder is returned unbuilt, so it can be handed to the httpClientBuilder
        // parameters of the SageMaker, Bedrock and CloudWatch methods below.
        ApacheHttpClient.Builder httpClientBuilder =
                ApacheHttpClient.builder()
                        .connectionTimeout(Duration.ofMillis(connectTimeout))
                        .socketTimeout(Duration.ofMillis(socketTimeout));
        // Proxy settings are applied to the same builder object after the timeouts, and that
        // object is what gets returned.
        ProxyUtils.applyProxySettings(proxySettings, httpClientBuilder);
        return httpClientBuilder;
    }

    /**
     * Configure an AsyncHttpClientBuilder with the right proxy settings and custom timeouts
     */
    public SdkAsyncHttpClient.Builder<?> getAsyncHttpClientBuilder(@Nonnull ProxySettings proxySettings, int connectTimeout, int queryTimeoutMS) {
  // Force HTTP/1.1 without protocol negotiation
        NettyNioAsyncHttpClient.Builder builder = NettyNioAsyncHttpClient.builder()
        						.connectionTimeout(Duration.ofMillis(connectTimeout))
        						.readTimeout(Duration.ofMillis(queryTimeoutMS))
        						.writeTimeout(Duration.ofMillis(queryTimeoutMS))
        						.protocol(Protocol.HTTP1_1)
        						.protocolNegotiation(ProtocolNegotiation.ASSUME_PROTOCOL);
        // A single queryTimeoutMS bounds both reads and writes; for example 60000 gives each a 60
        // second limit. Proxy settings are then applied in place on the Netty builder.
        ProxyUtils.applyProxySettings(proxySettings, builder);
        // Returned unbuilt so it can be passed to createBedrockRuntimeAsyncClientBuilder.
        return builder;
    }
    
    // Create each client, apply common configuration and set needed parameters
    
    /*
     *   ########################
     *   ##  GLOBAL PARAMETERS ##
     *   ########################
     */

    public SecretsManagerClient createSecretsManagerClient() {
        // Built right away with no region, credentials or HTTP client set, so those come from the
        // SDK's default resolution when build() runs.
        return applyCommonConfiguration(SecretsManagerClient.builder()).build();
    }
    
    /**
     * The caller's override builder is changed in place by gaining the shared executor, then built
     * into the S3 builder's configuration; anything the caller put there, such as retry settings,
     * is kept.
     */
    public S3ClientBuilder S3ClientBuilder(ClientOverrideConfiguration.Builder clientOverrideConfiguration) {
    	return applyCommonConfiguration(S3Client.builder(), clientOverrideConfiguration);
    }

    /*
    *   #################################################
    *   ## Common SDK client builders  ##
    *   #################################################
   */
    public SesV2ClientBuilder createSesV2ClientBuilder() {
    	// Gets a fresh, empty override configuration plus the executor, and no telemetry prefix.
    	return applyCommonConfiguration(SesV2Client.builder());
    }

    public StsClientBuilder createStsClientBuilder() {
    	return applyCommonConfiguration(StsClient.builder());
    }

    public Ec2ClientBuilder createEc2ClientBuilder() {
    	// Unlike the other parameterless builders, EC2 gets the user-agent prefix. The prefix must
    	// be placed on the override builder before applyCommonConfiguration, because that method
    	// builds the configuration.
    	ClientOverrideConfiguration.Builder ocb = ClientOverrideConfiguration.builder();
    	applyTelemetry(ocb);
    	return applyCommonConfiguration(Ec2Client.builder(), ocb);
    }

    public Route53ClientBuilder createRoute53ClientBuilder() {
    	return applyCommonConfiguration(Route53Client.builder());
    }

    public KmsClientBuilder createKmsClientBuilder() {
    	return applyCommonConfiguration(KmsClient.builder());
    }

    public ElasticLoadBalancingV2ClientBuilder createElasticLoadBalancingV2ClientBuilder() {
    	return applyCommonConfiguration(ElasticLoadBalancingV2Client.builder());
    }
    
    public AcmClientBuilder createAcmClientBuilder() {
    	return applyCommonConfiguration(AcmClient.builder());
    }
    
   /*
    *   #################################################
    *   ## Bedrock definition, client and runtime client ##
    *   #################################################
    */ 
    
    private ClientOverrideConfiguration.Builder getClientOverrideConfigurationBuilder(ClientOverrideConfiguration config) {
    	// A null config yields an empty builder. Otherwise toBuilder gives a builder seeded from
    	// the caller's config, so adding the executor does not change the
    	// ClientOverrideConfiguration object that was passed in.
    	if (config == null) {
			return ClientOverrideConfiguration.builder();
		} else {
			return config.toBuilder();
		}
    }
    public SageMakerClientBuilder createSageMakerClientBuilder(SdkHttpClient.Builder<?> httpClientBuilder, @Nullable ClientOverrideConfiguration config, Region region) {
        // config may be null here. The HTTP client builder and region are set after the common
        // configuration, and credentials are left to the caller.
        return applyCommonConfiguration(SageMakerClient.builder(), getClientOverrideConfigurationBuilder(config))
        		.httpClientBuilder(httpClientBuilder)
        		.region(region);
    }

    public SageMakerRuntimeClientBuilder createSageMakerRuntimeClientBuilder(SdkHttpClient.Builder<?> httpClientBuilder, @Nullable ClientOverrideConfiguration config, Region region) {
        // Same sequence as the SageMaker builder: a nullable config, then the shared executor,
        // then the HTTP client builder and region.
        return applyCommonConfiguration(SageMakerRuntimeClient.builder(), getClientOverrideConfigurationBuilder(config))
        		.httpClientBuilder(httpClientBuilder)
        		.region(region);
    }

    public BedrockClientBuilder createBedrockClientBuilder(SdkHttpClient.Builder<?> httpClientBuilder, ClientOverrideConfiguration config, Region region) {
        // config is dereferenced directly, so callers must pass a non-null configuration, unlike
        // the SageMaker variants.
        return applyCommonConfiguration(BedrockClient.builder(), config.toBuilder())
        		.httpClientBuilder(httpClientBuilder)
        		.region(region);
    }
    
    public BedrockRuntimeClientBuilder createBedrockRuntimeClientBuilder(SdkHttpClient.Builder<?> httpClientBuilder, ClientOverrideConfiguration config, Region region) {
        // Same as the Bedrock builder: config must be non-null and is copied through toBuilder
        // before the executor is added.
        return applyCommonConfiguration(BedrockRuntimeClient.builder(), config.toBuilder())
        		.httpClientBuilder(httpClientBuilder)
        		.region(region);
    }

    public BedrockRuntimeAsyncClientBuilder createBedrockRuntimeAsyncClientBuilder(SdkAsyncHttpClient.Builder<?> asyncHttpClientBuilder, ClientOverrideConfiguration config, Region region) {
        // Takes an asynchronous HTTP client builder, such as the one from
        // getAsyncHttpClientBuilder. The shared executor is still applied through the override
        // configuration.
        return applyCommonConfiguration(BedrockRuntimeAsyncClient.builder(), config.toBuilder())
        		.httpClientBuilder(asyncHttpClientBuilder)
        		.region(region);
    }
    
   /*
    *   #################################################
    *   ## AWS SDK client creation, set common params  ##
    *   #################################################
   */ 
    
    public StsClient createStsClient(AwsCredentialsProvider credentialsProvider, String regionOrEndpoint) {
    	// Credentials are set on the configured builder before the region or endpoint is resolved.
    	// The client is only built once both are in place.
    	StsClientBuilder stsClientBuilder = applyCommonConfiguration(StsClient.builder()).credentialsProvider(credentialsProvider);
    	// A blank regionOrEndpoint leaves the region unset, so the SDK's default region resolution
    	// applies when build() runs.
    	setRegionOrEndpoint(regionOrEndpoint, stsClientBuilder);
    	return stsClientBuilder.build();
    }
    
	public CloudWatchClientBuilder createCloudWatchClientBuilder(SdkHttpClient.Builder<?> httpClientBuilder, Region region) {
		// Only CloudWatch sets a retry strategy here (RetryMode.STANDARD); every other builder
		// keeps the SDK default retry behaviour.
		return applyCommonConfiguration(CloudWatchClient.builder(), ClientOverrideConfiguration.builder().retryStrategy(RetryMode.STANDARD))
    				.region(region)
    				.httpClientBuilder(httpClientBuilder);
	}

	public DynamoDbClientBuilder createDynamoDbClientBuilder() {
		// Plain builder with the shared executor; the caller supplies region, credentials and HTTP
		// client.
		return applyCommonConfiguration(DynamoDbClient.builder());
	}
	
	public SqsClientBuilder createSqsClientBuilder() {
		// Same as DynamoDB: only the common configuration is applied.
		return applyCommonConfiguration(SqsClient.builder());
	}

   /*
    *   ##################################################################
    *   ## Specific client config : allows user to force a region or     ## 
    *   ##  overide endpoint                                             ##
    *   #################################################################
   */ 
    
    public static void setRegionOrEndpoint(String regionOrEndpoint, final AwsClientBuilder<?, ?> clientBuilder) {
		// StringUtils.isBlank also covers null, so null, empty or whitespace input leaves the
		// builder untouched.
		if (!StringUtils.isBlank(regionOrEndpoint)){
			logger.info("Using region/endpoint for AWS client: " + regionOrEndpoint);
		    if (regionOrEndpoint.contains("://")) {
		        URI endpointUri = URI.create(regionOrEndpoint);
		        // URI.getHost returns null when no host can be parsed, and the whole input string
		        // is then used for region parsing.
		        String endpointHost = endpointUri.getHost() != null ? endpointUri.getHost() : regionOrEndpoint;
		        // The signing region is inferred from the host; for "sts.eu-west-1.amazonaws.com"
		        // it is eu-west-1. When the host yields no region, orElse(null) leaves the region
		        // null.
		        clientBuilder.endpointOverride(endpointUri)
		                           .region(AwsHostNameUtils.parseSigningRegion(endpointHost, null).orElse(null));
		    } else {
		        // Region.of takes the string as given, so a value like "eu-west-3" becomes that
		        // region without a check against known regions.
		        clientBuilder.region(Region.of(regionOrEndpoint));
		    }
		}
	}
    

   /*
    *   #####################################################################
    *   ##  Utility private methods to apply common SDK parameters         ##
    *   ####################################################################
   */    
    private static final DKULogger logger = DKULogger.getLogger("dku.aws.AWSClientBrokerService");
	/**
	 * Starts from a brand-new override builder, so clients made through this overload get only the
	 * shared executor: no telemetry prefix and no retry changes.
	 */
	private <T extends SdkClientBuilder<T, ?>> T applyCommonConfiguration(T builder) {
    	return applyCommonConfiguration(builder, ClientOverrideConfiguration.builder());
    }

	/**
	 * Public so callers can tag their own override builders. The prefix only takes effect if added
	 * before the configuration is built, for example before the builder goes through
	 * applyCommonConfiguration.
	 */
	public void applyTelemetry(final ClientOverrideConfiguration.Builder clientOverrideConfigurationBuilder) {
		if (DKUApp.isDaltetraCloud()) {
			clientOverrideConfigurationBuilder.putAdvancedOption(SdkAdvancedClientOption.USER_AGENT_PREFIX,
					AWS_USER_AGENT_TELEMETRY_SAS);
		} else {
			clientOverrideConfigurationBuilder.putAdvancedOption(SdkAdvancedClientOption.USER_AGENT_PREFIX,
					AWS_USER_AGENT_TELEMETRY_INC);
		}		
	}
	

	private <T extends SdkClientBuilder<T, ?>> T applyCommonConfiguration(T builder,
			ClientOverrideConfiguration.Builder builderOverrideConfiguration) {
		// Sets the shared executor on the given override builder, then builds it and installs it
		// on the client builder. A later overrideConfiguration call by the caller would replace
		// this whole configuration, executor included. The generic T returns the concrete builder
		// type, so service-specific calls such as region can be chained.
		return builder.overrideConfiguration(builderOverrideConfiguration
				.scheduledExecutorService(scheduledExecutorService).build());
	}
}
