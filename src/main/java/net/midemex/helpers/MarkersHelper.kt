package net.midemex.helpers

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import net.midemex.model.CarMarkerModel

/**
 * The animations post to the main looper because map markers may only be changed on the main
 * thread.
 */
class MarkersHelper {

    /**
     * Splits the positions that reqMotoPosicao answers inline: one vehicle per ";"-separated row,
     * fields separated by "," as [cf, cp, lat, lng, …].
     */
    fun slipPositions(msg: String): List<List<String>> {
        // E.g. "1,20,-25.4,-49.2; 1,21,-25.5,-49.3;" gives two rows of four fields: the blank
        // after the last ";" is dropped and trim removes the space before the second row.
        return msg.split(";").filter { it.isNotBlank() }.map { row -> row.split(",").map { it.trim() } }
    }

    /**
     * Moves the marker to its new position over two seconds; isAnimating stays true meanwhile so a
     * newer position does not start a second animation on it.
     */
    fun animateMarkerToGB(marker: CarMarkerModel, finalPosition: LatLng, latLngInterpolator: LatLngInterpolator) {
        val startPosition = marker.marker.position
        val handler = Handler(Looper.getMainLooper())
        val start = SystemClock.uptimeMillis()
        val interpolator = AccelerateDecelerateInterpolator()
        val durationInMs = 2000f

        marker.isAnimating = true
        handler.post(object : Runnable {
            override fun run() {
                val t = (SystemClock.uptimeMillis() - start) / durationInMs
                // t passes 1 on the last frame; the clamp lands the marker exactly on
                // finalPosition.
                val v = interpolator.getInterpolation(t.coerceAtMost(1f))
                marker.marker.position = latLngInterpolator.interpolate(v, startPosition, finalPosition)

                if (t < 1) {
                    // 16 ms is about 60 frames a second.
                    handler.postDelayed(this, 16)
                } else {
                    marker.isAnimating = false
                }
            }
        })
    }

    // Initial bearing from one point to the other, in degrees clockwise from north (0 to 360)
    fun bearingBetweenLocations(latLng1: LatLng, latLng2: LatLng): Double {
        val lat1 = Math.toRadians(latLng1.latitude)
        val lat2 = Math.toRadians(latLng2.latitude)
        val dLon = Math.toRadians(latLng2.longitude - latLng1.longitude)

        val y = Math.sin(dLon) * Math.cos(lat2)
        val x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon)

        // atan2 gives -180 to 180; adding 360 and taking the remainder maps e.g. -90 to 270.
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360
    }

    // Turns the marker to the rotation over half a second, the short way round
    fun rotateMarker(marker: Marker, toRotation: Float) {
        val handler = Handler(Looper.getMainLooper())
        val start = SystemClock.uptimeMillis()
        val startRotation = marker.rotation
        // Shortest signed turn, -180 to 180: from 350 to 10 gives (10 - 350 + 540) % 360 - 180 =
        // 20, not -340.
        val delta = ((toRotation - startRotation + 540) % 360) - 180
        val interpolator = LinearInterpolator()
        val duration = 500f

        handler.post(object : Runnable {
            override fun run() {
                val t = interpolator.getInterpolation(((SystemClock.uptimeMillis() - start) / duration).coerceAtMost(1f))
                // Adding 360 keeps the result positive when delta is negative.
                marker.rotation = (startRotation + t * delta + 360) % 360

                if (t < 1) handler.postDelayed(this, 16)
            }
        })
    }

    // Renders a view that is not on screen (a marker's layout) into a bitmap, at its natural size
    // but never larger than the screen
    fun createDrawableFromView(activity: Activity, view: View): Bitmap {
        val displayMetrics = activity.resources.displayMetrics
        view.measure(
            View.MeasureSpec.makeMeasureSpec(displayMetrics.widthPixels, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(displayMetrics.heightPixels, View.MeasureSpec.AT_MOST)
        )
        // Children are placed only by layout. A view measured to zero width or height makes
        // createBitmap throw.
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)

        val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }
}
