/*
 * Performs the background half of a grid load: it downloads the grid's data, records the outcome
 * in the data store, and posts the result back through a handler.
 */
package com.gallevo.sdk.core;

import android.content.Context;

import java.util.concurrent.TimeUnit;

public class GridFetchCallback implements ResultCallback {

  public final BaseGrid baseGrid;
  public final Context context;
  public final String gisKey;
  public final BaseGridDataStore dataStore;
  public final Context appContext;
  public final BaseGrid.LoadCallback callback;

  public GridFetchCallback(BaseGrid baseGrid, Context context, String gisKey, BaseGridDataStore dataStore, Context appContext, BaseGrid.LoadCallback callback) {
    this.baseGrid = baseGrid;
    this.context = context;
    this.gisKey = gisKey;
    this.dataStore = dataStore;
    this.appContext = appContext;
    this.callback = callback;
  }

  @Override
  public void onResult(Object resultCallback) {
    // The argument is ignored; all inputs come from the fields captured by loadGrid.
    boolean fetchResult;
    fetchResult = baseGrid.fetchGisData(this.context, this.gisKey);
    if (fetchResult) {
      SdkLogger.debug("BaseGrid", "run", MessageUtil.newStringBuilder("Data fetched for grid ").append(this.baseGrid).toString());
      if (!this.dataStore.insert(this.baseGrid)) {
        SdkLogger.debug("BaseGrid", "run", "Error saving grid data. Ignoring");
        // If the store write fails, the blob is cleared but fetchResult stays true, so the
        // callback still reports success while gridBlob is null.
        this.baseGrid.gridBlob = null;
      }
    } else {
      BaseGrid dbGrid = this.dataStore.getPoint(this.baseGrid);
      if (dbGrid == null) {
        // No stored grid yet: save the default blob, back-dated by 59 days
        long lastUpdated = Clock.now() - TimeUnit.DAYS.toMillis(59L);
        // createPoint builds a separate grid for the same cell, so baseGrid itself keeps whatever
        // fetchGisData left in it.
        BaseGrid defaultGrid = this.dataStore.createPoint(this.baseGrid.gridLat, this.baseGrid.gridLong);
        defaultGrid.lastUpdated = lastUpdated;
        defaultGrid.gridBlob = this.baseGrid.getDefaultBlob();
        if (!this.dataStore.insert(defaultGrid)) {
          SdkLogger.debug("BaseGridDataStore", "maybeSaveGridWithDefaultBlob",
              MessageUtil.newStringBuilder("Error saving dummy blob for grid: ").append(this.baseGrid.toString()).toString());
        }
      } else {
        // After a failed fetch, an existing row gets a current lastUpdated, so later loadGrid
        // calls treat it as fresh and do not retry the download right away.
        dbGrid.lastUpdated = Clock.now();
        this.dataStore.insert(dbGrid);
      }
      SdkLogger.debug("BaseGrid", "run", MessageUtil.newStringBuilder("Data fetch unsuccessful for grid ").append(this.baseGrid).toString());
    }
    // Posted on both branches, carrying fetchResult to CallbackRunner.
    ZdHandlers.post(this.appContext, new CallbackRunner(this, fetchResult));
  }
}
