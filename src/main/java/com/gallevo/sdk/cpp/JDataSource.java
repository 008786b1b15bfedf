/*
 * Adapts the Java DataStore to the native detector library's data source interface. Each override
 * queries the store for one point type in a time window and copies the results, in the order the
 * store returns them, into a SWIG list. The store comes in through the constructor and is shared
 * by both queries.
 */
package com.gallevo.sdk.cpp;

import com.gallevo.sdk.cdetectorlib.CDataSourceIf;
import com.gallevo.sdk.cdetectorlib.CGpsList;
import com.gallevo.sdk.cdetectorlib.CMotionList;
import com.gallevo.sdk.cdetectorlib.cdetectorlibJNI;
import com.gallevo.sdk.core.DataStore;
import com.gallevo.sdk.core.NativeGps;
import com.gallevo.sdk.core.NativeMotion;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;

import java.util.ArrayList;

public class JDataSource extends CDataSourceIf {
  public static final String LOG_TAG = "JDataSource";

  public DataStore dataStore;

  public JDataSource(DataStore dataStore) {
    this.dataStore = dataStore;
  }

  @Override
  public CGpsList getGps(long startTimestamp, long endTimestamp, boolean ascending, int limit) {
    // The caller's flag picks between the two store sort orders. startTimestamp, endTimestamp and
    // the limit are passed straight through, so the store applies those bounds.
    ArrayList<GPS> gps = dataStore.getDataPoints(GPS.class, startTimestamp, endTimestamp, limit, (ascending ? DataStore.SortOrder.ASC : DataStore.SortOrder.DESC));
    // The list is sized from the query result, and the true flag lets this Java proxy own the
    // native list, as SWIG proxies do. An empty result gives an empty list.
    CGpsList cGpsList = new CGpsList(cdetectorlibJNI.new_CGpsList__SWIG_1(gps.size()), true);
    for (GPS aGps : gps) {
      // Each point is wrapped in a NativeGps before it is added, so the list order follows the
      // sort order chosen above.
      cGpsList.add(new NativeGps(aGps));
    }
    return cGpsList;
  }

  @Override
  public CMotionList getMotion(long startTimestamp, long endTimestamp, boolean ascending, int limit) {
    // Same flow as getGps, but for Motion points wrapped in NativeMotion.
    ArrayList<Motion> motion = dataStore.getDataPoints(Motion.class, startTimestamp, endTimestamp, limit, (ascending ? DataStore.SortOrder.ASC : DataStore.SortOrder.DESC));
    CMotionList cMotionList = new CMotionList(cdetectorlibJNI.new_CMotionList__SWIG_1(motion.size()), true);
    for (Motion aMotion : motion) {
      cMotionList.add(new NativeMotion(aMotion));
    }
    return cMotionList;
  }
}
