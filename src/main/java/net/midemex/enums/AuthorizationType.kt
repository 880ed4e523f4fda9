package net.midemex.enums

/**
 * The kind of a CouponVoucher; the type goes to the server as cdTipoPessoaAutorizado.
 */
enum class AuthorizationType(val type: String) {
    COUPON("C"),
    VOUCHER("V")
}
