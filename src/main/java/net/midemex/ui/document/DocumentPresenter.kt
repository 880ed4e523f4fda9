package net.midemex.ui.document

import net.midemex.data.DataManager
import net.midemex.service.ConfigService
import net.midemex.ui.base.BasePresenter

/**
 * Presenter of the document photo step; the screen only attaches to it.
 */
class DocumentPresenter<V : DocumentMvpView>(
    dataManager: DataManager,
    configService: ConfigService
) : BasePresenter<V>(dataManager)
