/*
 * Registers for rotation-vector events at UI rate between start and stop. Each event is turned
 * into a rotation matrix, then into yaw, which reaches the listener in degrees shifted into
 * 0..360. Events that arrive while no listener is set are dropped. started records whether
 * registration succeeded, so stop only unregisters after a start that worked.
 */
package sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Follows the device's heading (rotation-vector sensor) while started and reports the azimuth in
 * degrees (0..360, clockwise from north) to its listener. Without the sensor nothing is reported.
 */
public class OrientationTracker implements SensorEventListener {

    public interface OrientationListener {
        void onOrientationChanged(float azimuth);
    }

    private final SensorManager sensorManager;
    private final Sensor rotationSensor;
    private final float[] rotationMatrix = new float[9];
    private final float[] orientation = new float[3];
    private OrientationListener listener;
    private boolean started;

    public OrientationTracker(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Null when there is no sensor service or no rotation-vector sensor; start then returns
        // without registering.
        rotationSensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) : null;
    }

    public void setListener(OrientationListener listener) {
        this.listener = listener;
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (started || rotationSensor == null) {
            return;
        }
        // A failed registration leaves started false, so a later start call tries again.
        started = sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_UI);
    }

    public void stop() {
        if (started) {
            // Unregisters this listener from every sensor it was registered for.
            sensorManager.unregisterListener(this);
            started = false;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (listener == null || event.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR) {
            return;
        }
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
        // orientation[0] is the azimuth in radians, from -π to π.
        SensorManager.getOrientation(rotationMatrix, orientation);
        float azimuth = (float) Math.toDegrees(orientation[0]);
        // Negative angles wrap around: -90° becomes 270°, so values stay within 0..360.
        listener.onOrientationChanged(azimuth < 0 ? azimuth + 360f : azimuth);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
