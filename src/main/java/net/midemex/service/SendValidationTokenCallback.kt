package net.midemex.service

import net.midemex.model.ReturnModel

/**
 * Answer of gerarTokenValidacaoConta: a status row, "0" when no token could be sent.
 */
class SendValidationTokenCallback(callback: (ReturnModel) -> Unit, errorMessage: String) :
    StatusRowCallback(callback, errorMessage, { it.gerarTokenValidacaoContaResponse?.gerarTokenValidacaoContaResult })
