package net.midemex.model

/**
 * The parts of a ride request, joined into the parameters of registrarCorrida.
 */
class SolicitationModel {
    var personalData: Map<String, Any?> = emptyMap()
    var addressData: Map<String, Any?> = emptyMap()
    var preferenceData: Map<String, Any?> = emptyMap()
    var internalData: Map<String, Any?> = emptyMap()
    var fastBoardingData: Map<String, Any?> = emptyMap()

    /**
     * Sorted by number, so the suffixed keys come out in ascending order; setting an index again
     * replaces it.
     */
    private val autorizations = sortedMapOf<Int, Map<*, *>>()

    fun setAutorization(index: Int, autorization: Map<*, *>) {
        autorizations[index] = autorization
    }

    /**
     * Authorization keys get the authorization's number as a suffix, so that "cdPessoaCliente" of
     * authorization 2 is sent as "cdPessoaCliente_2" next to the passenger's own.
     */
    val solicitationData: Map<String, Any?>
        get() {
            // When two maps share a key the later one wins, so fastBoardingData overrides
            // personalData.
            val data = LinkedHashMap<String, Any?>()
            data.putAll(personalData)
            data.putAll(addressData)
            data.putAll(preferenceData)
            data.putAll(internalData)
            data.putAll(fastBoardingData)
            for ((index, autorization) in autorizations) {
                for ((key, value) in autorization) data["${key}_$index"] = value
            }
            return data
        }
}
