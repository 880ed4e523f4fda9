package net.midemex.ui.address

import net.midemex.data.DataManager
import net.midemex.ui.base.BasePresenter

/**
 * Presenter type of the address screen, which does its searches itself.
 */
class AddressPresenter<V : AddressMvpView>(dataManager: DataManager) : BasePresenter<V>(dataManager)
