package net.midemex.service

import android.content.Context
import net.midemex.R
import net.midemex.model.ReturnModel

/**
 * Answer of retornoPosicaoPassageiro: a status row, "0" when the server did not take the position.
 */
class ReplyPositionCallback(callback: (ReturnModel) -> Unit, context: Context) :
    StatusRowCallback(callback, context.getString(R.string.operation_failed), { it.retornoPosicaoPassageiroResponse?.retornoPosicaoPassageiroResult })
