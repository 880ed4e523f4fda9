/*
 * Contract for loading the completed rides into their screen.
 */
package net.midemex.ui.completed

interface CompletedMvpPresenter<V : CompletedMvpView> {
    fun getCompletedRides(activity: CompletedActivity)
}
