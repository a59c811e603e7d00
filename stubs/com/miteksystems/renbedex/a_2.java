// Stand-in for the cheque-capture SDK (com.miteksystems.renbedex, served by no registry): the
// capture listener the SDK's camera fragment implements. Only the members the tree calls.
package com.miteksystems.renbedex;

public interface a_2 {
    /** Gives the listener the frame receiver to feed camera frames to. */
    void b(b_2 frameReceiver);
}
