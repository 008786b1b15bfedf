/*
 * Turns Android sensor events into periodic Motion snapshots for a listener. Sensor callbacks
 * arrive in onSensorChanged, which keeps the latest gravity and magnetic vectors, derives a
 * rotation matrix and pitch, roll and yaw in updateOrientation, rotates gravity-free acceleration
 * into world axes through rotateToWorld, and writes every result into one shared
 * Motion.MotionBuilder. startMotionUpdates registers the sensors and schedules a task on a
 * single-thread executor that builds a snapshot once per sampling period and hands it to the
 * listener. stopMotionUpdates unregisters the sensors and cancels that task, so it needs the
 * future that startMotionUpdates sets. onSensorChanged and getMotion both hold the instance lock
 * while they touch the builder.
 */
package com.gallevo.sdk.core;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import com.gallevo.sdk.data.Motion;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Class which feeds motion data from sensor data.
 */
public class MotionManager extends BaseMotionManager {

    public MotionListener listener = null;
    /**
     * Sampling rate in events per second; startMotionUpdates turns it into both the sensor period
     * and the snapshot period.
     */
    public int accelerometerFrequency = 0;
    /**
     * Latest gravity vector, from the gravity sensor or the accelerometer estimate; null until one
     * arrives and again after stop.
     */
    public float[] gravity =  null;
    /**
     * Latest magnetic field vector, or a fixed vector when the device has no magnetometer.
     */
    public float[] geomagnetic = null;
    /**
     * Row-major 3x3 matrix from SensorManager.getRotationMatrix mapping device axes to world axes;
     * null until gravity and magnetic data have produced one.
     */
    public float[] rotationMatrix = null;
    /**
     * Each sensor type overwrites only its own fields, so a built Motion combines the most recent
     * value of every reading.
     */
    public Motion.MotionBuilder motionBuilder = new Motion.MotionBuilder();
    public ScheduledFuture<?> scheduledFuture;
    public SmoothingFilter accelerationFilter;
    /**
     * A single worker thread, so two snapshot runs never overlap.
     */
    public LoggingScheduledExecutor executorService;

    /**
     * Runs on the executor thread, building a snapshot of the latest sensor values and posting it
     * to the listener through ZdHandlers. The listener is called through the MotionListener
     * interface.
     */
    private class MotionSamplingTask implements Runnable {
        @Override public void run() {
                // The timestamp set next marks when the snapshot was built, not when any reading
                // inside it arrived.
                final Motion built = getMotion();
                built.timestamp = Clock.now();
                ZdHandlers.post(context, new Runnable() {
                    @Override public void run() {
                        listener.onMotion(built);
                    }
                });
        }
    }

    /**
     * Only stores settings and creates the executor and filter; no sensor is registered until
     * startMotionUpdates.
     */
    public MotionManager(Context context, MotionListener listener, int accelerometerFrequency) {
        super(context);
        this.listener = listener;
        this.accelerometerFrequency = accelerometerFrequency;
        this.executorService = new LoggingScheduledExecutor(1, new NamedThreadFactory("ZDExecService2"));
        this.accelerationFilter = new SmoothingFilter();
    }

    /**
     * Each event updates only the state for its own sensor type, and accelerometer events do
     * anything only while a filter exists.
     */
    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        // Events with no values or any NaN are dropped before they can reach gravity, the rotation
        // matrix or the builder.
        if (event == null ||
                event.values == null ||
                containsNaN(event.values)) {
            return;
        }
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                // Estimate gravity by filtering the raw accelerometer readings.
                if (accelerationFilter != null) {
                    final long ts = Clock.now();
                    long lastUpdate = accelerationFilter.lastTimestamp;
                    // A lastTimestamp of -1 means no estimate yet; a gap of more than 5000 on
                    // Clock.now clears the buffers so readings from before a pause are not mixed
                    // into the new window.
                    if (lastUpdate != -1L && ts - lastUpdate > 5000L) {
                        accelerationFilter.reset();
                    }
                    float[] estimatedGravity = null;
                    // Only three-axis readings feed the filter; other lengths leave gravity and
                    // acceleration unchanged for this event.
                    if (event.values.length == 3) {
                        accelerationFilter.xSamples.add(event.values[0]);
                        accelerationFilter.ySamples.add(event.values[1]);
                        accelerationFilter.zSamples.add(event.values[2]);
                        // No estimate is made until 29 samples are buffered.
                        if (accelerationFilter.xSamples.getPoints().size() >= 29) {
                            float x = 0.0f;
                            float y = 0.0f;
                            float z = 0.0f;
                            // Symmetric filter: each coefficient weights a sample and its mirror.
                            for (int i = 0; i <= 14; i++) {
                                // Indices pair as 0 with 28, 1 with 27 and so on; at i = 14 the
                                // mirror is 14 itself, so the centre sample is weighted once.
                                int mirror = 29 - i - 1;
                                float coefficient = SmoothingFilter.KERNEL_WEIGHTS[i];
                                if (i == mirror) {
                                    x = accelerationFilter.xSamples.getPoints().get(i) * coefficient + x;
                                    y = accelerationFilter.ySamples.getPoints().get(i) * coefficient + y;
                                    z = accelerationFilter.zSamples.getPoints().get(i) * coefficient + z;
                                } else {
                                    x = (accelerationFilter.xSamples.getPoints().get(mirror)
                                            + accelerationFilter.xSamples.getPoints().get(i)) * coefficient + x;
                                    y = (accelerationFilter.ySamples.getPoints().get(mirror)
                                            + accelerationFilter.ySamples.getPoints().get(i)) * coefficient + y;
                                    z = (accelerationFilter.zSamples.getPoints().get(mirror)
                                            + accelerationFilter.zSamples.getPoints().get(i)) * coefficient + z;
                                }
                            }
                            // The filtered vector is scaled to length 9.80665, standard gravity,
                            // keeping only its direction: a filtered (0, 0, 4.9) becomes (0, 0,
                            // 9.80665).
                            float magnitude = (float) Math.sqrt(z * z + (y * y + x * x));
                            // Advanced only when an estimate is produced, so the gap check above
                            // measures time since the last complete estimate.
                            accelerationFilter.lastTimestamp = ts;
                            estimatedGravity = new float[] {
                                    x * 9.80665f / magnitude,
                                    y * 9.80665f / magnitude,
                                    z * 9.80665f / magnitude
                            };
                        }
                    }
                    if (estimatedGravity != null) {
                        // Gravity is stored before updateOrientation, and rotateToWorld runs after
                        // it, so the subtraction below is rotated with a matrix built from this
                        // same estimate.
                        gravity = estimatedGravity;
                        updateOrientation();
                        // Raw reading minus the gravity estimate gives acceleration without
                        // gravity, handled the same way as a linear acceleration sensor reading.
                        rotateToWorld(new float[] {
                                event.values[0] - estimatedGravity[0],
                                event.values[1] - estimatedGravity[1],
                                event.values[2] - estimatedGravity[2]
                        });
                    }
                }
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                // Cloned so the stored vector does not share the event's array.
                geomagnetic = event.values.clone();
                updateOrientation();
                break;
            case Sensor.TYPE_GRAVITY:
                gravity = event.values.clone();
                updateOrientation();
                break;
            case Sensor.TYPE_GYROSCOPE:
                // Gyroscope rates are stored as received, in device axes.
                motionBuilder.gyroscopeX = event.values[0];
                motionBuilder.gyroscopeY = event.values[1];
                motionBuilder.gyroscopeZ = event.values[2];
                break;
            case Sensor.TYPE_ROTATION_VECTOR:
                float[] quat = new float[4];
                // Rotation vector events give x, y, z of a unit quaternion and may add the scalar
                // part as a fourth value.
                if (event.values.length >= 4) {
                    quat[0] = event.values[3];
                } else {
                    // Without that value the scalar is rebuilt from unit length: for (0.6, 0, 0)
                    // it is sqrt(1 - 0.36) = 0.8.
                    quat[0] = 1 - event.values[0] * event.values[0] -
                            event.values[1] * event.values[1] -
                            event.values[2] * event.values[2];
                    // A non-positive remainder gives 0 rather than the NaN that sqrt of a negative
                    // would return.
                    quat[0] = (quat[0] > 0.0f) ? (float) Math.sqrt(quat[0]) : 0.0f;
                }
                quat[1] = event.values[0];
                quat[2] = event.values[1];
                quat[3] = event.values[2];
                motionBuilder.quaternionX = quat[1];
                motionBuilder.quaternionY = quat[2];
                motionBuilder.quaternionZ = quat[3];
                motionBuilder.quaternionW = quat[0];
                break;
            case Sensor.TYPE_LINEAR_ACCELERATION:
                rotateToWorld(event.values);
                break;
            case Sensor.TYPE_PROXIMITY:
                // A reading at or below 2.0 counts as near.
                boolean objectNear = !(event.values[0] > 2.0);
                motionBuilder.proximity = objectNear;
                break;
            default:
                break;
        }
    }

    @Override
    public synchronized void startMotionUpdates() {
        // For 50 events per second and a MICROS_PER_SECOND of one million, the period is 20000
        // microseconds; a frequency of 0 makes the float quotient infinite, which the int cast
        // turns into Integer.MAX_VALUE.
        int samplingPeriod = (int)((1.0f / accelerometerFrequency) * MICROS_PER_SECOND);

        // Without a magnetometer a fixed magnetic vector stands in, so updateOrientation can still
        // build a matrix from gravity alone.
        boolean hasMagnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null;
        if (!hasMagnetometer) {
            geomagnetic = new float[] { 11.0f, 54.0f, -21.0f };
        }

        registerSensor(Sensor.TYPE_PROXIMITY, samplingPeriod);
        registerSensor(Sensor.TYPE_LINEAR_ACCELERATION, samplingPeriod);

        boolean hasLinearAccel = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION) != null;
        // The raw accelerometer, with its gravity estimate above, is registered only when no
        // linear acceleration sensor exists.
        if (!hasLinearAccel) {
            // Fallback when device does not have a linear acceleration sensor.
            registerSensor(Sensor.TYPE_ACCELEROMETER, samplingPeriod);
        } else {
            registerSensor(Sensor.TYPE_LINEAR_ACCELERATION, samplingPeriod);
        }
        registerSensor(Sensor.TYPE_GYROSCOPE, samplingPeriod);

        // Compute orientation.
        registerSensor(Sensor.TYPE_MAGNETIC_FIELD, samplingPeriod/2);
        // Magnetometer, gravity and rotation vector use half the period, twice the rate of the
        // other sensors, so orientation is fresher than the readings it rotates.
        registerSensor(Sensor.TYPE_GRAVITY, samplingPeriod/2);
        registerSensor(Sensor.TYPE_ROTATION_VECTOR, samplingPeriod/2);

        // The first snapshot comes one period after start; later ones come one period after the
        // previous run ends, since fixed delay counts from the end of each run.
        scheduledFuture = executorService.scheduleWithFixedDelay(new MotionSamplingTask(),
                samplingPeriod,
                samplingPeriod,
                TimeUnit.MICROSECONDS);
        SdkLogger.debug("MotionManager", "handleStart", "Started motion updates");
    }

    @Override
    public synchronized void stopMotionUpdates() {
        // Sensors are removed first so no event changes state while the task is being cancelled.
        unregisterSensor();
        // Clearing both vectors means a later start computes orientation only from fresh readings.
        gravity = null;
        geomagnetic = null;
        // Cancelling without interrupt lets a run already underway finish; any failure or timeout
        // of the wait is ignored, and only a task still not done is then interrupted.
        scheduledFuture.cancel(false);
        try {
            scheduledFuture.get(5L, TimeUnit.SECONDS);
        } catch (CancellationException | ExecutionException | InterruptedException
                | TimeoutException e) {
            // Ignore
        }
        if (!scheduledFuture.isDone()) {
            scheduledFuture.cancel(true);
        }
        SdkLogger.debug("MotionManager", "handleStop", "Stopped motion updates");
    }

    /**
     * Multiplies the row-major rotation matrix by the vector, moving it from device axes to world
     * axes. Until a matrix exists nothing is written, so the builder keeps its previous
     * acceleration.
     */
    public final void rotateToWorld(float[] acceleration) {
        if (acceleration == null) {
            return;
        }
        float[] rotated = null;
        if (rotationMatrix != null) {
            rotated = new float[3];
            rotated[0] = acceleration[0] * rotationMatrix[0] +
                    acceleration[1] * rotationMatrix[1] +
                    acceleration[2] * rotationMatrix[2];
            rotated[1] = acceleration[0] * rotationMatrix[3] +
                    acceleration[1] * rotationMatrix[4] +
                    acceleration[2] * rotationMatrix[5];
            rotated[2] = acceleration[0] * rotationMatrix[6] +
                    acceleration[1] * rotationMatrix[7] +
                    acceleration[2] * rotationMatrix[8];
        }
        if (rotated != null) {
            motionBuilder.accelerationX = rotated[0];
            motionBuilder.accelerationY = rotated[1];
            motionBuilder.accelerationZ = rotated[2];
        }
    }

    /**
     * The matrix is rebuilt only when both vectors exist and getRotationMatrix succeeds; otherwise
     * the last matrix is reused. Angles are radians: pitch from asin lies in [-π/2, π/2], roll and
     * yaw from atan2 in [-π, π].
     */
    public final void updateOrientation() {
        if (gravity != null && geomagnetic != null) {
            float R[] = new float[9];
            if (SensorManager.getRotationMatrix(R, null, gravity, geomagnetic)) {
                rotationMatrix = R;
            }
        }
        if (rotationMatrix != null) {
            double pitch = Math.asin(-rotationMatrix[5]);
            motionBuilder.pitch = pitch;
            double roll = Math.atan2(rotationMatrix[2], rotationMatrix[8]);
            motionBuilder.roll = roll;
            double yaw = Math.atan2(rotationMatrix[3], rotationMatrix[4]);
            motionBuilder.yaw = yaw;
        }
    }

    /**
     * Shares the lock with onSensorChanged, so a build sees all fields written by one event or
     * none of them.
     */
    public final synchronized Motion getMotion() {
        return motionBuilder.build();
    }

    public interface MotionListener {
        void onMotion(Motion motion);
    }
}
