/*
 * Stand-in for the scanner vendor's native SDK: the listener it reports each finger of an RDCapture to.
 */
package com.rentevan.mfs100;

public interface MFS100Event {
    void RDCaptureFeedback(int errorCode, int quality, int minutiae);
}
