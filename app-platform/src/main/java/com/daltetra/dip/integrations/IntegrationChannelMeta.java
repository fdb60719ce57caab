package com.daltetra.dip.integrations;

/**
 * Describes a channel connector type. Instances are registered in IntegrationChannelsRegistry
 * under getType().
 */
public interface IntegrationChannelMeta {
    String getType();
    Class<? extends IntegrationChannelParams> paramsClass();
    /** Returns the type of the integration (not the type of the channel connector) to which the channel is associated.
     * @see IntegrationChannelHead#family
     */
    String getAssociatedIntegrationType();
}
