package net.midemex.ui.cancel

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.databinding.ActivityCancelBinding
import net.midemex.util.Constants

/**
 * Cancels the ride in idRide with one of the server's reasons; answers 35 with the ride id.
 */
class CancelActivity : AppCompatActivity(), CancelMvpView {

    lateinit var binding: ActivityCancelBinding
    private lateinit var presenter: CancelPresenter<CancelMvpView>
    private var idRide = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCancelBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(R.string.cancel_ride)

        // 0 when the caller gave no idRide extra. It is passed as-is to cancelRide.
        idRide = intent.getIntExtra("idRide", 0)

        presenter = CancelPresenter((application as MvpApp).dataManager)
        presenter.onAttach(this)
        presenter.getCancelOptions(this)

        binding.btnCancelRide.setOnClickListener {
            // Until the reasons are listed there is no reason to send (and no selection to read)
            if (binding.listView.adapter?.isEmpty != false) {
                Toast.makeText(this, getString(R.string.choose_cancel_reason), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            presenter.cancelRide(this, idRide, presenter.selectedReason)
        }
    }

    override fun closeRunnig(msg: String, idRide: Int) {
        // msg is not used. The id handed in by the callback, which is the one cancelRide was
        // given, goes back with result 35.
        setResult(Constants.RESULT_CANCEL_CODE, Intent().putExtra("idRide", idRide))
        finish()
    }
}
