/*
 * Maps zxing ResultPoints from a source frame of size sourceSize into a view of size viewSize,
 * scaling each axis and flipping or mirroring by orientation.
 */
package unnamed;

import android.graphics.Point;
import android.graphics.PointF;

import com.google.zxing.ResultPoint;

public class PointTransformer
{
    public PointTransformer() {
    }

    // Maps a point from source coordinates into view coordinates; portrait swaps the axes
    public PointF mapPoint(ResultPoint coordinates, boolean mirrored, ScreenOrientation orientation, Point viewSize, Point sourceSize) {
        float sourceWidth = (float)sourceSize.x;
        float sourceHeight = (float)sourceSize.y;
        PointF result;
        if(orientation == ScreenOrientation.PORTRAIT) {
            // Portrait swaps the axes, so view x is scaled against source height. Example: source
            // 640x480, view 480x640 gives both scales 1, and point (100,50) maps to ((480-50)*1,
            // 100*1) = (430,100); mirrored, y becomes 640-100 = 540.
            float scaleX = (float)viewSize.x / sourceHeight;
            float scaleY = (float)viewSize.y / sourceWidth;
            result = new PointF((sourceHeight - coordinates.getY()) * scaleX, coordinates.getX() * scaleY);
            if(mirrored) {
                result.y = (float)viewSize.y - result.y;
            }
        } else {
            if(orientation != ScreenOrientation.LANDSCAPE) {
                // ScreenOrientation has only two constants, so this branch is taken only for a
                // null orientation.
                return null;
            }

            float scaleX = (float)viewSize.x / sourceWidth;
            float scaleY = (float)viewSize.y / sourceHeight;
            // Both axes are flipped. Example: source 640x480, view 1280x960 gives both scales 2,
            // so (100,50) maps to (1280-200, 960-100) = (1080,860); mirrored, x becomes 1280-1080
            // = 200.
            result = new PointF((float)viewSize.x - coordinates.getX() * scaleX, (float)viewSize.y - coordinates.getY() * scaleY);
            if(mirrored) {
                result.x = (float)viewSize.x - result.x;
            }
        }

        return result;
    }

    public PointF[] mapPoints(ResultPoint[] coordinates, boolean mirrored, ScreenOrientation orientation, Point viewSize, Point sourceSize) {
        // The output has the same length and order as the input, and an entry is null wherever
        // mapPoint returns null.
        PointF[] results = new PointF[coordinates.length];
        int index = 0;

        for(int outIndex = 0; index < coordinates.length; ++index) {
            results[outIndex] = this.mapPoint(coordinates[index], mirrored, orientation, viewSize, sourceSize);
            ++outIndex;
        }

        return results;
    }
}
