package net.midemex.service

import net.midemex.R
import net.midemex.model.GenericModel
import net.midemex.model.ReturnModel
import net.midemex.ui.main.MainActivity

/**
 * Answer of getValidaContrato: a status row, "0" for an invalid contract (its msg shown). data
 * carries aux, "1" when the contract needs the classificators filled in.
 */
class ValidContractCallback(callback: (ReturnModel) -> Unit, activity: MainActivity) :
    StatusRowCallback(callback, activity.getString(R.string.operation_failed), { it.getValidaContratoResponse?.getValidaContratoResult }) {

    // A missing aux becomes "", which reads as no classificators needed, since only "1" asks for
    // them.
    override fun success(row: GenericModel) = ReturnModel(true, "", row.aux ?: "")
}
