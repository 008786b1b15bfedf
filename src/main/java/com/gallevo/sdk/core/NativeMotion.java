/*
 * Builds a native detector-library motion object from a Motion, passing acceleration, gyroscope,
 * roll, pitch, yaw, proximity and timestamp to the JNI constructor; the quaternion fields are not
 * passed, and the true flag makes the wrapper own the native object.
 */
package com.gallevo.sdk.core;

import com.gallevo.sdk.cdetectorlib.CMotion;
import com.gallevo.sdk.cdetectorlib.cdetectorlibJNI;
import com.gallevo.sdk.data.Motion;

public class NativeMotion extends CMotion {
    public NativeMotion(Motion motion) {
       super(cdetectorlibJNI.new_s8d9621f__SWIG_1(motion.accelerationX,
                motion.accelerationY,
                motion.accelerationZ,
                motion.gyroscopeX,
                motion.gyroscopeY,
                motion.gyroscopeZ,
                motion.roll,
                motion.pitch,
                motion.yaw,
                motion.proximity,
                motion.timestamp), true);
    }
}
