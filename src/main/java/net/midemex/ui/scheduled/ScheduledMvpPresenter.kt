package net.midemex.ui.scheduled

interface ScheduledMvpPresenter<V : ScheduledMvpView> {
    fun getScheduledRides(activity: ScheduledActivity)
}
