package net.midemex.ui.main

import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper
import com.google.android.material.bottomsheet.BottomSheetBehavior
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.databinding.ContentMainBinding
import net.midemex.enums.CategoryLayoutOrientation
import net.midemex.enums.VehicleType
import net.midemex.helpers.CustomToast
import net.midemex.helpers.MapHelper
import net.midemex.model.CarMarkerModel
import net.midemex.model.Category
import net.midemex.model.ReturnModel
import net.midemex.network.RetrofitGenerator
import net.midemex.request.generic.RequestGenericEnvelope
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.service.AttendanceService
import net.midemex.util.Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// DRAWER AND FLOATING MENU ------------------------------------------------------------------- //

// The drawer starts this on an IO coroutine; the login screen is opened from the main thread.
suspend fun loginRoutine(activity: MainActivity) = withContext(Dispatchers.Main) {
    activity.openLoginActivity()
}

/**
 * Invoice data from the drawer: the same dialog a ride request asks for, for the selected payment
 * method or, with none yet, the credit card (code 9) whose presence shows this menu item.
 */
suspend fun invoiceInfoRoutine(activity: MainActivity) {
    val payment = (activity.application as MvpApp).attendanceService.selectedPayment
    // selectedPayment is null until a payment method is chosen, hence the fallback.
    activity.userService.dialogConfirmInvoiceData(activity, payment?.cdFormaPagamento ?: 9) {
        showInvoiceDataMessage(activity, it)
    }
}

// Invoice data of the followed ride's payment method (codes 9 and 16 show the button).
suspend fun openInvoicingData(activity: MainActivity) {
    // The floating menu is closed at once, without animation, before the dialog opens.
    activity.activityMainBinding.appBarMain.contentMain.floatingActionMenu.close(false)
    activity.userService.dialogConfirmInvoiceData(activity, activity.solicitationService.rideInfo.cdFormaPagamento) {
        showInvoiceDataMessage(activity, it)
    }
}

private fun showInvoiceDataMessage(activity: MainActivity, returned: ReturnModel) {
    // Only failures that carry a message are shown. Success and failures without a message show
    // nothing.
    if (!returned.success && !returned.message.isNullOrEmpty()) {
        Toast.makeText(activity, returned.message, Toast.LENGTH_LONG).show()
    }
}

// Without the coupon the ride is charged to the login's own client again, so the payment method
// and the categories with their estimates are checked for it.
suspend fun checkCouponStatus(activity: MainActivity) {
    activity.checkPayment()
    activity.checkEstimativeType()
}

// STEPS ------------------------------------------------------------------------------------- //

// Categories are reloaded next, which replaces the taximeter estimate shown so far.
fun mainLayoutStep(activity: MainActivity) {
    activity.activityMainBinding.appBarMain.contentMain.textEstimativeRate.visibility = View.GONE
    // Without the estimate row the sheet is shorter, so its peek is computed again.
    activity.mMainPresenter.calculateFrameBottom2ChildrenHeight()
}

// Entering step two: the payment and preference buttons show what still applies.
suspend fun setupStepTwoTask(activity: MainActivity) {
    activity.checkPayment()
    activity.checkPreferences()
}

// The payment methods and preferences offered depend on the category, so both are checked again.
suspend fun setCategorySelectedTask(activity: MainActivity) = setupStepTwoTask(activity)

// VEHICLES ---------------------------------------------------------------------------------- //

/**
 * Asks for the cars around the pickup, drawn with the icon of the vehicle type. The request runs
 * in a scope that outlives the activity, so a destroyed activity sends nothing; before onMapReady
 * (the jabber id can arrive first) there is no map to draw on either.
 */
suspend fun vehicleRequest(vehicleType: String, owner: LifecycleOwner, activity: MainActivity, model: RequestGenericEnvelope) = withContext(Dispatchers.Main) {
    // CREATED is the lowest state of a live owner, so only a destroyed activity returns here.
    if (!owner.lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) return@withContext
    if (!activity.mapHelper.isMapInitialized()) return@withContext

    // Any vehicle type other than motorcycle or tow truck is drawn with the car icon.
    val icon = when (vehicleType) {
        VehicleType.MOTORCYCLE.type -> activity.icon_moto
        VehicleType.TOW_TRUCK.type -> activity.icon_tow_truck
        else -> activity.icon_car
    }
    activity.mMainPresenter.getVehicles(activity, model, activity.mapHelper.mMap, icon!!)
}

// The 30 s poll builds the request again from the current pickup.
suspend fun vehicleRefresh(presenter: MainPresenter<*>) = withContext(Dispatchers.Main) {
    presenter.mActivity.getVehicle()
}

// Cars in dispute (status "279") blink: the marker fades in and out every 300 ms until its
// handler is cleared.
fun moveMarkerRunnable(marker: CarMarkerModel, handler: Handler): Runnable = object : Runnable {
    override fun run() {
        // Full alpha goes to 0.4 and anything below 1 goes back to 1, so the marker alternates 1,
        // 0.4, 1, ...
        marker.marker.alpha = if (marker.marker.alpha < 1f) 1f else 0.4f
        // The runnable reposts itself, so it runs until its callbacks are removed from the
        // handler.
        handler.postDelayed(this, 300)
    }
}

// CATEGORIES -------------------------------------------------------------------------------- //

// INVISIBLE keeps the list's width, which the adapter reads for the card size.
fun showCategoryLoading(listCategory: RecyclerView, progressBar: ProgressBar, presenter: MainPresenter<*>) {
    progressBar.visibility = View.VISIBLE
    listCategory.visibility = View.INVISIBLE
    // The sheet's peek is measured with the list hidden and the progress bar shown.
    presenter.calculateFrameBottom2ChildrenHeight()
}

/**
 * Resumes getCategoriesV2 with the answer. A call cancelled for a newer request resumes nothing:
 * the newer request owns the list and the progress bar.
 */
fun categoryResponseCallback(continuation: CancellableContinuation<Response<GenericResponseEnvelope>>): Callback<GenericResponseEnvelope> =
    object : Callback<GenericResponseEnvelope> {
        override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
            // Every HTTP answer resumes the coroutine, errors included. The caller checks the
            // body.
            continuation.resume(response)
        }

        override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
            if (call.isCanceled) return
            continuation.resumeWithException(t)
        }
    }

// A cancelled coroutine cancels its HTTP call.
fun cancelCategoryRequest(presenter: MainPresenter<*>): (Throwable?) -> Unit = {
    presenter.cancelGetCategoriesRequest()
}

/**
 * Shows the loaded categories and selects one: the one chosen before the reload while the list
 * still has it, otherwise the first. With no category the fare is the taximeter estimate.
 */
fun applyCategories(categories: ArrayList<Category>, listCategory: RecyclerView, attendanceService: AttendanceService, activity: MainActivity, progressBar: ProgressBar, presenter: MainPresenter<*>, dataManager: DataManager) {
    progressBar.visibility = View.GONE
    listCategory.visibility = View.VISIBLE
    // An empty list marks the attendance as having no categories.
    attendanceService.hasCategories = categories.isNotEmpty()

    // The adapter reads the stored list when it is built, so each load builds it again; the snap
    // helper, scroll listener and single-card padding of the last load are taken off first.
    dataManager.categories = categories
    listCategory.onFlingListener = null
    listCategory.clearOnScrollListeners()
    listCategory.setPadding(0, 0, 0, 0)
    if (presenter.categoryLayoutOrientation == CategoryLayoutOrientation.HORIZONTAL) {
        // The horizontal adapter is given the count, while the vertical one works from the stored
        // list alone.
        presenter.setupCategoryAdapterHorizontal(activity, dataManager, categories.size)
    } else {
        presenter.setupCategoryAdapterVertical(activity, dataManager)
    }

    if (categories.isEmpty()) {
        // With nothing to select, the taximeter estimate of the route is fetched instead, and the
        // selection below is skipped.
        activity.getRouteValue()
        return
    }

    // Say the last selection was position 3 and the new list has 2 categories: position 0 is
    // selected.
    val position = if (presenter.lastCategoryPos in categories.indices) presenter.lastCategoryPos else 0
    presenter.categoryAdapter.setSelectedItem(position)
    listCategory.scrollToPosition(position)
    presenter.setCategorySelected(activity)
    if (presenter.categoryLayoutOrientation != CategoryLayoutOrientation.HORIZONTAL) {
        presenter.updateSelectedCategoryLayout()
    }
    presenter.calculateFrameBottom2ChildrenHeight()
}

fun showCategoryError(progressBar: ProgressBar, presenter: MainPresenter<*>) {
    progressBar.visibility = View.GONE
    CustomToast.getCustomToast(presenter.mActivity, presenter.mActivity.getString(R.string.server_error)).show()
}

/**
 * Fallback of getCategoriesV2 when its answer had no body: the same request through the default
 * client, answered on this IO thread.
 */
suspend fun getCategoriesTask(activity: MainActivity, presenter: MainPresenter<*>, model: RequestGenericEnvelope, categories: ArrayList<Category>, dataManager: DataManager) {
    val listCategory = activity.findViewById<RecyclerView>(R.id.listCategory)
    val progressBar = activity.findViewById<ProgressBar>(R.id.progress_bar)
    val call = RetrofitGenerator.getBaseInterfaceApi().requestWS(model)
    // The call is kept on the presenter so that a newer request can cancel it.
    presenter.categoryCall = call

    val body = try {
        // execute() blocks, so this must run off the main thread.
        call.execute().body()
    } catch (e: Exception) {
        // A call cancelled for a newer request leaves the list to that request.
        if (call.isCanceled) return
        Log.e("GET_CATEGORIES", e.stackTraceToString())
        // Errors other than cancellation fall through to the server error toast.
        null
    }

    withContext(Dispatchers.Main) {
        if (body == null) {
            showCategoryError(progressBar, presenter)
            return@withContext
        }
        // The rows are appended to the caller's list, so that list must come in empty.
        categories.addAll(body.body.categoryResponse.getAtendimentoCategoriaResult)
        applyCategories(categories, listCategory, (activity.application as MvpApp).attendanceService, activity, progressBar, presenter, dataManager)
    }
}

/**
 * Horizontal list: when a swipe comes to rest, the card the snap helper centred becomes the
 * selected category. A scroll started by a click (clickCategory) keeps the clicked card.
 */
fun categoryScrollListener(snapHelper: SnapHelper, layoutManager: LinearLayoutManager, presenter: MainPresenter<*>, activity: MainActivity): RecyclerView.OnScrollListener =
    object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            // Only a scroll that has come to rest changes anything.
            if (newState != RecyclerView.SCROLL_STATE_IDLE) return

            // When a click started the scroll, the clicked card stays selected. The flag is then
            // reset so the next scroll counts as a swipe.
            if (presenter.categoryScrollStartedByScroll) {
                val snapView = snapHelper.findSnapView(layoutManager) ?: return
                val position = layoutManager.getPosition(snapView)
                // Resting on the already selected card reloads nothing.
                if (position == presenter.categoryAdapter.selectedCategoryIndex) return
                presenter.categoryAdapter.setSelectedItem(position)
            }
            presenter.categoryScrollStartedByScroll = true
            presenter.setCategorySelected(activity)
        }
    }

// BOTTOM SHEET OF STEP TWO ------------------------------------------------------------------ //

suspend fun hideFrameBottom2Task(presenter: MainPresenter<*>) = withContext(Dispatchers.Main) {
    val contentMain = presenter.mActivity.activityMainBinding.appBarMain.contentMain
    BottomSheetBehavior.from(contentMain.frameBottom2).apply {
        // A sheet accepts STATE_HIDDEN only when it is hideable, so the flag is set first.
        isHideable = true
        state = BottomSheetBehavior.STATE_HIDDEN
    }
    Utils.slidDownHide(contentMain.frameBottom2Actions)
}

// Only the vertical list is dragged open; the horizontal cards are all in the peek.
suspend fun showFrameBottom2DragTask(presenter: MainPresenter<*>) = withContext(Dispatchers.Main) {
    val frameBottom2 = presenter.mActivity.activityMainBinding.appBarMain.contentMain.frameBottom2
    BottomSheetBehavior.from(frameBottom2).isDraggable = presenter.categoryLayoutOrientation != CategoryLayoutOrientation.HORIZONTAL
}

suspend fun showFrameBottom2StateTask(presenter: MainPresenter<*>) = withContext(Dispatchers.Main) {
    val frameBottom2 = presenter.mActivity.activityMainBinding.appBarMain.contentMain.frameBottom2
    BottomSheetBehavior.from(frameBottom2).apply {
        // The shown sheet can't be swiped away. It collapses to its peek.
        isHideable = false
        state = BottomSheetBehavior.STATE_COLLAPSED
    }
    presenter.calculateFrameBottom2ChildrenHeight()
}

/**
 * Peek height of the category sheet: the horizontal sheet peeks whole; the vertical one shows
 * minPeekingItens rows above the actions, which lie over its lower part.
 */
suspend fun calculateChildrenTask(presenter: MainPresenter<*>, itemActions: View, bottomsheet: View) = withContext(Dispatchers.Main) {
    val contentMain = presenter.mActivity.activityMainBinding.appBarMain.contentMain
    val behavior = BottomSheetBehavior.from(bottomsheet)

    if (presenter.categoryLayoutOrientation == CategoryLayoutOrientation.HORIZONTAL) {
        // Horizontal cards all fit in the peek, so the peek is the sheet's full height.
        behavior.peekHeight = bottomsheet.height
    } else {
        val listCategory = presenter.mActivity.findViewById<RecyclerView>(R.id.listCategory)
        // Example: padding 16 + actions 120 + handle 24 + title 40 + two rows of 72 gives a peek
        // of 344 px.
        var peekHeight = bottomsheet.paddingTop + itemActions.height
        if (contentMain.dragHandle.visibility == View.VISIBLE) peekHeight += contentMain.dragHandle.height
        if (contentMain.groupCategoryTitle.visibility == View.VISIBLE) peekHeight += contentMain.groupCategoryTitle.height
        // Only laid-out children count, so a list with fewer rows than minPeekingItens peeks fewer
        // rows.
        for (i in 0 until minOf(presenter.minPeekingItens, listCategory.childCount)) {
            peekHeight += listCategory.getChildAt(i).height
        }
        behavior.peekHeight = peekHeight
    }
    // The map is resized to the new peek.
    presenter.resizeMap(presenter.mActivity)
}

// MAP SIZE ---------------------------------------------------------------------------------- //

/**
 * Runs resizeMap once the content has been laid out. The call is posted because during this
 * callback the layout pass is not over yet.
 */
fun doOnLayoutListener(activity: MainActivity, binding: ContentMainBinding, presenter: MainPresenter<*>): View.OnLayoutChangeListener =
    object : View.OnLayoutChangeListener {
        override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            // The listener is removed first so it fires once. The resize lays out again and would
            // otherwise call it back.
            binding.root.removeOnLayoutChangeListener(this)
            binding.root.post { presenter.resizeMap(activity) }
        }
    }

// Second pass of resizeMap: the route (or both markers) is fitted again in the resized map.
fun resizeMapRunnable(activity: MainActivity): Runnable = Runnable {
    activity.mapHelper.zoomRoutePath()
}

// RIDE STATUS AND DRIVER -------------------------------------------------------------------- //

fun rideStatusHandler(presenter: MainPresenter<*>): (ReturnModel) -> Unit = { returned ->
    presenter.onResultRideStatus(returned)
}

// The 30 s poll of the followed ride's status.
suspend fun reloadStatusTask(presenter: MainPresenter<*>, idRide: String) = withContext(Dispatchers.Main) {
    presenter.getStatusRide(presenter.mActivity, idRide)
}

/**
 * Subscribes the passenger's jabber id to the driver's positions; without one (or once the driver
 * went quiet) the answer carries the position itself. Asked again every 30 s while the ride is
 * followed.
 */
suspend fun getDriverPositionTask(model: RequestGenericEnvelope, presenter: MainPresenter<*>, mapHelper: MapHelper, idRide: String) {
    val result = try {
        // A missing body at any level, or an exception, leaves result null. The poll below is
        // still scheduled.
        RetrofitGenerator.getBaseInterfaceApi().requestWsTerminal(model).execute().body()?.body?.vehicleResponse?.ReqMotoPosicaoResult
    } catch (e: Exception) {
        Log.e("GET_DRIVER_POSITION", e.stackTraceToString())
        null
    }

    withContext(Dispatchers.Main) {
        val activity = presenter.mActivity
        // Same answer as the vehicles request: status 2 with the rows in msg.
        if (result != null && result.status.toInt() == 2 && result.msg != activity.getString(R.string.date)) {
            // A ride without a vehicle type uses "1".
            val vehicleType = presenter.solicitationService.rideInfo.cdTipoVeiculo ?: "1"
            presenter.markersHelper.slipPositions(result.msg).forEach { row ->
                val marker = CarMarkerModel(mapOf(
                    "lat" to row[2].toDouble(),
                    "lng" to row[3].toDouble(),
                    "cp" to row[1],
                    "cf" to row[0],
                    "cs" to 0,
                    "fx" to "1",
                    "tv" to vehicleType,
                    "statusType" to ""
                ))
                presenter.moveDriverMarker(marker, activity.icon_car!!)
            }
        }

        // Any pending poll is dropped so that only one is ever scheduled.
        presenter.handlerDriver.removeCallbacksAndMessages(null)
        presenter.handlerDriver.postDelayed({
            // Checked when the timer fires: polling stops once the step leaves "3" or position
            // updates are turned off.
            if (activity.currentStep == "3" && mapHelper.updatingDriverPositions) {
                presenter.getDriverPosition(idRide)
            }
        }, 30000)
    }
}
