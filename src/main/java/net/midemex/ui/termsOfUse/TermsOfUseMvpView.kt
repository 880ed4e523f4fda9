package net.midemex.ui.termsOfUse

interface TermsOfUseMvpView {
    fun openMainActivity()
}
