/*
 * Marker interface the coupon screen implements; it declares no methods.
 */
package net.midemex.ui.addCouponVoucher

interface AddCouponVoucherMvpView
