package net.midemex

import android.app.Application
import net.midemex.data.DataManager
import net.midemex.model.AddressModel
import net.midemex.service.AttendanceService
import net.midemex.service.ClassificatorsFormService
import net.midemex.service.ConfigService
import net.midemex.service.SolicitationService
import net.midemex.service.SurveyService

/**
 * Holds the one store, configuration and ride state that every screen shares, and starts loading
 * the branch's parameters as the app starts; the splash screen waits for them.
 */
class MvpApp : Application() {

    lateinit var dataManager: DataManager
    lateinit var configService: ConfigService
    lateinit var attendanceService: AttendanceService
    lateinit var solicitationService: SolicitationService
    val classificatorsFormService = ClassificatorsFormService()

    // The survey of the category being requested, handed from the main screen to the survey screen
    var surveyService: SurveyService? = null
        private set

    // Start and destination of the ride being requested, shared by reference with the map
    var initAddressModel = AddressModel("init")
    var destinationAddressModel = AddressModel("destiny")

    override fun onCreate() {
        super.onCreate()
        // Data manager and config come first, since both services are built from them.
        dataManager = DataManager(this)
        configService = ConfigService(this)
        attendanceService = AttendanceService(dataManager, configService)
        solicitationService = SolicitationService(dataManager, configService)

        // The result is not used here; the call only starts the load.
        configService.getInitialParameters { }
    }

    fun setSurveyService(surveyService: SurveyService) {
        this.surveyService = surveyService
    }
}
