// Stand-in for com.miteksystems.renbedex.analyzer.RenbeDexAnalyzerResult of the cheque-capture
// SDK (served by no registry). Only the members the tree calls.
package com.miteksystems.renbedex.analyzer;

public class RenbeDexAnalyzerResult {
    private int errorCode;
    private int[][] fourCorners;

    public RenbeDexAnalyzerResult(int errorCode, int[][] fourCorners) {
        this.errorCode = errorCode;
        this.fourCorners = fourCorners;
    }

    /** Error code 0 means the frame holds a usable document. */
    public boolean analyzeSucceeded() {
        return errorCode == 0;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /** The document's corners as {x, y} pairs, or null. */
    public int[][] getFourCorners() {
        return fourCorners;
    }

    public void setFourCorners(int[][] fourCorners) {
        this.fourCorners = fourCorners;
    }
}
