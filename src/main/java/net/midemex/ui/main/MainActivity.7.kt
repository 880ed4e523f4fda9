package net.midemex.ui.main

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.view.View.VISIBLE
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.google.maps.android.SphericalUtil
import com.stanfy.gsonxml.GsonXmlBuilder
import com.stanfy.gsonxml.XmlParserCreator
import java.io.Serializable
import java.text.SimpleDateFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.enums.VehicleType
import net.midemex.helpers.ConnectivityReceiver
import net.midemex.model.CarMarkerModel
import net.midemex.model.ChatModel
import net.midemex.model.EstimatedRate
import net.midemex.model.GenericModel
import net.midemex.model.PushMapper
import net.midemex.model.XmppMapper
import net.midemex.model.XmppMsgMapper
import net.midemex.service.AttendanceService
import net.midemex.service.SolicitationService
import net.midemex.service.UserService
import net.midemex.util.Utils
import org.xmlpull.v1.XmlPullParserFactory

class MainActivity : AppCompatActivity(), OnMapReadyCallback, MainMvpView, NavigationView.OnNavigationItemSelectedListener, ConnectivityReceiver.ConnectivityReceiverListener {

    private val TAG = this.javaClass.simpleName

    lateinit var mMainPresenter : MainPresenter<MainMvpView>
    internal lateinit var dataManager: DataManager
    internal lateinit var solicitationService: SolicitationService
    internal lateinit var userService: UserService
    private lateinit var attendanceService: AttendanceService

    private var icon_car: Bitmap? = null
    private var icon_moto: Bitmap? = null
    private var icon_tow_truck: Bitmap? = null
    private var vehicleType: String? = null


    @SuppressLint("SetTextI18n")
    fun checkSchedule(schedule: Boolean) {
        if (schedule) {
            val sdf = SimpleDateFormat("dd/MM/yy HH:mm")
            val scheduleDate = attendanceService.getScheduledDate()
            // Uses the device's default locale and time zone for the scheduled date, e.g.
            // "05/03/24 14:30".
            activityMainBinding.appBarMain.contentMain.btnScheduleText.text = sdf.format(scheduleDate)

            // The estimate is recomputed only when a destination is already set, since it depends
            // on a route.
            if (mapHelper.destinationAddressModel.isSet) {
                lifecycleScope.launch {
                    this@MainActivity.checkEstimativeType()
                }
            }
        } else {
            activityMainBinding.appBarMain.contentMain.btnScheduleText.text = this.resources.getString(R.string.schedule)
        }
    }

    suspend fun checkEstimativeType() {
        // Remembers the currently selected category before the layout is rebuilt, so the selection
        // can be restored.
        if(mMainPresenter.recyclerIsSet) {
            mMainPresenter.setLastCategoryPos(mMainPresenter.categoryAdapter.selectedCategoryIndex)
        }
        createCategoryLayout()
    }

    @SuppressLint("SetTextI18n")
    fun getRouteValue() {
        attendanceService.getEstimatedRate(this, mapHelper) { returned ->
            if (!returned.success) {
                Utils.showBasicDialog(this,getString(R.string.attention),returned.message){}
            } else {
                // On success only the first element of dataList is read.
                val estimatedRateService = returned.dataList[0] as EstimatedRate
                // Without a final average value nothing is shown or stored, and the estimate flag
                // stays unchanged.
                if (estimatedRateService.vlMedioFinal == null) {
                    Toast.makeText(this, this.resources.getString(R.string.error_rate), Toast.LENGTH_SHORT).show()
                    return@getEstimatedRate
                }
                // The estimate flag is set before the amount is stored.
                attendanceService.setEstimatedValue(true)
                // The currency falls back to "R$" when the "moeda_padrao" config is absent.
                var currentCurrency = configService.getConfigWithName("moeda_padrao") ?: "R$"
                var estimativePrice = this.resources.getString(R.string.estimated_value) +": "+ currentCurrency +" <strong>"+estimatedRateService.vlMedioFinal+"</strong>*"
                Utils.textViewHtml(activityMainBinding.appBarMain.contentMain.textEstimativeRate,estimativePrice)

                attendanceService.setEstimatedValue(estimatedRateService.vlMedioFinal)
                attendanceService.setEstimatedDistance(estimatedRateService.nrDistancia)
                attendanceService.setCdTaximeterValueEstimated(estimatedRateService.cdTaximetroValorEstimado)

                this.checkEstimativeText(true)
                val dsTrajetoLatLng =  estimatedRateService.dsTrajetoLatLng
                if (dsTrajetoLatLng != "" && dsTrajetoLatLng != null) {
                    val lineOptions: MutableList<List<LatLng>> = mutableListOf()
                    // The route arrives as "lat,lng;lat,lng;…"; each pair becomes one LatLng, and
                    // all points form a single polyline. A malformed pair throws here.
                    val latLngStr: Array<String> = dsTrajetoLatLng.split(";").toTypedArray()

                    val points: MutableList<LatLng> = mutableListOf()

                    for (pt in latLngStr) {
                        val ll = pt.split(",").toTypedArray()
                        points.add(LatLng(ll[0].toDouble(), ll[1].toDouble()))
                    }
                    lineOptions.add(points)

                    mapHelper.setRoutePath(lineOptions, true)
                }
            }
        }
    }


    override fun getVehicle() {

        // Without a start latitude there is no centre for the search box, so no request is sent;
        // lng is assumed set whenever lat is.
        if (mapHelper.initAddressModel.lat == null) return

        val radius = 1504.52
        val lat = mapHelper.initAddressModel.lat
        val lng = mapHelper.initAddressModel.lng
        val lngLat = LatLng(lat!!, lng!!)
        // The box is a square centred on the start point: offsetting radius·√2 along the 225° and
        // 45° diagonals puts each corner radius metres from the centre on both axes, so the
        // square's half-side is 1504.52 m.
        val southWest = SphericalUtil.computeOffset(lngLat, radius * Math.sqrt(2.0), 225.0)
        val northEast = SphericalUtil.computeOffset(lngLat, radius * Math.sqrt(2.0), 45.0)
        // Polygon is sent as "neLat,neLng;swLat,swLng", north-east corner first, separated by a
        // semicolon.
        val boundingBoxString = "${northEast.latitude},${northEast.longitude};${southWest.latitude},${southWest.longitude}"
        val jabberId = dataManager.jabberId ?: ""

        // Ride vehicle type first, then the configured default, otherwise "1"
        var categoryVehicle = "1"
        // An empty or null ride vehicle type counts as unset.
        val rideVehicleType = solicitationService.rideInfo.cdTipoVeiculo
        if (rideVehicleType != "" && rideVehicleType != null) {
            categoryVehicle = rideVehicleType
        } else {
            // A missing "tipo_veiculo" config leaves the default "1".
            configService.getConfigWithName("tipo_veiculo")?.let { categoryVehicle = it }
        }

        val map: Map<String, Any> = mapOf(
            "dsJabberID" to jabberId,
            "nrLatitude" to lat,
            "nrLongitude" to lng,
            "cdCorrida" to "",
            "dsPoligono" to boundingBoxString,
            "cdTipoOrigem" to 6,
            "cdVersao" to "8.50",
            "cdFilial" to "449",
            "cdApp" to configService.cdApp,
            "uiAPP" to "YOUR_APP_UUID",
            "cdTipoVeiculo" to categoryVehicle
        )

        val envelope = GenericModel().reqMotoPosicao(map)

        // The request runs on the IO dispatcher in a scope not tied to the activity lifecycle, so
        // it can outlive the activity.
        CoroutineScope(Dispatchers.IO).launch {
            vehicleRequest(categoryVehicle, this@MainActivity,this@MainActivity, envelope)
        }
    }

    private fun resizeMapIcons(name: String, width: Float, height: Float): Bitmap {
        // Looks up the drawable by name at runtime; an unknown name gives id 0, so decodeResource
        // returns null and createScaledBitmap fails.
        val imageBitmap = BitmapFactory.decodeResource(this.resources, this.resources.getIdentifier(name, "drawable", this.packageName))
        val resizedBitmap = Bitmap.createScaledBitmap(imageBitmap, Utils.convertDpToPixel(width, this), Utils.convertDpToPixel(height, this), false)
        return resizedBitmap
    }


    fun receivedMessage(body: Serializable) {

        // The cast throws ClassCastException if the body is not a PushMapper.
        val push = body as PushMapper
        solicitationService.receivedPushMessage(push, this )
    }

    fun newChatMessage(message: ChatModel) {
        solicitationService.arrayChat.add(message)
        activityMainBinding.appBarMain.contentMain.buttonBubbleChat.visibility = VISIBLE
    }

    /**
     * Registra um novo jabberId no servidor e armazena no
     * DataManager. Ao receber uma resposta positiva,
     * solicita os veículos próximos.
     *
     * @param id        JabberID a ser registrado
     */


    fun registerJabberId(id: String) {
        // The id is stored before the server call, so it is kept even when registration fails.
        dataManager.jabberId = id
        userService.registerJabberId(id) {
            success ->
            if (success.success) {
                // Nearby vehicles are requested only after the server confirms registration.
                this.getVehicle()
            }
        }
    }

    fun activitiesXML(body: String) {

        val parserCreator = XmlParserCreator {
            val factory = XmlPullParserFactory.newInstance()
            factory.newPullParser()
        }

        val gsonXml = GsonXmlBuilder()
            .setXmlParserCreator(parserCreator)
            .create()

        val xmppMsgModel = gsonXml.fromXml<XmppMsgMapper>(body, XmppMsgMapper::class.java)
        // The raw XML is kept on the model alongside the parsed fields.
        xmppMsgModel.cValues = body

        val push = PushMapper(xmppMsgModel)
        solicitationService.receivedPushMessage(push, this )
    }


    /**
     * Move o marcador do veículo recebido.
     * Os dados do veiculo e status do servico são esperados no formato Json.
     * Utiliza-se Model XmppMapper para implemetação
     *
     * @param body String body
     */

    fun updateMarker(body: String) {
        if(body.length == 0) return

        try {
            val carMap = Gson().fromJson(body, Array<XmppMapper>::class.java)
            // Only the first element of the array is used, and only when fx or tv equals 1.
            if(carMap[0].fx == 1 || carMap[0].tv == 1) {
                val carRotate = CarMarkerModel(
                    mapOf(
                        "lat" to carMap[0].lt,
                        "lng" to carMap[0].lg,
                        "cp" to carMap[0].cp,
                        "cf" to carMap[0].cf,
                        "cs" to carMap[0].cs,
                        "fx" to carMap[0].fx,
                        "tv" to carMap[0].tv,
                        "statusType" to (carMap[0].st ?: "")
                    )
                )

                // An empty or null vehicle type keeps the last known one, so the icon stays the
                // same between messages.
                if(carRotate.tv != "" && carRotate.tv != null) {
                    vehicleType = carRotate.tv
                }

                // Messages may arrive before the presenter is set up; they are dropped until then.
                if (this::mMainPresenter.isInitialized) {

                    // Any type other than motorcycle or tow truck, including none yet, uses the
                    // car icon; the chosen icon must already be loaded or the !! throws, which the
                    // catch below logs.
                    if(vehicleType == VehicleType.MOTORCYCLE.type)
                        mMainPresenter.moveMarker(mapHelper.mMap, carRotate,icon_moto!!)
                    else if(vehicleType == VehicleType.TOW_TRUCK.type)
                        mMainPresenter.moveMarker(mapHelper.mMap, carRotate,icon_tow_truck!!)
                    else
                        mMainPresenter.moveMarker(mapHelper.mMap, carRotate,icon_car!!)
                }
            }
        } catch (e: Exception) {
            // Parse errors, an empty array and a missing icon are all logged and the update is
            // skipped.
            Log.e(TAG, "Error $e")
        }
    }

       
}
