/*
 * Turns rotation-vector sensor readings into relative turns in degrees. setListener stores the
 * listener, drops the stored reading and registers or unregisters this object with the sensor
 * service. Each event is converted to azimuth, pitch and roll, and its difference from the
 * previous reading goes to the listener.
 */
package com.bitmovin.player.vr.orientation

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.bitmovin.player.config.vr.Vector3
import com.bitmovin.player.events.dispatch.EventEmitter
import com.bitmovin.player.service.config.ConfigProvider

/**
 * The device's rotation sensor as an orientation provider: while a listener is set it listens to
 * the sensor and reports how far the device turned since the previous reading.
 */
internal class OrientationSensorImpl(
    context: Context,
    eventEmitter: EventEmitter,
    configProvider: ConfigProvider
) : OrientationProvider, SensorEventListener {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
    private var listener: OrientationProvider.Listener? = null
    private var last: FloatArray? = null

    override fun setListener(listener: OrientationProvider.Listener?) {
        this.listener = listener
        // The first event after any listener change only sets a new baseline and reports nothing.
        last = null
        // Without a sensor service or a rotation-vector sensor, no events ever arrive.
        val sensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) ?: return
        if (listener != null) sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME)
        else sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        val matrix = FloatArray(9)
        SensorManager.getRotationMatrixFromVector(matrix, event.values)
        // azimuth (yaw), pitch, roll in radians
        val orientation = SensorManager.getOrientation(matrix, FloatArray(3))
        val previous = last
        // Each event fills a new array, so previous still holds the old angles.
        last = orientation
        if (previous == null) return
        // Example: yaw 0 rad before and π/4 rad now gives turn(0) = 45.0; the reordering makes x
        // pitch, y roll and z yaw.
        fun turn(index: Int) = Math.toDegrees((orientation[index] - previous[index]).toDouble())
        listener?.onTurn(Vector3(turn(1), turn(2), turn(0)))
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
