package com.daltetra.dip.integrations;

import javax.annotation.Nullable;

/**
 * Summary view of a channel. It carries no configuration secrets.
 */
public class IntegrationChannelHead {
    /** The identifier of the integration channel. */
    public String id;
    /** The type of the integration channel, also called the connector id.*/
    public String type;
    /** The type of the integration to which the channel is associated. */
    public String family;

    /** The channel sender address, when applicable. */
    @Nullable
    public String sender;

    /** Whether to use current user's email as the sender. */
    @Nullable
    public Boolean useCurrentUserAsSender;
}
