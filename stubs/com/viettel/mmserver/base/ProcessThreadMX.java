/*
 * Stand-in for the maker's thread-plus-MBean base class, which is outside code that can't be had
 * here. It is the gateway's own utils.ProcessThread under the name its callers import.
 */
package com.viettel.mmserver.base;

import utils.ProcessThread;

public abstract class ProcessThreadMX extends ProcessThread {

    public ProcessThreadMX(String threadName) {
        super(threadName);
    }
}
