package net.midemex.service

import net.midemex.helpers.DirectionsRequest

/**
 * Call to the telephony integration that connects passenger and driver: a GET whose URL already
 * carries every parameter, its JSON answer ("code", "error_description") handed over as text.
 */
typealias MakeCallRequest = DirectionsRequest
