/*
 * Marker interface for the coupon screen's presenter; it declares no methods.
 */
package net.midemex.ui.addCouponVoucher

interface AddCouponVoucherMvpPresenter<V : AddCouponVoucherMvpView>
