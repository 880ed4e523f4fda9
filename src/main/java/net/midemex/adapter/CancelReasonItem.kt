package net.midemex.adapter

/**
 * One cancellation reason as listed on the cancel screen.
 */
class CancelReasonItem(val text: String)
