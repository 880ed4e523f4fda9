/*
 * Covers the screens the main screen opens while following a ride: chat with the driver,
 * cancelling with a reason, rating a finished ride, and sharing the ride's link. Each test moves
 * the ride through dispatch (accept, arrive, board, finish) before or while main follows it, so
 * main offers the action that fits the ride's state. The test then drives the opened screen and
 * checks what dispatch recorded.
 */
package net.midemex.ui.ride

import android.content.Intent
import android.view.View
import android.widget.TextView
import net.midemex.AppTest
import net.midemex.R
import net.midemex.fragments.RatingBottomSheetFragment
import net.midemex.ui.cancel.CancelActivity
import net.midemex.ui.chat.ChatActivity
import net.midemex.ui.rating.RatingActivity
import net.midemex.ui.rideDetails.RideDetailsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The screens the main screen opens while it follows a ride. */
class FollowedRideTest : AppTest() {

    /** The main screen of Ana following [ride]. */
    private fun following(ride: Int) {
        openMain()
        // The ride must already exist before it is followed. Callers set up its state through
        // dispatch first.
        follow(ride)
    }

    /** Ana's followed ride, finished, with the rating asked for; the ride's id. */
    private fun ratingOffered(): Int {
        val ride = newRide()
        dispatch.accept(ride, 77)
        dispatch.arrive(ride)
        dispatch.board(ride)
        // The ride is taken as far as boarded before main follows it. Finishing it afterwards lets
        // main see the change while following, and then offer the rating.
        following(ride)
        dispatch.finish(ride)
        content.floatRating.performClick()
        return ride
    }

    private fun chat(): ChatActivity {
        content.floatChat.performClick()
        return opened(main, ChatActivity::class.java)
    }

    @Test
    fun chatWithTheDriver() {
        val ride = newRide()
        dispatch.accept(ride, 77)
        // The driver's message is sent before main follows the ride, so it is there on the first
        // chat load.
        dispatch.chat(ride, "Estou a caminho")
        following(ride)
        // Main must hold the message before the chat opens, so the chat screen lists it as its
        // only row.
        waitUntil { main.solicitationService.arrayChat.isNotEmpty() }

        val chat = chat()
        val list = chat.binding.listRecyclerview
        waitUntil { list.childCount == 1 }
        assertEquals("Estou a caminho", list.getChildAt(0).findViewById<TextView>(R.id.textMessage).text.toString())

        chat.binding.edtMessage.setText("Estou no portão")
        chat.binding.btnSend.performClick()
        // The sent message is appended as the second row, after the driver's.
        waitUntil { list.childCount == 2 }
        assertEquals("Estou no portão", list.getChildAt(1).findViewById<TextView>(R.id.textMessage).text.toString())
    }

    @Test
    fun anEmptyMessageIsNotSent() {
        val ride = newRide()
        dispatch.accept(ride, 77)
        following(ride)
        val chat = chat()

        chat.binding.btnSend.performClick()

        // With an empty field, the send only sets the field's error, and no dialog may be left
        // showing.
        assertEquals(chat.getString(R.string.field_required), chat.binding.edtMessage.error)
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun cancelARideWithAReason() {
        val ride = newRide()
        following(ride)
        content.floatCancel.performClick()
        // A confirmation dialog comes before the cancel screen opens.
        dialog().press()

        val cancel = opened(main, CancelActivity::class.java)
        // Four reasons are listed, and the third row is picked.
        waitUntil { cancel.binding.listView.childCount == 4 }
        cancel.binding.listView.getChildAt(2).findViewById<View>(R.id.radioReason).performClick()
        cancel.binding.textMotive.setText("Vou a pé")
        cancel.binding.btnCancelRide.performClick()
        returned(cancel, main)

        assertEquals("1", main.currentStep)
        // Dispatch records the cancellation as "3 Vou a pé", with the typed motive after the
        // chosen reason.
        assertEquals("3 Vou a pé", dispatch.describe(ride)["cancelReason"])
    }

    @Test
    fun aRideIsNotCancelledWithoutAReason() {
        val ride = newRide()
        following(ride)
        content.floatCancel.performClick()
        dialog().press()
        // Pressed before the reasons are listed
        val cancel = Robolectric.buildActivity(CancelActivity::class.java, nextStarted(main, CancelActivity::class.java)).create().get()

        cancel.binding.btnCancelRide.performClick()

        assertEquals(cancel.getString(R.string.choose_cancel_reason), ShadowToast.getTextOfLatestToast())
        assertFalse(cancel.isFinishing)
        // The ride keeps status 1 in dispatch.
        assertEquals(1, dispatch.describe(ride)["status"])
    }

    @Test
    fun rateAFinishedRide() {
        ratingOffered()

        val rating = opened(main, RatingActivity::class.java)
        val sheet = rating.supportFragmentManager.fragments.single() as RatingBottomSheetFragment
        waitUntil { sheet.binding.ratingStart4.visibility == View.VISIBLE }
        // The ride, the driver and the vehicle, one page each
        repeat(3) {
            sheet.binding.ratingStart4.performClick()
            sheet.binding.sendRating.performClick()
        }
        returned(rating, main)

        // The rating screen ends with result code 19, after which main is back on step "1".
        assertEquals(19, shadowOf(rating).resultCode)
        assertEquals("1", main.currentStep)
    }

    @Test
    fun aRatingSendsOnlyTheNotesOfItsStars() {
        val ride = ratingOffered()
        // This screen is created and started, but the send is pressed before its questions are
        // listed.
        val rating = Robolectric.buildActivity(RatingActivity::class.java, nextStarted(main, RatingActivity::class.java)).create().start().get()
        val sheet = rating.supportFragmentManager.fragments.single() as RatingBottomSheetFragment
        // Pressed before the questions are listed
        sheet.binding.sendRating.performClick()

        waitUntil { sheet.binding.ratingStart4.visibility == View.VISIBLE }
        sheet.binding.ratingStart4.performClick()
        // The option is picked under four stars. Choosing two stars afterwards drops it, and the
        // later pages send nothing, so only one note remains.
        sheet.binding.ratingOption1.performClick()
        sheet.binding.ratingStart2.performClick()
        repeat(3) { sheet.binding.sendRating.performClick() }
        returned(rating, main)

        assertEquals(mapOf("C" to "2 "), dispatch.describe(ride)["rating"])
    }

    @Test
    fun seeARideAndShareItsLink() {
        val ride = newRide()
        dispatch.accept(ride, 77)
        following(ride)
        content.floatInfo.performClick()

        val details = opened(main, RideDetailsActivity::class.java)
        waitUntil { details.binding.btnShare.isShown && details.binding.textOrigin.text.isNotEmpty() }
        // The details show the ride's origin, Rua XV de Novembro.
        assertTrue(details.binding.textOrigin.text.contains("Rua XV de Novembro"))
        details.binding.btnShare.performClick()

        // The share starts a chooser, and the intent it wraps carries the link as EXTRA_TEXT.
        val send = nextStarted(details).getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The link ends with the ride's id.
        assertEquals("https://portal.cooperaco.example/acompanhar/$ride", send.getStringExtra(Intent.EXTRA_TEXT))
    }
}
