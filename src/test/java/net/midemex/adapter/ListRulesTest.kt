/*
 * Both adapters are tested on a bare AppCompatActivity, with rows built straight from them and no
 * screen around them. A ListView is laid out by hand to get the cancel reasons' radio buttons.
 * Ride rows come from calling onCreateViewHolder and onBindViewHolder directly. The checks cover a
 * single choice among the cancel reasons, and which labels, buttons and click callbacks each ride
 * adapter gives a row.
 */
package net.midemex.adapter

import android.view.View
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.RadioButton
import androidx.appcompat.app.AppCompatActivity
import net.midemex.AppTest
import net.midemex.R
import net.midemex.databinding.ListItemRideBinding
import net.midemex.enums.RidesType
import net.midemex.model.RidesModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** The rules of the lists' adapters that the ride and cancel screens rest on. */
class ListRulesTest : AppTest() {

    private val activity by lazy { Robolectric.buildActivity(AppCompatActivity::class.java).setup().get() }

    @Test
    fun aCancelReasonTappedIsTheOnlyOneChosen() {
        val adapter = CancelReasonAdapter(activity, mutableListOf(CancelReasonItem("Demorou"), CancelReasonItem("Vou a pé")), -1)
        val list = ListView(activity).apply { this.adapter = adapter }
        // The ListView has no parent, so only this measure and layout create its rows; doing it
        // again before each lookup returns the rows as bound after the previous click.
        fun radio(position: Int): RadioButton {
            list.measure(0, 0)
            list.layout(0, 0, 1080, 1920)
            return list.getChildAt(position).findViewById(R.id.radioReason)
        }
        radio(0).performClick()
        // The second tap has to take the check off the first row, so the selected index moves from
        // 0 to 1.
        radio(1).performClick()
        assertEquals(1, adapter.getSelectedIdx())
        assertFalse(radio(0).isChecked)
        assertTrue(radio(1).isChecked)
    }

    @Test
    fun aRideRowShowsItsEndsAndOnlyTheSharedListItsButtons() {
        val shared = RidesModel().apply { dsEnderecoOrigem = "Rua XV de Novembro, 100"; dsEnderecoDestino = "Avenida Sete de Setembro" }
        val own = RidesModel().apply { dsEnderecoOrigem = "Rua XV de Novembro, 100"; dsEnderecoDestino = "" }
        var clicked: RidesModel? = null
        fun row(adapter: RidesListAdapter): ListItemRideBinding {
            val holder = adapter.onCreateViewHolder(FrameLayout(activity), 0)
            adapter.onBindViewHolder(holder, 0)
            return holder.binding
        }

        // The shared list's adapter, with a no-op for each of its three callbacks, shows the
        // destination as the destination label, a colon and the address.
        val sharedRow = row(RidesListAdapter(listOf(shared), activity, RidesType.SHARE, "", {}, {}, {}))
        assertEquals("${activity.getString(R.string.destination)}: Avenida Sete de Setembro", sharedRow.textDestination.text.toString())
        assertEquals(View.VISIBLE, sharedRow.layoutButtons.visibility)

        // The first callback receives the tapped row's model; assertSame shows it is the very
        // instance that was passed in.
        val ownRow = row(ScheduledRidesListAdapter(listOf(own), activity, { clicked = it }, {}, {}))
        assertEquals("${activity.getString(R.string.initial)}: Rua XV de Novembro, 100", ownRow.textOrigin.text.toString())
        // With an empty destination, this adapter hides the destination line entirely.
        assertEquals(View.GONE, ownRow.textDestination.visibility)
        assertEquals(View.GONE, ownRow.layoutButtons.visibility)
        ownRow.root.performClick()
        assertSame(own, clicked)
    }
}
