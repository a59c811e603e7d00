// Stand-in for com.miteksystems.renbedex.analyzer.RenbeDexAnalyzer, the cheque-capture SDK's
// document detector (a native engine served by no registry). Without that engine no document is
// found in a preview frame (error code 1); a picture taken by hand is taken whole.
package com.miteksystems.renbedex.analyzer;

public class RenbeDexAnalyzer {
    private int displayQuarterTurns;
    private int cameraQuarterTurns;
    private boolean initialized = true;

    public void setOrientation(int displayQuarterTurns, int cameraQuarterTurns) {
        this.displayQuarterTurns = displayQuarterTurns;
        this.cameraQuarterTurns = cameraQuarterTurns;
    }

    public RenbeDexAnalyzerResult analyze(byte[] data, int width, int height, int stride) {
        return new RenbeDexAnalyzerResult(1, null);
    }

    /** A manual picture: the whole image counts as the document. */
    public RenbeDexAnalyzerResult onManualPictureTaken(byte[] data) {
        return new RenbeDexAnalyzerResult(0, null);
    }

    public void deinit() {
        initialized = false;
    }

    public boolean isInitialized() {
        return initialized;
    }
}
