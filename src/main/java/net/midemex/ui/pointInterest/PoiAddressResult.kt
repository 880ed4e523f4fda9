package net.midemex.ui.pointInterest

import net.midemex.model.PointInterestAddressModel

/**
 * The point of interest picked in SelectPoiAddressFragment, handed to the flow's host.
 */
data class PoiAddressResult(val address: PointInterestAddressModel)
