/*
 * Drives the user's own screens from the main screen under Robolectric. Each test opens main,
 * clicks a drawer header block or menu item, takes the screen that click started, and checks both
 * that screen and what the data manager holds afterwards. Lists fill after their screen opens, so
 * rows are read only once waitUntil sees them.
 */
package net.midemex.ui.account

import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import net.midemex.AppTest
import net.midemex.R
import net.midemex.ui.authorization.AuthorizationActivity
import net.midemex.ui.main.MainActivity
import net.midemex.ui.messages.MessagesActivity
import net.midemex.ui.perfil.PerfilActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The user's own screens, reached from the main screen. */
class AccountTest : AppTest() {

    /**
     * Looks the header up again on each call, so the text is read as it stands at that moment.
     */
    private fun MainActivity.header(id: Int) = activityMainBinding.navView.getHeaderView(0).findViewById<TextView>(id)

    @Test
    fun editTheProfile() {
        openMain("1004")
        main.activityMainBinding.navView.getHeaderView(0).findViewById<LinearLayout>(R.id.bloc_info_perfil).performClick()

        val perfil = opened(main, PerfilActivity::class.java)
        perfil.binding.edtName.setText("")
        perfil.binding.btnSave.performClick()
        // An empty name must be marked with the required-field error. The same perfil is then
        // filled in again, so that save must leave the screen open.
        assertEquals(perfil.getString(R.string.field_required), perfil.binding.edtName.error)

        perfil.binding.edtName.setText("Diego Rocha Lima")
        perfil.binding.edtPhone.setText("41991112222")
        perfil.binding.btnSave.performClick()
        returned(perfil, main)

        assertEquals("Diego Rocha Lima", main.header(R.id.profileName).text.toString())
        // The server keeps it: a new sign-in brings it back
        signIn("1004")
        // The phone is checked only after a fresh signIn, so it must come from the server's copy
        // of the profile.
        assertEquals("41991112222", app.dataManager.dataLogin_2.celular)
    }

    @Test
    fun switchAuthorization() {
        // Ana has an authorization but rides on none: the main screen offers them
        openMain()
        val authorizations = opened(main, AuthorizationActivity::class.java)
        val list = authorizations.binding.listView
        waitUntil { list.childCount == 1 }
        list.clickRow(0)
        returned(authorizations, main)

        assertEquals("Construtora Horizonte Ltda", main.header(R.id.profileCompany).text.toString())
        // Choosing the row also changes pessoaAutorizado in the login data, here to 4001.
        assertEquals("4001", app.dataManager.dataLogin_2.pessoaAutorizado)
    }

    @Test
    fun readMessages() {
        onTheCompany()
        openMain()
        main.pick(R.id.nav_messages)

        val messages = opened(main, MessagesActivity::class.java)
        val list: ListView = messages.binding.listView
        waitUntil { list.childCount == 1 }
        assertEquals("Bem-vinda à Cooperaço", list.getChildAt(0).findViewById<TextView>(android.R.id.text1).text.toString())
        assertEquals(43, shadowOf(messages).resultCode)
    }
}
