/*
 * Callback through which a long load reports each completed step.
 */
package com.zalmetra.tanks.modes;

public interface ProgressListener {
    void progress(int step);
}
