package net.midemex.ui.main

import net.midemex.model.ReturnModel

/**
 * Answer of the ride request (registrarCorrida): the activity decides what each returned status
 * means.
 */
class SetSolicitationDataCallback(private val activity: MainActivity) : (ReturnModel) -> Unit {

    /**
     * Every answer goes to the activity as it came; checkRequestReturn reads its status.
     */
    override fun invoke(returned: ReturnModel) {
        activity.checkRequestReturn(returned)
    }
}
