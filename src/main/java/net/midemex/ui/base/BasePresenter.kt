package net.midemex.ui.base

import net.midemex.data.DataManager

/**
 * Base of every presenter: holds the data manager and the view attached by the screen.
 */
open class BasePresenter<V>(val dataManager: DataManager) {

    /**
     * Null until the screen calls onAttach; presenters read it as mvpView!!.
     */
    var mvpView: V? = null
        private set

    /**
     * Must run before any presenter call that reads mvpView, since they read it with !!.
     */
    fun onAttach(view: V) {
        mvpView = view
    }
}
