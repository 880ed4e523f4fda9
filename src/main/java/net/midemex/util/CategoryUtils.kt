package net.midemex.util

import android.content.Context
import net.midemex.R

object CategoryUtils {

    /**
     * The drawable named by the category's DsImagemNome. The simple card shows it in the branch's
     * taxi colour when that variant exists ("<name>_<colour>", as the car markers are named; yellow
     * is the plain one); the complex card shows the picture as named. An unknown name gives the car
     * marker.
     */
    fun getCategoryImageDrawable(context: Context, imageName: String?, taxiColor: String, complex: Boolean): Int {
        val resources = context.resources
        val name = if (imageName.isNullOrEmpty()) "car_marker" else imageName

        if (!complex && taxiColor != "yellow" && taxiColor != "") {
            val coloured = resources.getIdentifier("${name}_$taxiColor", "drawable", context.packageName)
            if (coloured != 0) return coloured
        }

        val id = resources.getIdentifier(name, "drawable", context.packageName)
        return if (id != 0) id else R.drawable.car_marker
    }
}
