package com.welmerex.gaea.client.core.event;

/**
 * Tells module 1 that the download of transaction transId_ is interrupted: its partial file is recorded
 * so that the next request resumes it.
 */
public class InterruptEvent extends EventObj {
    public short transId_;

    public InterruptEvent(short transId) {
        transId_ = transId;
    }
}
