package net.midemex.adapter

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import net.midemex.R
import net.midemex.components.AddressType
import net.midemex.fragments.SelectPoiTypeFragment
import net.midemex.model.AddressModel

/**
 * Tabs of the address screen shown before any text is typed: the points of interest for the end
 * of the ride being edited.
 */
class AddressTabsAdapter(
    fm: FragmentManager,
    private val addressModel: AddressModel,
    private val activity: Activity
) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * A single tab.
     */
    override fun getCount(): Int = 1

    override fun getItem(position: Int): Fragment {
        // Any type other than "destiny" is treated as the start of the ride.
        val addressType = if (addressModel.type == "destiny") AddressType.DESTINY else AddressType.INITIAL
        return SelectPoiTypeFragment.newInstance(addressType)
    }

    override fun getPageTitle(position: Int): CharSequence = activity.getString(R.string.interest_spots)
}
