// Stand-in for the cheque-capture SDK (com.miteksystems.renbedex, served by no registry): the
// receiver of camera frames (camera/renbedex/RenbeDexCaptureController implements it).
package com.miteksystems.renbedex;

public interface b_2 {
    /** A picture taken by hand. */
    void a(byte[] data, int width, int height, int stride, int rotation);

    /** A preview frame. */
    void b(byte[] data, int width, int height, int stride, int orientation, int rotation);
}
