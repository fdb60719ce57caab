package com.daltetra.dip.integrations;

import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.j2ts.annotations.UIModel;

/**
 * Type-specific channel settings. The concrete class is chosen through
 * IntegrationChannelMeta.paramsClass().
 */
@UIModel
public interface IntegrationChannelParams {
   /** Encrypts secrets used by integration channels (passwords & API keys) that should not be stored in clear. */
   default void encryptFields(PasswordEncryptionService cryptoService) {
   }
}
