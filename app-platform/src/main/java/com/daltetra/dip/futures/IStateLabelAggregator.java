package com.daltetra.dip.futures;

import java.io.Closeable;

public interface IStateLabelAggregator {
    /* Returns an object to be closed when we are done waiting on a chunk */
    Closeable startWaitingOn(final String chunk);

    String makeStateLabel();
}
