package net.midemex.helpers

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil

/**
 * The point a marker passes through at a fraction (0 to 1) of its way from a to b.
 */
interface LatLngInterpolator {
    /**
     * Fraction 0 gives a and 1 gives b; the animation passes eased values in between.
     */
    fun interpolate(fraction: Float, a: LatLng, b: LatLng): LatLng

    // Along the great circle, so long moves follow the earth's curve
    class Spherical : LatLngInterpolator {
        override fun interpolate(fraction: Float, a: LatLng, b: LatLng): LatLng {
            return SphericalUtil.interpolate(a, b, fraction.toDouble())
        }
    }
}
