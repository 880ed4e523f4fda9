package net.midemex.ui.running

interface RunningMvpPresenter<V : RunningMvpView> {
    fun getRunningRides(activity: RunningActivity)
}
