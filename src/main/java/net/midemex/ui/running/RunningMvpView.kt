package net.midemex.ui.running

interface RunningMvpView {
    fun closeRunnig(msg: String, idRide: Int)
}
