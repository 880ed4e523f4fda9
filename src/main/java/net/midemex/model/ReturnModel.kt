package net.midemex.model

/**
 * The result handed to callbacks. Some web-service operations answer in the server's own form,
 * Erro / Mensagem / Retorno, which stays readable here; an Erro of "true" makes the result a
 * failure whatever success was set to.
 */
class ReturnModel(
    success: Boolean = true,
    var message: String = "",
    var data: String = "",
    var extra: String = "",
    var dataList: ArrayList<Any> = ArrayList()
) {
    var Erro: String? = null
    var Mensagem: String? = null
    var Retorno: HashMap<String, Any>? = null

    /**
     * Only the getter applies Erro, so the stored field keeps what was set; a null Erro counts as
     * no error.
     */
    var success: Boolean = success
        get() = field && !Erro.equals("true", ignoreCase = true)
}
