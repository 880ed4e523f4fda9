/*
 * Shows a ride-rating form in a bottom sheet, with one page for each rating type ("C", "M", "V"),
 * up to five stars and up to six note buttons. onCreateView wires the views and calls
 * getRatingOptions, which requests the rating items from the web service. setRatingData groups the
 * response into RatingModel pages with levels and notes. setupPopUp then seeds the per-type maps
 * from the ride details, and updateUI draws the page at currentIndex. The maps rating,
 * selectFields, avaliationText and answers are keyed by type and shared by every handler. The send
 * button moves through the pages, and on the last page sendToWS posts all of them, runs callback
 * and dismisses the sheet.
 */
package net.midemex.fragments

import android.app.Activity
import android.content.res.ColorStateList
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.doOnNextLayout

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.squareup.picasso.Picasso

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.databinding.ActivityRatingBinding
import net.midemex.model.GenericModel
import net.midemex.model.ItemRatingModel
import net.midemex.model.RatingLevelModel
import net.midemex.model.RatingModel
import net.midemex.model.RatingNotes
import net.midemex.model.RideDetailModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.util.Utils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * activity supplies the application services and the context for colors and toasts. objectDetails
 * carries ratings already saved for the ride. callback runs only after the server accepts the
 * rating.
 */
class RatingBottomSheetFragment(
    private val activity: Activity,
    private val idRide: Int,
    private val objectDetails: RideDetailModel?,
    private val callback: () -> Unit
) : BottomSheetDialogFragment() {
    lateinit var binding: ActivityRatingBinding
    /**
     * Index into ratingDataMaster of the page on screen, raised only by sendRating. setRatingData,
     * setupPopUp and checkStarts each declare a local of the same name that leaves this field
     * untouched.
     */
    var currentIndex = 0
    private lateinit var dataManager: DataManager
    private var mObjectDetails: RideDetailModel? = null
    /**
     * Set true when any item has a non-empty stComentarioAvaliacao; if none does, setupPopUp hides
     * textRating.
     */
    private var showCommentary = false
    private var arrayRating = ArrayList<ItemRatingModel>()
    var ratingData: ArrayList<RatingModel> = ArrayList()
    /**
     * setRatingData assigns ratingData itself here, so after loading both names refer to one list.
     */
    var ratingDataMaster: ArrayList<RatingModel> = ArrayList()
    var driverUrl: String = ""
    /**
     * Type of the previous item, used while grouping items into pages.
     */
    var lastType: String = ""
    /**
     * Stars chosen per type. The value stays -1 for a type with no page in the data, while
     * setupPopUp sets 0 for every type it finds. sendToWS sends "" for -1 and the number
     * otherwise, so 0 is sent as 0.
     */
    var rating: MutableMap<String, Int?> = mutableMapOf(
        "C" to -1,
        "M" to -1,
        "V" to -1
    )
    private var currentType = "C"
    private val arrayStars: ArrayList<ImageButton> = ArrayList()
    private val arrayButtons: ArrayList<Button> = ArrayList()
    /**
     * One slot per note button for each type, holding the chosen note's id as a string or "" when
     * the note is not chosen. Slot index equals button index.
     */
    private val selectFields: MutableMap<String, ArrayList<String>> = mutableMapOf(
        "C" to arrayListOf(),
        "M" to arrayListOf(),
        "V" to arrayListOf()
    )

    /**
     * Free-text comment per type, seeded from the ride details and saved from textRating whenever
     * the user leaves a page.
     */
    private val avaliationText: MutableMap<String, String> = mutableMapOf(
        "C" to "",
        "M" to "",
        "V" to ""
    )

    /**
     * Answer text saved earlier for each type; checkRatingNotes selects a note whose name occurs
     * anywhere in it.
     */
    private val answers: MutableMap<String, String?> = mutableMapOf(
        "C" to "",
        "M" to "",
        "V" to ""
    )

    /**
     * Read when the fragment object is constructed, so it relies on the constructor's activity
     * rather than on attachment.
     */
    val configService = (activity.application as MvpApp).configService

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The layout carries both an app bar and a sheet bar; only the sheet bar is shown here.
        binding = ActivityRatingBinding.inflate(inflater, container, false)

        binding.appbar.visibility = View.GONE
        binding.bottomSheetBar.visibility = View.VISIBLE
        // Must be set before getRatingOptions, because getOptions reads the login data through it.
        dataManager = (activity.application as MvpApp).dataManager
        binding.btnCancel.setOnClickListener {
            dismiss()
        }
        getRatingOptions(idRide)

        // Ajusta as margens do scroll conforme os insets do sistema
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // btnCancel.height only means something after layout, so the margins are set at once
            // when the bar has been laid out with no layout pending, and otherwise on its next
            // layout. Example: a 48px navigation bar and a 120px button give a 168px bottom
            // margin.
            if (binding.bottomSheetBar.isLaidOut && !binding.bottomSheetBar.isLayoutRequested) {
                // layout já está medido, aplique margens
                val lp = binding.scrollView.layoutParams as ViewGroup.MarginLayoutParams
                lp.bottomMargin = systemInsets.bottom + binding.btnCancel.height
                lp.topMargin = systemInsets.top
                binding.scrollView.layoutParams = lp
            } else {
                binding.bottomSheetBar.doOnNextLayout {
                    val lp = binding.scrollView.layoutParams as ViewGroup.MarginLayoutParams
                    lp.bottomMargin = systemInsets.bottom + binding.btnCancel.height
                    lp.topMargin = systemInsets.top
                    binding.scrollView.layoutParams = lp
                }
            }
            insets
        }

        return binding.root
    }

    override fun onStart() {
        super.onStart()

        // Posting waits until the sheet container is attached. The sheet then opens fully
        // expanded, and because skipCollapsed is set, dragging it down hides it instead of leaving
        // it in the collapsed state.
        dialog?.run {
            val bottomSheet = findViewById<FrameLayout>(R.id.design_bottom_sheet)
            bottomSheet?.run {
                post {
                    val bottomSheetBehavior = BottomSheetBehavior.from(this)
                    bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                    bottomSheetBehavior.skipCollapsed = true
                }
            }
        }
    }

    /**
     * The position in arrayStars gives the star count, so index i stands for i + 1 stars. Every
     * star starts hidden, and setupPopUp shows as many as there are levels.
     */
    private fun getRatingOptions(idRide: Int) {
        mObjectDetails = objectDetails

        // init stars
        arrayStars.add(binding.ratingStart1)
        arrayStars.add(binding.ratingStart2)
        arrayStars.add(binding.ratingStart3)
        arrayStars.add(binding.ratingStart4)
        arrayStars.add(binding.ratingStart5)

        arrayButtons.add(binding.ratingOption1)
        arrayButtons.add(binding.ratingOption2)
        arrayButtons.add(binding.ratingOption3)
        arrayButtons.add(binding.ratingOption4)
        arrayButtons.add(binding.ratingOption5)
        arrayButtons.add(binding.ratingOption6)

        arrayStars.forEachIndexed { i, e ->
            e.visibility = View.GONE
            e.setOnClickListener {
                // Tapping the third star stores 3 for the page's type.
                rating[currentType] = (i + 1)
                // The notes belong to a level; another level starts with none chosen
                selectFields[currentType]!!.fill("")
                checkStarts()
            }
        }

        arrayButtons.forEachIndexed { i, e ->
            e.setOnClickListener { tapButton(i, e) }
        }

        // getOptions only reads login and config data and then enqueues the call, so the result
        // arrives in the Retrofit callback, not in this coroutine.
        CoroutineScope(Dispatchers.IO).launch {
            getOptions(idRide)
        }

        // A tap before the options have loaded does nothing; see sendRating.
        binding.sendRating.setOnClickListener {
            sendRating(idRide)
        }
    }

    private fun getOptions(idRide: Int?) {
        val dataLogin = dataManager.getDataLogin_2()

        var dominio = configService.getConfigWithName("link_perfil") ?: "https://portal.example"
        val locale: Locale = Utils.getCurrentLocale(activity.applicationContext)

        val objParams: Map<String, Any?> = mapOf(
            "cdFilial" to configService.cdFilial,
            "cdApp" to configService.cdApp,
            "cdCorrida" to idRide,
            "cdTipoOrigem" to "6",
            "cdPessoaCliente" to dataLogin.pessoaCliente,
            "dsDNS" to dominio.replace("https://", "").replace("http://", ""),
            "cdPaisTraducao" to Utils.getCountryCode(locale.language)
        )

        val objectToSend = GenericModel().getItemAvaliacao(objParams)
        RetrofitGenerator.getBaseInterfaceApi()
            .requestWS(objectToSend)
            .enqueue(object : Callback<GenericResponseEnvelope> {
                override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                    t.message?.run { Log.e("getOptions", t.message.toString()) }
                }

                override fun onResponse(
                    call: Call<GenericResponseEnvelope>,
                    response: Response<GenericResponseEnvelope>
                ) {
                    // Only a non-null body is used. On failure the error is just logged, and the
                    // stars stay hidden with no page built.
                    val envelope = response.body()
                    envelope?.run {
                        arrayRating = this.body.getItemRatingResponse.getItemRatingResult
                        setRatingData()
                    }
                }
            })
    }

    /**
     * Items must arrive grouped by tpAvaliacao: a new page starts on the first item and on each
     * change of type, so the types C, C, M, C give three pages. A level is appended only while the
     * page has fewer levels than cdTipoAvaliacaoNivel. For example, items at levels 1, 1 and 2 add
     * two levels. Each item with a description adds a note to level cdTipoAvaliacaoNivel of its
     * page.
     */
    private fun setRatingData() {
        var currentIndex = 0

        arrayRating.forEach {
            val tpAvaliacao = it.tpAvaliacao
            val cdTipoAvaliacaoNivel = it.cdTipoAvaliacaoNivel

            if (it.stComentarioAvaliacao != "" && it.stComentarioAvaliacao != null) {
                showCommentary = true
            }
            if (driverUrl == "" && it.dsMotoristaFotoURL != "" && it.dsMotoristaFotoURL != null) {
                driverUrl = it.dsMotoristaFotoURL.toString()
            }

            if (currentIndex == 0 || tpAvaliacao != lastType) {
                lastType = tpAvaliacao
                ratingData.add(RatingModel(tpAvaliacao!!))
                currentIndex++
            }

            if (ratingData.size > currentIndex - 1) {
                if (ratingData[currentIndex - 1].levels.size < cdTipoAvaliacaoNivel) {
                    ratingData[currentIndex - 1].levels.add(
                        RatingLevelModel(it.dsTipoAvaliacaoNivel!!, it.dsPergunta!!)
                    )
                }
            }

            val cdTipoAvaliacaoItem = it.cdTipoAvaliacaoItem
            val dsTipoAvaliacaoItem = it.dsTipoAvaliacaoItem ?: ""
            if (dsTipoAvaliacaoItem != "") {
                ratingData[currentIndex - 1].levels[cdTipoAvaliacaoNivel - 1].notes.add(
                    RatingNotes(cdTipoAvaliacaoItem, dsTipoAvaliacaoItem)
                )
            }
        }

        ratingDataMaster = ratingData
        setupPopUp()
    }

    /**
     * Slots are sized from each page's first-level notes. Stars are never hidden here, so every
     * page shows as many stars as the page with the most levels: with C at five levels and M at
     * three, both pages show five.
     */
    private fun setupPopUp() {
        var currentIndex = 0
        ratingDataMaster.forEach { itm ->
            val type = itm.type
            val firstLevelNotes = itm.levels[0].notes
            for (i in firstLevelNotes) {
                selectFields[type]!!.add("")
            }
            rating[type] = 0

            currentIndex = 0
            itm.levels.forEach { _ ->
                arrayStars[currentIndex].visibility = View.VISIBLE
                currentIndex++
            }
        }

        if (!showCommentary) binding.textRating.visibility = View.GONE

        // Saved ratings replace the 0 set above only when they are present and not "0". Saved
        // answers and comments fall back to "".
        mObjectDetails?.let {
            if (it.nrAvaliacao != null && it.nrAvaliacao != "" && it.nrAvaliacao != "0")
                rating["C"] = it.nrAvaliacao.toInt()

            if (it.nrAvaliacaoM != null && it.nrAvaliacaoM != "" && it.nrAvaliacaoM != "0")
                rating["M"] = it.nrAvaliacaoM.toInt()

            if (it.nrAvaliacaoV != null && it.nrAvaliacaoV != "" && it.nrAvaliacaoV != "0")
                rating["V"] = it.nrAvaliacaoV.toInt()

            answers["C"] = it.dsAvaliacaoResposta ?: ""
            answers["M"] = it.dsAvaliacaoRespostaM ?: ""
            answers["V"] = it.dsAvaliacaoRespostaV ?: ""

            avaliationText["C"] = it.dsAvaliacao ?: ""
            avaliationText["M"] = it.dsAvaliacaoM ?: ""
            avaliationText["V"] = it.dsAvaliacaoV ?: ""
        }

        updateUI()
    }

    /**
     * Runs after each change of currentIndex. Type "V" and "M" get their own titles, and every
     * other type keeps the race title. When a driver photo URL exists, it is loaded again on every
     * call.
     */
    private fun updateUI() {
        var text = binding.root.resources.getString(R.string.race_rating)
        currentType = ratingDataMaster[currentIndex].type

        when (ratingDataMaster[currentIndex].type) {
            "V" -> text = binding.root.resources.getString(R.string.vehicle_rating)
            "M" -> text = binding.root.resources.getString(R.string.driver_rating)
        }

        checkStarts()

        val commentary = avaliationText[currentType]
        binding.textRating.setText(commentary)

        if (driverUrl != "") {
            Picasso
                .get()
                .load(driverUrl)
                .placeholder(R.drawable.icon_profile2)
                .resize(350, 350)
                .centerInside()
                .into(binding.ratingImage)
        }
        binding.titleSheet.setText(text)
    }

    /**
     * Tints the first `stars` of the five: with 3, stars 1 to 3 are lit and stars 4 and 5 are
     * dimmed. All note buttons are hidden, and checkRatingNotes shows again only those of the
     * chosen level.
     */
    private fun checkStarts() {
        val stars = rating[currentType] ?: 0
        var currentIndex = 0
        while (currentIndex < 5) {
            val starColor = if (currentIndex < stars) R.color.starColor else R.color.starColorDisabled
            arrayStars[currentIndex].imageTintList =
                ColorStateList.valueOf(ContextCompat.getColor(activity, starColor))
            currentIndex++
        }
        arrayButtons.forEach { it.visibility = View.GONE }
        checkRatingName()
        checkRatingNotes()
    }

    /**
     * With 0 stars nothing changes here, so ratingNote and ratingQuestion keep their previous text
     * and visibility. A star count above the page's level count is ignored in the same way.
     */
    private fun checkRatingName() {
        var stars = rating[currentType] ?: 0
        if (stars != 0) {
            stars -= 1
            if (ratingDataMaster[currentIndex].levels.size > stars) {
                binding.ratingNote.setText(ratingDataMaster[currentIndex].levels[stars].name)
                binding.ratingQuestion.setText(ratingDataMaster[currentIndex].levels[stars].question)
                binding.ratingNote.visibility = View.VISIBLE
                binding.ratingQuestion.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Buttons are filled in note order, one per note. A note is selected when its name is a
     * substring of the saved answer; for example, "Clean" matches "Clean car, Quiet". Its id is
     * then written to the slot. Because this runs on each redraw, notes found in the answer are
     * chosen again even right after a star tap has emptied the slots.
     */
    private fun checkRatingNotes() {
        val stars = rating[currentType] ?: 0
        if (stars != 0) {
            val levelIndex = stars - 1
            if (ratingDataMaster[currentIndex].levels.size > levelIndex) {
                var buttonIndex = 0
                ratingDataMaster[currentIndex].levels[levelIndex].notes.forEach {
                    val button = arrayButtons[buttonIndex]
                    button.visibility = View.VISIBLE
                    button.setText(it.name)
                    if (answers[currentType] != "") {
                        val value = answers[currentType]!!
                        if (value.indexOf(it.name) > -1) {
                            buttonSelect(button)
                            selectFields[currentType]!![buttonIndex] = it.id.toString()
                        } else {
                            buttonUnselect(button)
                        }
                    } else {
                        buttonUnselect(button)
                    }
                    buttonIndex += 1
                }
            }
        }
    }

    /**
     * The button's tag is the only record of its state, and it is set by buttonSelect and
     * buttonUnselect. A tag of "0" selects the note and stores its id at the button's index; any
     * other tag clears that slot.
     */
    private fun tapButton(index: Int, button: Button) {
        val stars = rating[currentType] ?: 0
        val levelIndex = stars - 1
        // With no star chosen, levelIndex is -1 and this check still passes.
        if (ratingDataMaster[currentIndex].levels.size > levelIndex) {
            val tag = button.tag
            if (tag == "0") {
                val id = ratingDataMaster[currentIndex].levels[levelIndex].notes[index].id
                selectFields[currentType]!![index] = id.toString()
                buttonSelect(button)
            } else {
                selectFields[currentType]!![index] = ""
                buttonUnselect(button)
            }
        }
    }

    /**
     * The tag "1" is what tapButton later reads to unselect the button.
     */
    private fun buttonSelect(button: Button) {
        button.tag = "1"
        button.setBackgroundColor(
            context?.getColor(R.color.colorPrimary) ?: R.color.white
        )
        button.setTextColor(context?.getColor(R.color.textPrimaryColor) ?: R.color.white)
    }

    /**
     * The tag "0" is what tapButton later reads to select the button.
     */
    private fun buttonUnselect(button: Button) {
        button.tag = "0"
        button.setBackgroundColor(
            context?.getColor(android.R.color.transparent) ?: R.color.white
        )
        button.setTextColor(context?.getColor(R.color.colorPrimary) ?: R.color.white)
    }

    /**
     * textRating is one view shared by all pages, and updateUI overwrites it, so its text must be
     * saved for the current type before moving on. With three pages, taps on pages 0 and 1 advance
     * and the tap on page 2 sends.
     */
    private fun sendRating(idRide: Int) {
        // Until the options have loaded there is no page to rate
        if (ratingDataMaster.isEmpty()) return
        // The text is saved for the current type here.
        avaliationText[currentType] = binding.textRating.text.toString()
        if (currentIndex == ratingDataMaster.size - 1) {
            sendToWS(idRide)
        } else {
            currentIndex++
            updateUI()
        }
    }

    /**
     * Joins the chosen ids of each type into a comma-terminated list, so the slots ["4", "", "7"]
     * give "4,7,". A type with no chosen note sends "".
     */
    private fun sendToWS(idRide: Int) {
        val selects = mutableMapOf("C" to "", "M" to "", "V" to "")

        selectFields.forEach {
            it.value.forEach { s ->
                if (s != "") selects[it.key] = selects[it.key].toString() + s + ","
            }
        }

        val dataLogin = dataManager.getDataLogin_2()
        val locale: Locale = Utils.getCurrentLocale(activity.applicationContext)

        val objParams: Map<String, Any?> = mapOf(
            "cdCorrida" to idRide,
            "cdTipoOrigem" to "6",
            "dsUsuario" to dataLogin.email,
            "cdPessoaCliente" to dataLogin.pessoaCliente,
            "cdTipoAvaliacaoNivel" to (if (rating["C"]!! > -1) rating["C"] else ""),
            "dsAvaliacaoItem" to selects["C"],
            "cdTipoAvaliacaoNivelM" to (if (rating["M"]!! > -1) rating["M"] else ""),
            "dsAvaliacaoItemM" to selects["M"],
            "cdTipoAvaliacaoNivelV" to (if (rating["V"]!! > -1) rating["V"] else ""),
            "dsAvaliacaoItemV" to selects["V"],
            "nrChamado" to "",
            "dsAvaliacao" to avaliationText["C"],
            "dsAvaliacaoM" to avaliationText["M"],
            "dsAvaliacaoV" to avaliationText["V"],
            "cdPaisTraducao" to Utils.getCountryCode(locale.language)
        )

        val envelope = GenericModel().registraCorridaItemAvaliacao(objParams)

        RetrofitGenerator.getBaseInterfaceApi()
            .requestWS(envelope)
            .enqueue(object : Callback<GenericResponseEnvelope> {
                override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                    t.message?.run { Log.e("sendLogin", t.message.toString()) }
                    Toast.makeText(activity, activity.getString(R.string.server_error), Toast.LENGTH_SHORT).show()
                }

                override fun onResponse(
                    call: Call<GenericResponseEnvelope>,
                    response: Response<GenericResponseEnvelope>
                ) {
                    val envelope = response.body()
                    envelope?.run {
                        // Inside the inline run, this return leaves onResponse itself. A status of
                        // "0" therefore shows the server's message and keeps the sheet open, with
                        // no callback.
                        val envData = this.body.registerRatingResponse.registerRatingResult

                        envData.run {
                            if (this.status == "0") {
                                Utils.showBasicDialog(activity, activity.getString(R.string.attention),this.msg)
                                {}
                                return
                            }
                        }

                        Toast.makeText(
                            activity,
                            binding.root.resources.getString(R.string.rating_success),
                            Toast.LENGTH_SHORT
                        ).show()

                        // callback runs before the sheet is dismissed.
                        callback()

                        // A null body is passed to onFailure, which logs it and shows the
                        // server_error toast.
                        dismiss()
                    } ?: onFailure(call, Throwable())
                }
            })
    }
}
