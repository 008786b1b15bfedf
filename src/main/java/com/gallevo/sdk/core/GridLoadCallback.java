package com.gallevo.sdk.core;

import com.gallevo.sdk.cpp.JDataSource;
import com.gallevo.sdk.data.GPS;

/**
 * Callback for on demand fetch of gis grid.
 */
public class GridLoadCallback implements BaseGrid.LoadCallback {
    public final TripDetectionState state;

    /**
     * Grid request for which this callback was applied.
     */
    public final GisGridRequest request;

    public final GPS gps;

    /**
     * Create callback to be made after grid is fetched from the cloud.
     *
     * @param state to be updated on fetch completion
     * @param gps   which triggered a grid fetch
     * @param request grid request that was sent for the gps
     */
    public GridLoadCallback(TripDetectionState state, GisGridRequest request, GPS gps) {
        this.state = state;
        this.request = request;
        this.gps = gps;
    }

    /**
     * On success with transit active and a grid present, the detector is created once and then fed
     * the new GIS data and the buffered GPS points. On failure, the request is removed from
     * pendingItems so it can be requested again.
     */
    @Override
    public void onLoaded(boolean success) {
        if (success) {
            // A missing grid blob is handled like inactive transit.
            if (state.active && request.gridBlob != null) {
                if (state.listener == null) {
                    // The data source and detector are made together only on the first usable
                    // grid; later grids reuse them.
                    state.dataSource = new JDataSource(state.session);
                    state.listener = TripProcessor.create(state.session, state.scheduler, state.context);
                    state.listener.addDataSource(state.dataSource);
                    // The trip starts at the state's start time, not at this fix.
                    state.listener.startTrip(state.startTime, DetectionSource.Auto, null, false, false, false);
                     SdkLogger.debug("TransitDetector", "onGridFetch",
                            "Transit detector started");
                }
                // Old GIS data is reset before the new grid is added, so only the latest grid is
                // used.
                state.listener.resetGisData();
                state.listener.processBytes(request.gridBlob);
                SdkLogger.debug("TransitDetector", "onGridFetch",
                        "Gis data added to transit detector: " + request);
                // The buffered points are replayed after the new grid is loaded, so they are
                // matched against it.
                for (GPS point : state.gpsBuffer.getPoints()) {
                    state.listener.processGps(point);
                }
            } else {
                SdkLogger.debug("TransitDetector", "onGridFetch",
                        "Either transit is disabled or Gis data not added to transit detector for: " + request);
                // A successful fetch with no usable grid, or with transit inactive, times out the
                // drive for this GPS point.
                state.onDriveTimeout(gps);
            }
            // The buffer is cleared only on success; after a failure, the points stay for the next
            // fetch.
            state.gpsBuffer.clear();
        } else {
            // A successful fetch leaves the request in pendingItems.
            state.pendingItems.remove(request);
        }
    }
}
