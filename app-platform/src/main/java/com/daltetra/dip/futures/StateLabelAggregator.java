package com.daltetra.dip.futures;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Class that allows to aggregate the state of multiple things.
 * It allows users to specify a label of all things it is waiting on and get a consolidated label.
 */
public class StateLabelAggregator implements IStateLabelAggregator {
    private List<String> stateChunks = Lists.newArrayList();

    /* Returns an object to be closed when we are done waiting on a chunk */
    @Override
    public synchronized Closeable startWaitingOn(final String chunk) {
        // Duplicates are kept, so the same chunk waited on twice appears twice in the label.
        stateChunks.add(chunk);
        return new Closeable() {
            @Override
            public void close() throws IOException {
                StateLabelAggregator.this.stopWaitingOn(chunk);
            }
        };
    }

    @Override
    public synchronized String makeStateLabel() {
        // Sorting gives a stable label whatever order chunks were added in, for example "a, b".
        Collections.sort(stateChunks);
        return Joiner.on(", ").join(stateChunks);
    }

    private synchronized void stopWaitingOn(String chunk) {
        // Removes one occurrence only, matching the single add made by startWaitingOn.
        stateChunks.remove(chunk);
    }
}
