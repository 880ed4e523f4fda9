package net.midemex.ui.splash

interface SplashMvpView {
    fun openWelcomeActivity()
    fun openMainActivity()
    fun openAskPermission(type: String)
}
