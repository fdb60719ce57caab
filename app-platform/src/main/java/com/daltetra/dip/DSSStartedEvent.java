/*
 * Spring ApplicationEvent carrying no payload beyond its constructor's source object.
 */
package com.daltetra.dip;

import org.springframework.context.ApplicationEvent;

public class DSSStartedEvent extends ApplicationEvent {
    public DSSStartedEvent(Object source) {
        super(source);
    }
}
