/*
 * Publishes nothing: every event passed to publish is dropped.
 */
package com.daltetra.dip.reports;

import java.io.IOException;

public class NoopReflectedEventsService implements IReflectedEventsService {
    @Override
    public void publish(ReflectedEvent event) throws IOException {
    }
}
