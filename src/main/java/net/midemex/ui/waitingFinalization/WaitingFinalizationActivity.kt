package net.midemex.ui.waitingFinalization

import net.midemex.R
import net.midemex.ui.waitingAuthorization.WaitingAuthorization

// The user's rides not finalized yet (server menu 94).
class WaitingFinalizationActivity : WaitingAuthorization() {
    override val cdMenu = 94
    override val titleId = R.string.not_finalized
}
