// Stand-in for com.google.android.libraries.barhopper.Barcode, a result of Google's native
// barcode engine (not served by the registry). Only what the tree calls.
package com.google.android.libraries.barhopper;

import android.graphics.Point;
import android.graphics.Rect;

public class Barcode {
    public int format;
    public int valueFormat;
    public String rawValue;
    public Point[] cornerPoints;

    /** The smallest rectangle around the corner points (empty without corners). */
    public Rect getBoundingBox() {
        Rect box = new Rect();
        if (cornerPoints == null || cornerPoints.length == 0) {
            return box;
        }
        box.set(cornerPoints[0].x, cornerPoints[0].y, cornerPoints[0].x, cornerPoints[0].y);
        for (Point p : cornerPoints) {
            box.union(p.x, p.y);
        }
        return box;
    }
}
