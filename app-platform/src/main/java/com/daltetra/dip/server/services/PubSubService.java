package com.daltetra.dip.server.services;

import org.springframework.stereotype.Service;

/**
 * The event bus of the backend: the dispatcher, debounce and publish-after-commit of
 * DkuPubSubService, as the one IPubSubService bean.
 */
@Service
public class PubSubService extends DkuPubSubService {
}
