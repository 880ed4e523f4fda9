package net.midemex.ui.waitingAttest

import net.midemex.R
import net.midemex.ui.waitingAuthorization.WaitingAuthorization

// The user's rides waiting for the attest (server menu 83).
class WaitingAttestActivity : WaitingAuthorization() {
    override val cdMenu = 83
    override val titleId = R.string.attest
}
