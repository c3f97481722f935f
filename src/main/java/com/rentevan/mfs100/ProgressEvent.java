/*
 * Declares one callback that reports progress as a received amount against a total.
 */
package com.rentevan.mfs100;

public interface ProgressEvent {

    void DownLoadProgress(double received, double total);

}
