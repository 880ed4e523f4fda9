/*
 * A new DataManager is built on the same app after each change, standing for a restart, and reads
 * back what the previous one stored. The test separates what clearLoginData drops from what the
 * device keeps. ReturnModel's success is checked against its constructor flag and its Erro text.
 */
package net.midemex.data

import net.midemex.AppTest
import net.midemex.model.LoginModel
import net.midemex.model.ReturnModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under every job: what the store keeps across a restart, and when a result is a failure. */
class StoreRulesTest : AppTest() {

    @Test
    fun theStoreKeepsItsDefaultsAndValuesAcrossARestartAndLogOutForgetsTheSession() {
        val first = DataManager(app)
        assertFalse(first.loggedInMode)
        assertNull(first.dataLogin_2.id)
        assertNull(first.lastLat)
        assertTrue(first.seeTermsOfUse)
        assertEquals("", first.jabberId)

        first.setDataLogin(LoginModel().apply { id = "1001"; nome = "Ana Souza" })
        first.setLoggedIn()
        first.jabberId = "u1001@xmpp.example"
        first.lastLat = -25.4301
        first.seeTermsOfUse = false

        // This second instance reads back the login, session flag, JID and latitude that the first
        // stored.
        val restarted = DataManager(app)
        assertTrue(restarted.loggedInMode)
        assertEquals("Ana Souza", restarted.dataLogin_2.nome)
        assertEquals("u1001@xmpp.example", restarted.jabberId)
        assertEquals(-25.4301, restarted.lastLat!!, 0.0)

        // clearLoginData drops the login, the session flag and the JID, but keeps the terms flag
        // and the last latitude.
        restarted.clearLoginData()
        val loggedOut = DataManager(app)
        assertFalse(loggedOut.loggedInMode)
        assertNull(loggedOut.dataLogin_2.id)
        assertEquals("", loggedOut.jabberId)
        // What belongs to the device stays
        assertFalse(loggedOut.seeTermsOfUse)
        assertEquals(-25.4301, loggedOut.lastLat!!, 0.0)
    }

    @Test
    fun anErroOfTrueMakesAnyResultAFailure() {
        // Success needs both the constructor flag and Erro other than "True". So (true, "True")
        // fails, (true, "false") succeeds, and (false, "false") fails.
        assertFalse(ReturnModel(true).apply { Erro = "True" }.success)
        assertTrue(ReturnModel(true).apply { Erro = "false" }.success)
        assertFalse(ReturnModel(false).apply { Erro = "false" }.success)
    }
}
