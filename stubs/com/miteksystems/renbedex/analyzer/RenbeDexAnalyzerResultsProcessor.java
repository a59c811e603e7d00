// Stand-in for com.miteksystems.renbedex.analyzer.RenbeDexAnalyzerResultsProcessor of the
// cheque-capture SDK (served by no registry): turns the found corners with the saved image.
package com.miteksystems.renbedex.analyzer;

public final class RenbeDexAnalyzerResultsProcessor {
    private RenbeDexAnalyzerResultsProcessor() {
    }

    /** Rotates the result's corners by jpegRotation degrees within a width x height frame. */
    public static void updateCorners(RenbeDexAnalyzerResult result, int jpegRotation, int width, int height,
                                     boolean upsideDown) {
        int[][] corners = result.getFourCorners();
        if (corners == null) {
            return;
        }
        int rotation = ((jpegRotation % 360) + 360) % 360;
        for (int[] c : corners) {
            int x = c[0];
            int y = c[1];
            switch (rotation) {
                case 90: c[0] = height - y; c[1] = x; break;
                case 180: c[0] = width - x; c[1] = height - y; break;
                case 270: c[0] = y; c[1] = width - x; break;
                default: break;
            }
        }
    }
}
