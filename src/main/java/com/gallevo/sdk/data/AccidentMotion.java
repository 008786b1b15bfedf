/*
 * Marks motion samples as belonging to an accident by subclassing Motion without adding fields.
 * Its builder builds a plain Motion from the inherited builder fields and then copies it into an
 * AccidentMotion.
 */
package com.gallevo.sdk.data;

import androidx.annotation.Keep;

public class AccidentMotion extends Motion {
    public static final String LOG_TAG = "AccidentMotion";

    public AccidentMotion(Motion motion) {
        super(motion);
    }

    @Keep
    public static Class<?> getBuilderClass() {
        return AccidentMotionBuilder.class;
    }

    public static class AccidentMotionBuilder extends MotionBuilder {
        @Override
        public AccidentMotion build() {
            // Building a plain Motion first reuses Motion's full constructor, and the copy
            // constructor then turns it into the subclass.
            Motion motion = new Motion(accelerationX, accelerationY, accelerationZ, gyroscopeX,
                    gyroscopeY, gyroscopeZ, roll, pitch, yaw, quaternionX, quaternionY,
                    quaternionZ, quaternionW, proximity, timestamp);
            return new AccidentMotion(motion);
        }
    }
}
