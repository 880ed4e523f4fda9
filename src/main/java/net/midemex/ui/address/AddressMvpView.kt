/*
 * Marker view type for the address screen, with no methods declared.
 */
package net.midemex.ui.address

interface AddressMvpView
