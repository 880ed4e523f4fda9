/*
 * Holds app-wide compile-time constants: broadcast action strings, two retry keys, and integer
 * codes for activity results and runtime permission requests. Because they are const vals, their
 * values are inlined where used, and senders and receivers match by value.
 */
package net.midemex.util

object Constants {
  const val INIT_PARAMS_LOADED_RECEIVER = "net.midemex.cooperaco.INIT_PARAMS_LOADED"
  const val INIT_PARAMS_LOADED_FAIL_RECEIVER = "net.midemex.cooperaco.INIT_PARAMS_LOADED_FAIL"
  const val LOCATION_RECEIVER = "net.midemex.update.location"
  const val CHAT_MESSAGE_RECEIVER = "net.midemex.update.chatmessage"
  const val NEW_CHAT_MESSAGE_RECEIVER = "net.midemex.update.newchatmessage"
  const val PUSH_MESSAGE_RECEIVER = "net.midemex.update.pushmessage"
  const val JABBER_ID_RECEIVER = "net.midemex.update.jabberid"
  const val RETRY_LOGIN_APP_KEY = "retry_login_app"
  const val RETRY_INIT_PARAMS_KEY = "retry_initial_params"
  const val ACTION_OPEN_RIDE = "net.midemex.cooperaco.OPEN_RIDE"

  //Activity
  const val REQUEST_LOGIN_CODE = 2
  /**
   * Up to 41, most codes pair an even request code with the next odd number as its result, e.g.
   * REQUEST_LOGIN_CODE 2 with RESULT_LOGIN_CODE 3. Codes 26/27 and 30/31 are instead two separate
   * request codes.
   */
  const val RESULT_LOGIN_CODE = 3

  const val REQUEST_ADDRESS_CODE = 4
  const val RESULT_ADDRESS_CODE = 5

  const val REQUEST_PREFERENCE_CODE = 6
  const val RESULT_PREFERENCE_CODE = 7

  const val REQUEST_SCHEDULE_CODE = 8
  const val RESULT_SCHEDULE_CODE = 9

  const val REQUEST_PAYMENT_CODE = 10
  const val RESULT_PAYMENT_CODE = 11

  const val REQUEST_IN_PROGRESS_CODE = 12
  const val RESULT_IN_PROGRESS_CODE = 13

  const val REQUEST_SCHEDULED_CODE = 14
  const val RESULT_SCHEDULED_CODE = 15

  const val REQUEST_INFO_CODE = 16
  const val RESULT_INFO_CODE = 17

  const val REQUEST_RATING_CODE = 18
  const val RESULT_RATING_CODE = 19

  const val REQUEST_SEARCH_CODE = 20
  const val RESULT_SEARCH_CODE = 21

  const val REQUEST_CLASSIFICATORS_CODE = 22
  const val RESULT_CLASSIFICATORS_CODE = 23

  const val REQUEST_PERFIL_CODE = 24
  const val RESULT_PERFIL_CODE = 25

  const val REQUEST_TAKE_A_PICTURE_CODE = 26
  const val REQUEST_OPEN_ALBUM_CODE = 27

  const val REQUEST_FAVORITE_CODE = 28
  const val RESULT_FAVORITE_CODE = 29

  const val REQUEST_CREDIT_CARD_CODE = 30
  const val REQUEST_SCAN_CARD_CODE = 31

  const val REQUEST_IFRAME_CODE = 32
  const val RESULT_IFRAME_CODE = 33

  const val REQUEST_CANCEL_CODE = 34
  const val RESULT_CANCEL_CODE = 35

  const val REQUEST_MORE_RESULTS_CODE = 36
  const val RESULT_MORE_RESULTS_CODE = 37

  const val REQUEST_SURVEY_RESULTS_CODE = 38
  const val RESULT_SURVEY_RESULTS_CODE = 39

  const val REQUEST_NEW_ADDRESS_CODE = 40
  const val RESULT_NEW_ADDRESS_CODE = 41

  /**
   * The order flips here: the request is 43 and the result is 42. The value 43 also appears below
   * as RESULT_LOGIN_AUTHORIZATION_CODE.
   */
  const val REQUEST_MESSAGES_CODE = 43
  const val RESULT_MESSAGES_CODE = 42

  const val RESULT_LOGIN_AUTHORIZATION_CODE = 43

  const val REQUEST_SELECT_PAYMENT = 44

  const val REQUEST_DOCUMENT_CODE = 45
  const val RESULT_DOCUMENT_CODE = 46

  const val REQUEST_FAST_BOARDING = 47
  const val RESULT_FAST_BOARDING = 48

  const val RESULT_SET_DESTINATION_MAP = 49

  /**
   * Request 50 has two result codes, 51 and 52, so the caller can tell a plain return from the
   * card-add case.
   */
  const val REQUEST_WEBVIEW_MEOWALLET_CODE = 50
  const val RESULT_WEBVIEW_MEOWALLET_CODE = 51
  const val RESULT_WEBVIEW_MEOWALLET_CARD_ADD_CODE = 52

  const val REQUEST_ADD_COUPON_VOUCHER_CODE = 53
  const val RESULT_ADD_COUPON_VOUCHER_CODE = 54
  /**
   * 55 is a result code and 56 a request code, each without a partner, and 57 is not used.
   */
  const val RESULT_LOGOUT_USER = 55
  const val REQUEST_ADDRESS_SEARCH = 56

  const val REQUEST_PHONE_CONFIRMATION = 58
  const val RESULT_PHONE_CONFIRMATION_CANCELLED = 59

  const val REQUEST_COMPANY_PROFILE_CODE = 60
  const val REQUEST_VALIDATE_EMAIL_CODE = 61

  const val RESULT_REORDER_RIDE_CODE = 62

  /**
   * Reversed like the messages pair: the request is 64 and the result is 63.
   */
  const val REQUEST_SET_POINT_INTEREST = 64
  const val RESULT_SET_POINT_INTEREST = 63

  //Permissions
  const val REQUEST_CALL_PHONE = 1112
  /**
   * Permission request codes run from 1112 to 1118, apart from the activity codes above. They stay
   * within the lower 16 bits that FragmentActivity accepts for request codes.
   */
  const val REQUEST_CAMERA = 1113
  const val REQUEST_WRITE_EXTERNAL_STORAGE = 1114
  const val REQUEST_LOCATION_FOREGROUND = 1115
  const val REQUEST_PERMISSION = 1116
  const val REQUEST_NOTIFICATION = 1117
  const val REQUEST_LOCATION_BACKGROUND = 1118
}
