package net.midemex.model

/**
 * A payment method, read with Gson from the JSON of getFormaPagamento. A data class because a
 * stored selection is looked up among freshly loaded methods by equality.
 */
data class PaymentMethod(
    // 9 is the credit card.
    var cdFormaPagamento: Int = 0,
    var dsFormaPagamento: String = "",
    // Name of the drawable shown next to it.
    var imageClass: String = "",
    // "1" editable classificators, "2" read-only ones, anything else none.
    var stClassificador: String = "",
    // 1 when the method needs a contract.
    var stContrato: Int = 0,
    // "0" when the contract number is not known yet.
    var nrContrato: String = ""
)
