// Stand-in for com.miteksystems.renbedex.mibidata.MibiDataException of the cheque-capture SDK
// (served by no registry): the capture data is incomplete.
package com.miteksystems.renbedex.mibidata;

public class MibiDataException extends Exception {
    public MibiDataException(String message) {
        super(message);
    }
}
