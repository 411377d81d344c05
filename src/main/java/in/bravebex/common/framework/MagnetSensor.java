/*
 * Watches the magnetic field sensor on its own thread and posts a MagnetEvent on the default
 * EventBus when the field swings away from its current value and comes back. start runs
 * MagnetDetector on a new thread whose run prepares a Looper, registers for the fastest sensor
 * rate on a Handler tied to it and loops; stop interrupts that thread, unregisters and quits the
 * Looper. Each reading joins a time-stamped history that checkMagnetEvent scans for the pattern.
 */
package in.bravebex.common.framework;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.greenrobot.event.EventBus;

import in.bravebex.common.events.MagnetEvent;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

class MagnetSensor {
    private static class MagnetDetector implements SensorEventListener, Runnable {
        MagnetDetector(Context context) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }

        /**
         * Appends first, then trims from the head while the head is older than HISTORY, stamped
         * later than the new sample, or the count exceeds MAX_SAMPLES. The new sample fails the
         * first two tests, so the lists never empty.
         */
        private void addSample(final float[] values, final long timeStamp) {
            samples.add(values);
            timestamps.add(timeStamp);
            while (timestamps.get(0) < timeStamp - HISTORY
                || timestamps.get(0) > timeStamp
                || timestamps.size() > MAX_SAMPLES
            ) {
                samples.remove(0);
                timestamps.remove(0);
            }
            checkMagnetEvent(timeStamp);
        }

        /**
         * Measures each sample's distance from the newest one. middle is the index of the first
         * sample younger than MIDDLE_WINDOW, splitting the history into older and recent parts. An
         * event fires when some older sample is within 30 (microtesla for this sensor) of the
         * newest reading while some recent one was more than 60 away, and at least MIN_EVENT_DELAY
         * has passed since the last event.
         */
        private void checkMagnetEvent(final long timeStamp) {
            if (timeStamp - lastEventTime < MIN_EVENT_DELAY || samples.size() < 2) {
                return;
            }
            final float[] avg = samples.getLast();

            int middle = 0;
            boolean middleFound = false;
            final Iterator<Long> iterator = timestamps.iterator();
            while (iterator.hasNext()) {
                if (timeStamp - iterator.next() < MIDDLE_WINDOW) {
                    middleFound = true;
                    break;
                }
                middle++;
            }
            if (!middleFound) {
                middle = 0;
            }

            final float[] deltas = new float[samples.size()];
            computeDistances(deltas, avg);

            // If every sample is recent, middle is 0, the older slice is empty, findMin returns
            // positive infinity and no event fires.
            final float minInWindow = findMin(Arrays.copyOfRange(deltas, 0, middle));
            final float maxInHisto = findMax(Arrays.copyOfRange(deltas, middle, samples.size()));

            if (minInWindow < LOW_THRESHOLD && maxInHisto > HIGH_THRESHOLD) {
                lastEventTime = timeStamp;
                eventBus.post(new MagnetEvent());
            }
        }

        private void computeDistances(final float[] target, final float[] avg) {
            int i = 0;
            for (final float[] sample : samples) {
                deltaVector[0] = sample[0] - avg[0];
                deltaVector[1] = sample[1] - avg[1];
                deltaVector[2] = sample[2] - avg[2];
                target[i++] = (float) Math.sqrt(
                    deltaVector[0] * deltaVector[0]
                        + deltaVector[1] * deltaVector[1]
                        + deltaVector[2] * deltaVector[2]
                );
            }
        }

        private float findMax(final float[] array) {
            float result = Float.NEGATIVE_INFINITY;
            for (final float value : array) {
                result = value > result ? value : result;
            }
            return result;
        }

        private float findMin(final float[] array) {
            float result = Float.POSITIVE_INFINITY;
            for (float value : array) {
                result = value < result ? value : result;
            }
            return result;
        }

        @Override
        public void onSensorChanged(final SensorEvent event) {
            if (event.sensor.equals(magneticSensor)) {
                if (event.values[0] == 0 && event.values[1] == 0 && event.values[2] == 0) {
                    // Skip all-zero readings
                    return;
                }
                // Values are cloned because the framework may reuse the event's array for later
                // readings.
                addSample(event.values.clone(), event.timestamp);
            }
        }

        @Override
        public void onAccuracyChanged(final Sensor sensor, int accuracy) {
        }

        @Override
        public void run() {
            Looper.prepare();
            // The interrupt check and registration share the detector's lock with stop, so a stop
            // that lands first makes run return without registering, and one that lands later
            // finds the Looper to quit.
            synchronized (this) {
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                looper = Looper.myLooper();
                sensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_FASTEST,
                    new Handler(looper));
            }
            Looper.loop();
        }

        synchronized void stop() {
            sensorManager.unregisterListener(this);
            if (looper != null) {
                looper.quit();
            }
        }

        @NonNull
        private final SensorManager sensorManager;
        @Nullable
        private Looper looper;
        @NonNull
        private final Sensor magneticSensor;
        @NonNull
        private EventBus eventBus = EventBus.getDefault();
        float[] deltaVector = new float[4];
        private long lastEventTime = 0;

        private LinkedList<float[]> samples = new LinkedList<>();
        private LinkedList<Long> timestamps = new LinkedList<>();

        /**
         * Limits on each sample's distance from the newest reading.
         */
        private static int LOW_THRESHOLD = 30;
        private static int HIGH_THRESHOLD = 60;
    }
    @NonNull
    private final MagnetDetector detector;
    @Nullable
    private Thread thread;

    MagnetSensor(final Context context) {
        detector = new MagnetDetector(context);
    }

    void start() {
        // Stopping first means repeated start calls do not leave an earlier thread registered.
        stop();
        thread = new Thread(detector);
        thread.start();
    }

    void stop() {
        if (thread != null) {
            thread.interrupt();
            detector.stop();
        }
        thread = null;
    }

    /**
     * Durations below are in nanoseconds, like SensorEvent timestamps: HISTORY 0.4 s,
     * MIDDLE_WINDOW 0.2 s, MIN_EVENT_DELAY 0.35 s.
     */
    private static final long NANOS_IN_SEC =    1000000000l;
    private static final long MAX_SAMPLES = 400;
    private static final long HISTORY = 2 * NANOS_IN_SEC / 5;
    private static final long MIDDLE_WINDOW = NANOS_IN_SEC / 5;
    private static final long MIN_EVENT_DELAY = (long) (.7 * NANOS_IN_SEC / 2);
}
