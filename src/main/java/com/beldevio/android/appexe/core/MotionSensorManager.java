/*
 * Turns accelerometer readings into configured actions for five motion events (shake, shock,
 * silent, slight move and moved), and also tracks gyroscope rotation and compass heading. Callers
 * use the one shared instance in order: initialize creates the detector, sensors and listeners;
 * loadConfig gives each event name its ActionList; then startSensor registers a listener and
 * stopSensor removes one. Each listener forwards events to the inner MotionDetector only when that
 * event has an ActionList. The detector processes a reading only after more than 100 ms, compares
 * the summed axes with the previous reading and calls ActionMgr.runActions when the rate passes
 * that event's threshold. Registration flags, sensors and listeners are static, so they are shared
 * by the whole process and reset by every initialize call.
 */
package com.beldevio.android.appexe.core;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.beldevio.android.appexe.utils.LogUtil;

import model.ActionList;
import model.JsonObject;

/**
 * MotionSensorManager handles motion-related sensors (shake, shock, moved, etc.).
 * It detects device movements and triggers actions accordingly.
 */
public class MotionSensorManager {

    // Instance fields and collaborators
    Context context;
    /**
     * Created anew by each initialize call; loadConfig and every motion listener dereference it,
     * so initialize must run first.
     */
    private MotionDetector detector;

    /**
     * Compass band index: 0 to 7 for North through North West going clockwise, or -1 when no band
     * matched. It starts at 0, which is North.
     */
    private int lastDirection = 0; // last detected direction
    /**
     * Sensor configuration that startGyroscope passes to startSensor. It must be set before
     * startGyroscope is called, because startSensor reads its keys.
     */
    public JsonObject params;

    // Sensor flags
    private static boolean shakeRegistered, shockRegistered, silentRegistered,
            gyroRegistered, started, slightMovedRegistered, movedRegistered;

    // Sensor managers and sensors
    private static SensorManager shakeSensorManager, shockSensorManager, silentSensorManager,
            slightMovedSensorManager, movedSensorManager;
    private static Sensor shakeSensor, shockSensor, silentSensor, gyroSensor, compassSensor,
            slightMovedSensor, movedSensor;

    // Sensor listeners
    private static SensorEventListener shakeListener, shockListener, silentListener,
            gyroListener, compassListener, slightMovedListener, movedListener;

    /**
     * Angular speed in rad/s above which the gyro axis is normalized. Nothing in this class
     * assigns it, so it stays 0 and any nonzero magnitude passes the test.
     */
    private double rotationThreshold; // threshold for rotation
    /**
     * Delta rotation from the latest gyro sample, stored as (x, y, z, w). Each sample overwrites
     * it; samples are not accumulated.
     */
    private final double[] rotationQuaternion = new double[4]; // quaternion for rotation
    /**
     * Timestamp of the previous gyro event in nanoseconds. A value of 0 means there is no sample
     * yet, so the first event only records its time.
     */
    private float lastGyroTimestamp; // last gyro timestamp
    /**
     * Set by startSensor to the last key of its argument, and kept between calls.
     */
    private String lastSensorName; // last sensor name

    // Used for compass
    private float heading; // current heading
    /**
     * Created when the class loads, but it cannot be used until initialize supplies a Context.
     */
    private static final MotionSensorManager instance = new MotionSensorManager(); // singleton instance

    /**
     * Returns the singleton instance.
     */
    public static MotionSensorManager getInstance() {
        return instance;
    }

    /**
     * Initialize sensors and listeners.
     */
    public void initialize(Context context) {
        // Must run before loadConfig or any start or stop call. Calling it again replaces the
        // detector, which drops any loaded ActionLists, and rebuilds every static sensor and
        // listener.
        this.context = context;
        // Reset sensor flags
        shakeRegistered = false;
        shockRegistered = false;
        silentRegistered = false;
        slightMovedRegistered = false;
        movedRegistered = false;
        gyroRegistered = false;
        started = false;
        // Create detector and sensor managers
        detector = new MotionDetector();
        // Every manager is the same system sensor service; the separate fields pair each event's
        // registerListener call with its unregisterListener call.
        shakeSensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        shockSensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        silentSensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        slightMovedSensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        movedSensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        // Get sensors
        shakeSensor = shakeSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // All five motion events read the default accelerometer; they differ only in listener,
        // sampling delay and detector threshold.
        shockSensor = shockSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        silentSensor = silentSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        slightMovedSensor = slightMovedSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        movedSensor = movedSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Define listeners
        shockListener = new SensorEventListener() {

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }

            @Override
            public void onSensorChanged(SensorEvent event) {
                // Shock events are ignored until loadConfig has supplied a Shock ActionList; the
                // other four listeners gate on their own event name the same way.
                if (detector.hasSensorData("Shock")) {
                    detector.onShockEvent(event);
                }
            }
        };

        silentListener = new SensorEventListener() {

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }

            @Override
            public void onSensorChanged(SensorEvent event) {
                if (detector.hasSensorData("Silent")) {
                    detector.onSilentEvent(event);
                }
            }
        };

        slightMovedListener = new SensorEventListener() {

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }

            @Override
            public void onSensorChanged(SensorEvent event) {
                // hasSensorData matches names ignoring case, so the config key only needs to match
                // slightlyMoved ignoring case.
                if (detector.hasSensorData("slightlyMoved")) {
                    detector.onSlightMovedEvent(event);
                }
            }
        };

        movedListener = new SensorEventListener() {

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }

            @Override
            public void onSensorChanged(SensorEvent event) {
                if (detector.hasSensorData("Moved")) {
                    detector.onMovedEvent(event);
                }
            }
        };

        shakeListener = new SensorEventListener() {
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }

            @Override
            public void onSensorChanged(SensorEvent event) {
                // Shake Event
                if (detector.hasSensorData("Shake")) {
                    detector.onShakeEvent(event);
                }
            }
        };

        // Create Gyro Sensor Listener
        gyroSensor = shakeSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        // Reads the default gyroscope through the shake manager; startGyroscope registers this
        // listener with SENSOR_DELAY_UI.
        gyroListener = new SensorEventListener() {
            private float gyroX;
            private float gyroY;
            private float gyroZ;

            public float getGyroX() {
                return gyroX;
            }

            public float getGyroY() {
                return gyroY;
            }

            public float getGyroZ() {
                return gyroZ;
            }

            public void setGyroX(float gyroX) {
            }

            public void setGyroY(float gyroY) {
            }

            public void setGyroZ(float gyroZ) {
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }

            @Override
            public void onSensorChanged(SensorEvent event) {
                // Skips the first event, because there is no earlier timestamp to form a time step
                // from.
                if (lastGyroTimestamp != 0) {
                    // Sensor timestamps are in nanoseconds, and multiplying by 1e-9 gives seconds:
                    // events 20,000,000 ns apart give dT = 0.02 s.
                    final float dT = (event.timestamp - lastGyroTimestamp)
                            * (1.0f / 1000000000.0f);

                    setGyroX(event.values[0]);
                    setGyroY(event.values[1]);
                    setGyroZ(event.values[2]);

                    // Angular speed magnitude in rad/s, computed from the three per-axis rates.
                    double omegaMagnitude = Math.sqrt(getGyroX() * getGyroX() + getGyroY()
                            * getGyroY() + getGyroZ() * getGyroZ());

                    // Scales the axis to unit length, so the quaternion's vector part is
                    // sin(theta/2) times a unit axis.
                    if (omegaMagnitude > rotationThreshold) {
                        gyroX = (float) (gyroX / omegaMagnitude);
                        gyroY = (float) (gyroY / omegaMagnitude);
                        gyroZ = (float) (gyroZ / omegaMagnitude);
                    }

                    // Integrate around this axis with the angular speed by the timestep
                    // in order to get a delta rotation from this sample over the timestep,
                    // stored as a quaternion.
                    double thetaOverTwo = omegaMagnitude * dT / 2.0f;
                    // Example: 2 rad/s over 0.02 s gives theta/2 = 0.02, so w = cos(0.02) ≈ 0.9998
                    // and the axis terms are scaled by sin(0.02) ≈ 0.02.
                    double sinThetaOverTwo = Math.sin(thetaOverTwo);
                    double cosThetaOverTwo = Math.cos(thetaOverTwo);
                    rotationQuaternion[0] = sinThetaOverTwo * getGyroX();
                    rotationQuaternion[1] = sinThetaOverTwo * getGyroY();
                    rotationQuaternion[2] = sinThetaOverTwo * getGyroZ();
                    rotationQuaternion[3] = cosThetaOverTwo;
                }
                // Recorded on every event, including the first, so the next event has a base for
                // dT.
                lastGyroTimestamp = event.timestamp;
            }
        };

        // Create Compass Sensor Listener
        compassSensor = shakeSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        // Sorts the orientation azimuth into eight compass bands. The four cardinal bands are 20
        // degrees wide and the four diagonal bands are 70 degrees wide, and lastDirection records
        // the current band.
        compassListener = new SensorEventListener() {
            private float azimuth;
            private float pitch;
            private float roll;

            public float getAzimuth() {
                return azimuth;
            }

            public void setPitch(float pitch) {
                this.pitch = pitch;
            }

            public void setRoll(float roll) {
                this.roll = roll;
            }

            public void setAzimuth(float azimuth) {
                this.azimuth = azimuth;
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }

            @Override
            public void onSensorChanged(SensorEvent event) {

                setAzimuth(event.values[0]);
                setPitch(event.values[1]);
                setRoll(event.values[2]);

                // heading is stored in the outer field. For example, 95 falls in (80, 100],
                // selects East and sets index 2.
                heading = getAzimuth();
                // Values of 10 or less, including negative ones, and values above 350 both count
                // as North, so the North band wraps around 0.
                if (heading <= 10 || heading > 350) {
                    LogUtil.verbose("You are Heading Towards", "North");
                    if (lastDirection != 0) {
                        lastDirection = 0;
                    }
                } else if ((heading > 10 && heading <= 80)) {
                    LogUtil.verbose("You are Heading Towards", "North East");
                    if (lastDirection != 1) {
                        lastDirection = 1;
                    } else {
                        // When the band has not changed, this return skips nothing, because no
                        // statement follows the if chain.
                        return;
                    }
                } else if ((heading > 80 && heading <= 100)) {
                    LogUtil.verbose("You are Heading Towards", "East");
                    if (lastDirection != 2) {
                        lastDirection = 2;
                    } else {
                        return;
                    }
                } else if ((heading > 100 && heading <= 170)) {
                    LogUtil.verbose("You are Heading Towards", "South East");
                    if (lastDirection != 3) {
                        lastDirection = 3;
                    } else {
                        return;
                    }
                } else if ((heading > 170 && heading <= 190)) {
                    LogUtil.verbose("You are Heading Towards", "South");
                    if (lastDirection != 4) {
                        lastDirection = 4;
                    } else {
                        return;
                    }
                } else if ((heading > 190 && heading <= 260)) {
                    LogUtil.verbose("You are Heading Towards", "South West");
                    if (lastDirection != 5) {
                        lastDirection = 5;
                    } else {
                        return;
                    }
                } else if ((heading > 260 && heading <= 280)) {
                    LogUtil.verbose("You are Heading Towards", "West");
                    if (lastDirection != 6) {
                        lastDirection = 6;
                    } else {
                        return;
                    }
                } else if ((heading > 280 && heading <= 350)) {
                    LogUtil.verbose("You are Heading Towards", "North West");
                    if (lastDirection != 7) {
                        lastDirection = 7;
                    } else {
                        return;
                    }
                } else {
                    // Every real heading matches one of the bands above, so only a NaN azimuth
                    // reaches this branch.
                    LogUtil.debug("No direction detected", "......");
                    if (lastDirection != -1) {
                        lastDirection = -1;
                    } else {
                        return;
                    }
                }
            }
        };
    }


    /**
     * Load sensor configuration from JSON.
     */
    public void loadConfig(JsonObject jo) {
        // Delegates to the detector; ActionLists for event names absent from jo stay as they were.
        detector.loadSensorData(jo);
    }

    /**
     * Start listening for sensor events.
     */
    public int startSensor(JsonObject sensorData) {
        String[] sensorKeys = sensorData.keys();
        // When several keys are present, only the last one decides which listener is registered.
        // With no keys, lastSensorName keeps its earlier value.
        for (String key : sensorKeys) {
            lastSensorName = key;
        }
        if (lastSensorName.equalsIgnoreCase("Shake")) {
            shakeRegistered = shakeSensorManager.registerListener(shakeListener,
                    shakeSensor, SensorManager.SENSOR_DELAY_NORMAL);
        } else if (lastSensorName.equalsIgnoreCase("Shock")) {
            shockRegistered = shockSensorManager.registerListener(shockListener,
                    shockSensor, SensorManager.SENSOR_DELAY_NORMAL);
        } else if (lastSensorName.equalsIgnoreCase("Silent")) {
            silentRegistered = silentSensorManager.registerListener(silentListener,
                    silentSensor, SensorManager.SENSOR_DELAY_NORMAL);
        } else if (lastSensorName.equalsIgnoreCase("slightlyMoved")) {
            // slightlyMoved samples at SENSOR_DELAY_FASTEST, while the other four events use
            // SENSOR_DELAY_NORMAL.
            slightMovedRegistered = slightMovedSensorManager.registerListener(
                    slightMovedListener, slightMovedSensor,
                    SensorManager.SENSOR_DELAY_FASTEST);
        } else if (lastSensorName.equalsIgnoreCase("Moved")) {
            movedRegistered = movedSensorManager.registerListener(movedListener,
                    movedSensor, SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            return 0;
        }
        // Returns 1 for any recognized name, whether or not registerListener succeeded; the
        // boolean it returns is stored in the matching flag.
        return 1;
    }

    /**
     * Start gyroscope sensor.
     */
    public int startGyroscope() {
        // Does nothing and returns 0 if the device has no gyroscope or the gyro listener is
        // already registered.
        if (gyroSensor == null || gyroRegistered) {
            return 0;
        }
        // Also registers the motion listener named by the last key of params, so params must be
        // set first.
        startSensor(params);
        gyroRegistered = shakeSensorManager.registerListener(gyroListener,
                gyroSensor, SensorManager.SENSOR_DELAY_UI);
        // Returns 1 even if registerListener returned false; gyroRegistered holds the real
        // outcome.
        return 1;
    }

    /**
     * Stop any registered sensor.
     */
    public int stopSensor() {
        // Unregisters at most one listener per call: the first registered one in the order shake,
        // shock, silent, slightly moved, moved. It returns 0 when none is registered, so stopping
        // several listeners takes repeated calls.
        if (shakeRegistered) {
            shakeRegistered = false;
            shakeSensorManager.unregisterListener(shakeListener);
        } else if (shockRegistered) {
            shockRegistered = false;
            shockSensorManager.unregisterListener(shockListener);
        } else if (silentRegistered) {
            silentRegistered = false;
            silentSensorManager.unregisterListener(silentListener);
        } else if (slightMovedRegistered) {
            slightMovedRegistered = false;
            slightMovedSensorManager.unregisterListener(slightMovedListener);
        } else if (movedRegistered) {
            movedRegistered = false;
            movedSensorManager.unregisterListener(movedListener);
        } else {
            return 0;
        }
        return 1;
    }

    /**
     * Stop gyroscope sensor.
     */
    public int stopGyroscope() {
        // Returns 0 when there is no gyroscope or the gyro listener is not registered. Otherwise
        // it also stops one motion listener through stopSensor before removing the gyro listener.
        if (gyroSensor == null || !gyroRegistered) {
            return 0;
        }
        stopSensor();
        shakeSensorManager.unregisterListener(gyroListener);
        gyroRegistered = false;
        return 1;
    }

    /**
     * MotionDetector handles sensor events and triggers actions.
     */
    private class MotionDetector {
        /**
         * Each ActionList stays null until loadSensorData sees a matching key, and while it is
         * null that event's listener never reaches its handler.
         */
        private ActionList shakeData;
        private ActionList shockData;
        private ActionList silentData;
        private ActionList slightMovedData;
        private ActionList movedData;

        /**
         * The shake handler keeps its timestamp and last reading here. The other four keep theirs
         * in lastEventTimes and lastValues, indexed slightly moved, moved, shock, silent.
         */
        private float currentX, currentY, currentZ;
        private float reservedX = 0.0f, reservedY = 0.0f, reservedZ = 0.0f;
        private float lastX = 0.0f, lastY = 0.0f, lastZ = 0.0f;
        /**
         * Starting at -1 makes the first interval roughly the current epoch time in milliseconds.
         * The computed speed is then near zero, so the first reading only seeds the stored values.
         */
        private long lastEventTime = -1l;
        private final long[] lastEventTimes = {-1l, -1l, -1l, -1l};
        private final float[][] lastValues = new float[4][3];

        /**
         * Returns null for any name other than the five events.
         */
        public ActionList getSensorData(String sp) {
            if (sp.equalsIgnoreCase("Shake")) {
                return shakeData;
            } else if (sp.equalsIgnoreCase("slightlyMoved")) {
                return slightMovedData;
            } else if (sp.equalsIgnoreCase("Moved")) {
                return movedData;
            } else if (sp.equalsIgnoreCase("Shock")) {
                return shockData;
            } else if (sp.equalsIgnoreCase("Silent")) {
                return silentData;
            }
            return null;
        }

        /**
         * Check if sensor data exists for a given event name.
         */
        public boolean hasSensorData(String eventName) {
            // True only when the named event has a loaded ActionList; unknown names give false.
            boolean checked = false;

            if (eventName.equalsIgnoreCase("Shake")) {
                checked = (shakeData == null) ? false : true;
            } else if (eventName.equalsIgnoreCase("slightlyMoved")) {
                checked = (slightMovedData == null) ? false : true;
            } else if (eventName.equalsIgnoreCase("Moved")) {
                checked = (movedData == null) ? false : true;
            } else if (eventName.equalsIgnoreCase("Shock")) {
                checked = (shockData == null) ? false : true;
            } else if (eventName.equalsIgnoreCase("Silent")) {
                checked = (silentData == null) ? false : true;
            }
            return checked;
        }

        /**
         * Handle slight move event.
         */
        public void onSlightMovedEvent(SensorEvent event) {
            long currentTime = System.currentTimeMillis();
            long steps = currentTime - lastEventTimes[0];
            // Processes a reading only if more than 100 ms have passed since the last processed
            // one. Readings in between are dropped without updating the stored values.
            if (steps > 100) {
                lastEventTimes[0] = currentTime;
                currentX = event.values[0];
                currentY = event.values[1];
                currentZ = event.values[2];
                // Only the sums of the three axes are compared, so opposite changes on different
                // axes cancel out: +1 on x and -1 on y give a force of 0.
                float force = Math.abs(currentX + currentY + currentZ
                        - lastValues[0][0] - lastValues[0][1] - lastValues[0][2]);
                // force is a float, so this is floating-point division. A sum change of 2.0 over
                // 200 ms gives 2.0 / 200 * 10000 = 100, which passes this threshold of 50 but not
                // the Moved threshold of 200.
                float speed = force / steps * 10000;
                if (speed > 50) {
                    ActionMgr.getInstance().runActions(detector.getSensorData("slightlyMoved"), 1);
                }
                // The stored reading is updated only for processed samples, so the next comparison
                // covers the same interval as steps.
                lastValues[0][0] = currentX;
                lastValues[0][1] = currentY;
                lastValues[0][2] = currentZ;
            }
        }

        /**
         * Handle moved event.
         */
        public void onMovedEvent(SensorEvent event) {
            long currentTime = System.currentTimeMillis();
            long steps = currentTime - lastEventTimes[1];
            // Uses the same scheme as onSlightMovedEvent, with slot 1 and a threshold of 200.
            if (steps > 100) {
                lastEventTimes[1] = currentTime;
                currentX = event.values[0];
                currentY = event.values[1];
                currentZ = event.values[2];
                float force = Math.abs(currentX + currentY + currentZ
                        - lastValues[1][0] - lastValues[1][1] - lastValues[1][2]);
                float speed = force / steps * 10000;
                if (speed > 200) {
                    ActionMgr.getInstance().runActions(detector.getSensorData("Moved"), 1);
                }
                lastValues[1][0] = currentX;
                lastValues[1][1] = currentY;
                lastValues[1][2] = currentZ;
            }
        }

        /**
         * Handle shake event.
         */
        public void onShakeEvent(SensorEvent event) {
            // Keeps its own timestamp and last-reading fields instead of the shared arrays, and
            // needs a rate above 800.
            long currentTime = System.currentTimeMillis();
            long steps = currentTime - lastEventTime;
            if (steps > 100) {
                lastEventTime = currentTime;
                currentX = event.values[0];
                currentY = event.values[1];
                currentZ = event.values[2];
                float force = Math.abs(currentX + currentY + currentZ
                        - lastX - lastY - lastZ);
                float speed = force / steps * 10000;
                LogUtil.verbose("JDOE", "Speed is " + speed);
                if (speed > 800) {
                    // Passes 0 to runActions, where the other four handlers pass 1.
                    ActionMgr.getInstance().runActions(detector.getSensorData("Shake"), 0);
                }
                lastX = currentX;
                lastY = currentY;
                lastZ = currentZ;
            }
        }

        /**
         * Handle shock event.
         */
        public void onShockEvent(SensorEvent event) {
            long currentTime = System.currentTimeMillis();
            long steps = currentTime - lastEventTimes[2];
            if (steps > 100) {
                lastEventTimes[2] = currentTime;
                currentX = event.values[0];
                currentY = event.values[1];
                currentZ = event.values[2];
                float force = Math.abs(currentX + currentY + currentZ
                        - lastValues[2][0] - lastValues[2][1] - lastValues[2][2]);
                float speed = force / steps * 10000;
                LogUtil.verbose("JDOE2", "Speed is " + speed);
                // Slot 2 has the highest threshold, 1000, so a reading that fires Shock would also
                // pass the shake threshold of 800.
                if (speed > 1000) {
                    ActionMgr.getInstance().runActions(detector.getSensorData("Shock"), 1);
                }
                lastValues[2][0] = currentX;
                lastValues[2][1] = currentY;
                lastValues[2][2] = currentZ;
            }
        }

        /**
         * Handle silent event.
         */
        public void onSilentEvent(SensorEvent event) {
            long currentTime = System.currentTimeMillis();
            long steps = currentTime - lastEventTimes[3];
            if (steps > 100) {
                lastEventTimes[3] = currentTime;
                currentX = event.values[0];
                currentY = event.values[1];
                currentZ = event.values[2];
                float force = Math.abs(currentX + currentY + currentZ
                        - lastValues[3][0] - lastValues[3][1] - lastValues[3][2]);
                float speed = force / steps * 10000;
                // This is the lowest threshold: a change of 0.3 over 200 ms gives exactly 15 and
                // does not fire, while 0.4 gives 20 and fires.
                if (speed > 15) {
                    ActionMgr.getInstance().runActions(detector.getSensorData("Silent"), 1);
                }
                lastValues[3][0] = currentX;
                lastValues[3][1] = currentY;
                lastValues[3][2] = currentZ;
            }
        }

        /**
         * Load sensor data from JSON configuration.
         */
        public void loadSensorData(JsonObject jo) {
            // Keys are matched ignoring case, and unknown keys are ignored. Each matched value
            // must be an ActionList, or the cast throws ClassCastException. If two keys differ
            // only in case, the one later in keys() order wins.
            String[] sensors = jo.keys();
            for (String sp : sensors) {
                if (sp.equalsIgnoreCase("Shake")) {
                    shakeData = (ActionList) jo.get(sp);
                } else if (sp.equalsIgnoreCase("slightlyMoved")) {
                    slightMovedData = (ActionList) jo.get(sp);
                } else if (sp.equalsIgnoreCase("Moved")) {
                    movedData = (ActionList) jo.get(sp);
                } else if (sp.equalsIgnoreCase("Shock")) {
                    shockData = (ActionList) jo.get(sp);
                } else if (sp.equalsIgnoreCase("Silent")) {
                    silentData = (ActionList) jo.get(sp);
                }
            }
        }
    }
}
