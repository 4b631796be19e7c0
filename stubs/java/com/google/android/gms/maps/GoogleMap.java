// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap (a map renderer, not to be had
// here). Nothing is drawn: the markers added and the camera moves made are recorded, and
// getMarkers / getCameraUpdates (the stand-in's own) show them.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    private final List<MarkerOptions> markers = new ArrayList<>();
    private final List<CameraUpdate> cameraUpdates = new ArrayList<>();

    GoogleMap() {
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public void moveCamera(CameraUpdate update) {
        cameraUpdates.add(update);
    }

    /** The move is done at once, so the callback hears that it finished. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        cameraUpdates.add(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public List<MarkerOptions> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public List<CameraUpdate> getCameraUpdates() {
        return Collections.unmodifiableList(cameraUpdates);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }
}
