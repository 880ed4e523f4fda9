/*
 * Collects a document number and a camera photo of the document, then returns both to the caller.
 * Each camera launch first passes formIsValid, then takeAPicture checks the CAMERA permission and
 * asks for it if needed. launchCamera creates an empty file, shares it through FileProvider and
 * starts TakePicture. When the camera reports a picture, its callback promotes newPhotoPath to
 * photoPath and swaps to the preview layout. Both paths go into the saved instance state, so a
 * recreated screen restores the preview before Finish sends the path and number back.
 */
package net.midemex.ui.document

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.databinding.ActivityDocumentBinding
import net.midemex.service.ConfigService
import net.midemex.service.UserService
import net.midemex.util.Constants
import net.midemex.util.Mask
import net.midemex.util.Utils

class DocumentActivity : AppCompatActivity(), DocumentMvpView {

  lateinit var binding: ActivityDocumentBinding

  private lateinit var mDocumentPresenter: DocumentPresenter<DocumentMvpView>
  private lateinit var dataManager: DataManager
  private lateinit var configService: ConfigService
  private lateinit var userService: UserService

  private var photoPath: String = ""
  // The camera's file until it reports a picture; a cancelled retake keeps the last one
  private var newPhotoPath: String = ""
  private var photoUri: Uri? = null

  /**
   * Registered as a property initializer so registration happens before the activity starts, as
   * the Activity Result API requires; the number was already validated before the request, so a
   * grant goes straight to the camera.
   */
  private val requestCameraPermissionLauncher = registerForActivityResult(
    androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
  ) { isGranted ->
    if (isGranted) launchCamera()
    else Toast.makeText(this, R.string.permission_required, Toast.LENGTH_SHORT).show()
  }

  /**
   * A false result leaves photoPath and the layout untouched, so the screen keeps showing the
   * previous photo or the take-picture layout.
   */
  private val takePictureLauncher = registerForActivityResult(
    androidx.activity.result.contract.ActivityResultContracts.TakePicture()
  ) { success ->
    if (success && newPhotoPath.isNotBlank()) {
      photoPath = newPhotoPath
      binding.ivDocument.setImageBitmap(BitmapFactory.decodeFile(photoPath))
      showTookedPictureLayout()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    enableEdgeToEdge()
    super.onCreate(savedInstanceState)
    // The camera app may outlive this screen's process
    photoPath = savedInstanceState?.getString("photoPath") ?: ""
    newPhotoPath = savedInstanceState?.getString("newPhotoPath") ?: ""
    binding = ActivityDocumentBinding.inflate(layoutInflater, null, false)
    setContentView(binding.root)

    dataManager = (this.application as MvpApp).dataManager
    configService = (this.application as MvpApp).configService
    userService = UserService(dataManager, configService)

    mDocumentPresenter = DocumentPresenter(dataManager, configService)
    // The presenter holds this activity as its view from here on.
    mDocumentPresenter.onAttach(this)

    setSupportActionBar(binding.toolbar)

    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.setDisplayShowHomeEnabled(true)

    // Spanish locales take a free-text document number, others a masked CPF
    val locale = Utils.getCurrentLocale(this).toString()
    // This is a substring test on the locale string: "es_ES" gives free text, while "pt_BR" gives
    // the masked CPF field.
    if (locale.contains("es")) {
      binding.edtCpf.inputType = InputType.TYPE_CLASS_TEXT
      binding.edtCpf.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(18))
    } else {
      binding.edtCpf.inputType = InputType.TYPE_CLASS_NUMBER
      // The pattern is 14 characters long with its punctuation, which is the exact length
      // formIsValid requires in this mode.
      binding.edtCpf.addTextChangedListener(Mask.mask("###.###.###-##", binding.edtCpf))
    }

    binding.btnTakePicture.setOnClickListener {
      // An invalid number only sets the field error; no permission request or camera launch
      // happens.
      if (formIsValid()) takeAPicture()
    }

    binding.btnTakePictureAgain.setOnClickListener {
      if (formIsValid()) takeAPicture()
    }

    // The field text goes back exactly as displayed, with no new validation, under
    // Constants.RESULT_DOCUMENT_CODE rather than RESULT_OK, so the caller must match that code.
    binding.btnFinish.setOnClickListener {
      val intent = Intent().apply {
        putExtra("pathImgDocument", photoPath)
        putExtra("nrDocument", binding.edtCpf.text.toString())
      }
      setResult(Constants.RESULT_DOCUMENT_CODE, intent)
      finish()
    }

    // The screen starts in capture mode, and a restored photoPath switches it to the preview, so
    // returning from the camera after process death still shows the picture.
    showTakePictureLayout()
    if (photoPath.isNotBlank()) {
      binding.ivDocument.setImageBitmap(BitmapFactory.decodeFile(photoPath))
      showTookedPictureLayout()
    }

    binding.edtCpf.requestFocus()
  
    // Edge-to-edge draws behind the system bars, so both bottom layouts are lifted above the
    // navigation bar; returning the insets leaves them unconsumed for child views.
    ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
      val systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
      binding.ltTakePicture.updateLayoutParams<ViewGroup.MarginLayoutParams> {
        bottomMargin = systemInsets.bottom
      }

      binding.ltTookedPicture.updateLayoutParams<ViewGroup.MarginLayoutParams> {
        bottomMargin = systemInsets.bottom
      }

      insets
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // These keys must match the ones read back in onCreate.
    outState.putString("photoPath", photoPath)
    outState.putString("newPhotoPath", newPhotoPath)
  }

  override fun onSupportNavigateUp(): Boolean {
    // Up goes through the back dispatcher, so it behaves exactly like the back button.
    onBackPressedDispatcher.onBackPressed()
    return true
  }

  private fun formIsValid(): Boolean {
    // Null text counts as length 0, which fails both modes.
    val length = binding.edtCpf.text?.toString()?.length ?: 0

    // A masked CPF is complete at 14 characters; a free-text number is capped at 18
    val masked = binding.edtCpf.inputType == InputType.TYPE_CLASS_NUMBER
    // For example, "123.456.789-01" is 14 characters and passes when masked; a free-text "AB123"
    // of 5 passes, and "AB12" of 4 fails.
    if (if (masked) length == 14 else length in 5..20)
      return true

    binding.edtCpf.error = resources.getString(R.string.invalid_cpf)
    return false
  }

  private fun takeAPicture() {
    // When the permission is already granted the camera opens directly; otherwise the system
    // dialog's answer arrives in requestCameraPermissionLauncher.
    if (ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.CAMERA
      ) == PackageManager.PERMISSION_GRANTED
    ) launchCamera()
    else requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA)
  }

  private fun launchCamera() {
    val photoFile = createImageFile()
    // The authority must match a provider declared in the manifest whose paths cover storageDir,
    // or getUriForFile throws.
    val uri = FileProvider.getUriForFile(this, "net.midemex.cooperaco.provider", photoFile)
    photoUri = uri
    takePictureLauncher.launch(uri)
  }

  private fun createImageFile(): File {
    // createTempFile adds random digits after this prefix, so two photos taken in the same second
    // still get distinct names.
    val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
    // This app-specific directory needs no storage permission.
    val storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES)

    return File.createTempFile("JPEG_${timeStamp}_", ".jpg", storageDir).apply {
      // Set as a side effect so the TakePicture callback can find the file; it becomes photoPath
      // only once the camera reports a picture.
      newPhotoPath = absolutePath
    }
  }

  /**
   * Exactly one of the two bottom layouts is visible at any time; these two methods only swap
   * which one.
   */
  private fun showTakePictureLayout() {
    binding.ltTakePicture.visibility = View.VISIBLE
    binding.ltTookedPicture.visibility = View.GONE
  }

  private fun showTookedPictureLayout() {
    binding.ltTookedPicture.visibility = View.VISIBLE
    binding.ltTakePicture.visibility = View.GONE
  }
}
