/*
 * Shows a dialog for reporting a problem with one offer: it displays the offer's details, lets the
 * user attach images, and sends a written description to the server. The host must call
 * setOfferData before the dialog is created, because onCreateDialog and both network calls
 * dereference offerData with !!. onCreateDialog sets tempReportId and builds two handlers on the
 * main looper, each given this fragment. Tapping the upload area goes through openImagePicker, a
 * permission check and a system chooser; onActivityResult then resolves a path and starts
 * CallApiUploadTask with uploadHandler. Submitting checks the description and file count, then
 * starts CallApiTask with reportHandler, sending the same tempReportId that every upload carried.
 */
package app.report.dialogs

import android.Manifest
import android.app.Activity.RESULT_OK
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.ixmemex.coinbit.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.squareup.picasso.Picasso

import views.ViewIds

import org.json.JSONObject

import app.account.AccountUtil
import app.account.CallApiTask
import app.account.CallApiUploadTask
import app.account.OfferUtil

import upload.RewardingReportUploadHandler
import upload.ServerUploadHandler

import files.FileNameResolver
import files.UriPathResolver

class NewReportDialog : DialogFragment() {

    /**
     * Used both as the Crashlytics log entry in onCreateDialog and as the caller tag passed to
     * CallApiUploadTask.
     */
    private val TAG = "CM_NewReportDialog"
    private val defaultCount = 0
    /**
     * Set by setOfferData; optString reads fall back to "0" when "id" or "netId" is absent.
     */
    private var offerData : JSONObject? = null
    /**
     * Receives results of image uploads; created in onCreateDialog with a reference to this
     * dialog.
     */
    private var uploadHandler: Handler? = null
    /**
     * Receives the result of the final report submission.
     */
    private var reportHandler: Handler? = null

    private lateinit var offerNameView : TextView
    private lateinit var offerShortDescView : TextView
    private lateinit var offerDescView : TextView
    private var errorMessageView : TextView? = null
    private var fileListView : ListView? = null
    /**
     * Its count is the number of attached files, used for both the upload limit and the empty
     * check on submit.
     */
    private var fileAdapter : FileListAdapter? = null
    private lateinit var languagesLayout : LinearLayout
    private lateinit var uploadNewFileLayout : ConstraintLayout
    private var reportButtonLayout : ConstraintLayout? = null
    /**
     * Epoch milliseconds taken when the dialog is created, sent as a string with each upload and
     * with the report so the server can group them.
     */
    private var tempReportId : Long = 0
    private var selectedImageUri : Uri? = null
    private var capturedBitmap : Bitmap? = null
    private var picturePath : String? = null

    private val pickImageRequestCode = 1  // Unique identifier for image picker

    private fun openImagePicker() {
        // Throws if called before onCreateDialog has created fileAdapter. For example, with
        // defaultAttempts 3 and three files listed, 3 >= 3 shows the limit toast and no picker
        // opens.
        if(fileAdapter?.count!! >= AccountUtil.getInstance().defaultAttempts) {
            Toast.makeText(context,
                "${context?.resources?.getString(R.string.max_files_to_upload)} ${AccountUtil.getInstance().defaultAttempts}" ,
                Toast.LENGTH_LONG).show()
        } else {
            // Either permission is enough: READ_EXTERNAL_STORAGE covers older releases, and
            // READ_MEDIA_IMAGES covers Android 13 and later.
            if (!(context?.let { ContextCompat.checkSelfPermission(it, Manifest.permission.READ_EXTERNAL_STORAGE) } == PackageManager.PERMISSION_GRANTED
                        || context?.let { ContextCompat.checkSelfPermission(it, Manifest.permission.READ_MEDIA_IMAGES) } == PackageManager.PERMISSION_GRANTED)) {
                if (activity != null) {
                    // The rationale check always uses READ_EXTERNAL_STORAGE;
                    // requestStoragePermission swaps in READ_MEDIA_IMAGES where needed.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity!!, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        showPermissionRationale(
                            "Permission Needed",
                            "Access to files is requires to upload images",
                            Manifest.permission.READ_EXTERNAL_STORAGE, 101
                        )
                    } else {
                        requestStoragePermission(Manifest.permission.READ_EXTERNAL_STORAGE, 101)
                    }
                }
            } else {
                // ACTION_GET_CONTENT with an image MIME type lets any content provider supply the
                // picture; the result comes back to onActivityResult under pickImageRequestCode.
                val intent = Intent()
                intent.type = "image/*"
                intent.action = Intent.ACTION_GET_CONTENT
                startActivityForResult(
                    Intent.createChooser(intent, "Select Picture"),
                    pickImageRequestCode
                )
            }
        }
    }

    private fun onUploadClicked() {
        openImagePicker()
    }

    private fun onCloseClicked() {
        showCancelConfirmation()
    }

    private fun onSubmitClicked(newReportView : View) {
        // Read at click time, so the text the user has typed is what gets sent.
        val reportDescText = newReportView.findViewById<EditText>(ViewIds.etReportDescriptionText)
        // Only a completely empty string is rejected; whitespace-only text passes. The description
        // is checked before attachments, so only one error shows at a time.
        if (reportDescText.text.toString() == "") {
            val msg = context?.resources?.getString(R.string.empty_report)
            errorMessageView?.text = msg
            errorMessageView?.visibility = View.VISIBLE
            Toast.makeText(this@NewReportDialog.activity, msg, Toast.LENGTH_LONG).show()
        } else if (fileAdapter?.count == 0) {
            val msg = context?.resources?.getString(R.string.please_attach_screenshots)
            errorMessageView?.text = msg
            errorMessageView?.visibility = View.VISIBLE
            Toast.makeText(this@NewReportDialog.activity, msg, Toast.LENGTH_LONG).show()
        } else {
            // Hiding the report button keeps it from being tapped again while the request runs;
            // getReportButtonLayout exposes it to other code.
            errorMessageView?.visibility = View.GONE
            reportButtonLayout?.visibility = View.GONE
            val accountId = AccountUtil.getInstance().cachedToken
            val offerAdId = offerData!!.optString("id", "0")
            val trackingId = offerData!!.optString("netId", "0")
            // Here trackingId is passed before offerAdId, while the upload call passes offerAdId
            // first.
            CallApiTask.start("CM_EarnFragment", reportHandler, "trep", accountId, trackingId, offerAdId, "" + tempReportId, reportDescText.text.toString())
        }

    }

    private fun showCancelConfirmation() : Unit {
        val builder = AlertDialog.Builder(activity)
        // Not cancelable, so the user must choose Yes or No to close the prompt.
        builder.setMessage(context?.resources?.getString(R.string.are_you_sure_cancel_report))
            .setCancelable(false)
            .setPositiveButton(context?.resources?.getString(R.string.yes)) { dialog, i -> onCancelConfirmed(dialog, i) }
            .setNegativeButton(context?.resources?.getString(R.string.no)) { dialog, i -> onCancelDeclined(dialog, i) }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * Closes the prompt first, then the report dialog itself.
     */
    private fun onCancelConfirmed(dialog: DialogInterface, i: Int) {
        dialog.dismiss()
        dismiss()
    }

    /**
     * Closes only the prompt, leaving the report and its attachments in place.
     */
    private fun onCancelDeclined(dialog: DialogInterface, i: Int) {
        dialog.dismiss()
    }

    /**
     * The request is always sent with code 101, which is the code onRequestPermissionsResult
     * handles.
     */
    private fun requestStoragePermission(permission : String, requestCode : Int) {
        // READ_MEDIA_IMAGES exists from Android 13; older releases grant the permission passed in.
        requestPermissions(
            arrayOf(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES else permission),
            101
        )
    }

    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        onPermissionResult(isGranted)
    }

    private fun onPermissionResult(isGranted: Boolean) {
        if (isGranted) {
        } else {
        }
    }

    /**
     * There is only a positive button; tapping OK goes on to the permission request through
     * onRationaleOk.
     */
    private fun showPermissionRationale(title: String, message: String, permission: String, requestCode: Int) {
        val alertBuilder = AlertDialog.Builder(activity)
        alertBuilder.setTitle(title)
        alertBuilder.setMessage(message)
        alertBuilder.setPositiveButton(android.R.string.ok) { dialog, which ->
            // Request the permission
            onRationaleOk(permission, requestCode, dialog, which)
        }
        val alert = alertBuilder.create()
        alert.show()
    }

    private fun onRationaleOk(permission: String, requestCode: Int, dialog: DialogInterface, which: Int) {
        // Request the permission
        requestStoragePermission(permission, requestCode)
    }


    /**
     * Reassigning the adapter attaches it on the first call and refreshes the list on later calls.
     * Before onCreateDialog both fields are null, so the call does nothing.
     */
    fun addFile(filename:String) {
        fileAdapter?.add(filename)
        fileListView?.adapter = fileAdapter
    }

    /**
     * Returns null until onCreateDialog has run.
     */
    fun getReportButtonLayout(): ConstraintLayout? {
        return reportButtonLayout
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // For the picker, resultCode is not checked. A cancelled pick returns null data, so
        // selectedImageUri is null and nothing is uploaded.
        if (requestCode == pickImageRequestCode) {
            selectedImageUri = data?.data
                if (selectedImageUri != null) {
                    // The resolver may return null for providers it cannot map, which leads to the
                    // fallback below.
                    picturePath = UriPathResolver.getPath(activity?.applicationContext, selectedImageUri)
                    var jsonFilePath : String = ""
                    if (picturePath == null) {
                        // The display name is used when no real path is found, and the
                        // external-storage rewrite below may replace it.
                        jsonFilePath = FileNameResolver.getFileName(context, selectedImageUri)
                        var index = ("" + selectedImageUri).indexOf("content://com.android.externalstorage.documents/document/")
                        if (index >= 0 ) {
                            jsonFilePath = "/storage/" + ("" + selectedImageUri).substring(index + 57).replace("%3A", "/").replace("%2F", "/")

                        }
                    }

                    val accountId = AccountUtil.getInstance().cachedToken
                    val offerAdId = offerData!!.optString("id", "0")
                    val trackingId = offerData!!.optString("netId", "0")
                    // If a path was resolved, jsonFilePath stays empty; otherwise picturePath is
                    // null and jsonFilePath holds the fallback name.
                    CallApiUploadTask.start(
                        TAG, uploadHandler, "uploadFile", accountId, offerAdId, trackingId, "" + tempReportId, picturePath, jsonFilePath
                    )
                }
        } else if (requestCode == 100 && resultCode == RESULT_OK) {
            selectedImageUri = data?.data
            // The !! throws if the result carries no extras.
            capturedBitmap = data?.extras!!.get("data") as Bitmap?
            val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)
            val cursor: Cursor? = context?.applicationContext?.contentResolver?.query(
                selectedImageUri!!, filePathColumn, null, null, null
            )
            cursor?.moveToFirst()
            val columnIndex = cursor?.getColumnIndex(filePathColumn[0])
            picturePath = cursor?.getString(columnIndex!!)
            cursor?.close()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        FirebaseCrashlytics.getInstance().log(TAG)
        val activity = activity
        // A new id is taken each time the dialog is built, so a recreated dialog starts a separate
        // report.
        tempReportId = System.currentTimeMillis()
        // Both handlers receive this fragment and post on the main thread, so their callbacks can
        // touch the views built below.
        uploadHandler = RewardingReportUploadHandler(requireContext(), Looper.getMainLooper(), this, null)
        reportHandler = ServerUploadHandler(requireContext(), Looper.getMainLooper(), this, null)
        return if (activity != null) {
            val builder = AlertDialog.Builder(activity)

            val inflater = requireActivity().layoutInflater
            val newReportView = inflater.inflate(R.layout.fragment_report_dialog, null)
            newReportView.findViewById<TextView>(R.id.tvCoinType).text = AccountUtil.getInstance().pappaLabel
            val iconView = newReportView.findViewById<View>(R.id.ivOfferIcon) as ImageView
            try {
                // Any failure while loading the icon is ignored, leaving the image view empty.
                Picasso.get().load(OfferUtil.getInstance().getIconUrl(offerData!!)).into(iconView)
            } catch (e: Exception) {
            }

            offerNameView = newReportView.findViewById<TextView>(R.id.tvOffercardName)
            offerNameView.text = OfferUtil.getInstance().getAnchor(offerData!!)
            offerShortDescView = newReportView.findViewById<TextView>(R.id.tvOffercardShortDesc)
            offerShortDescView.text = OfferUtil.getInstance().getRequirements(offerData!!)
            offerDescView = newReportView.findViewById<TextView>(R.id.tvOffercardDesc)
            // The full description is the offer description with its requirements appended, so the
            // requirements appear in both text views.
            offerDescView.text = OfferUtil.getInstance().getDescription(offerData!!) + OfferUtil.getInstance().getRequirements(offerData!!)
            val highChanceIcon = newReportView.findViewById<ImageView>(R.id.ivHighChance)
            // Shown when the label contains "best"; INVISIBLE keeps the icon's space so the layout
            // does not shift.
            if (offerData!!.optString("label").toString().indexOf("best") >= 0) {
                highChanceIcon.visibility = View.VISIBLE
            } else {
                highChanceIcon.visibility = View.INVISIBLE
            }
            errorMessageView = newReportView.findViewById<TextView>(R.id.tvErrorMessage)
            errorMessageView?.visibility = View.GONE

            try {
                // If the reward text cannot be built, the view keeps its layout default.
                newReportView.findViewById<TextView>(R.id.tvRewardAmount).text = "+" + OfferUtil.getInstance().getRewardText(offerData!!)
            } catch (e: Exception) {
            }

            languagesLayout = newReportView.findViewById<LinearLayout>(R.id.llLanguages)
            // Cleared and then hidden when the offer has no translations; no language views are
            // added in this method.
            languagesLayout.removeAllViews()
            val offerLangs = offerData!!.optJSONArray("translations")
            if (offerLangs == null || offerLangs.length() <= 0) {
                languagesLayout.visibility = View.GONE
            }

            newReportView.findViewById<TextView>(ViewIds.tvReportDescription).text = context?.resources?.getString(R.string.describe_the_problem) + ":"
            newReportView.findViewById<TextView>(ViewIds.tvReportScreenshots).text = context?.resources?.getString(R.string.uploaded_files) + ":"
            newReportView.findViewById<TextView>(ViewIds.tvMaxFileSize).text = "${context?.resources?.getString(R.string.max_allowed_file_size)} ${AccountUtil.getInstance().maxUploadSize}"
            uploadNewFileLayout = newReportView.findViewById<ConstraintLayout>(R.id.clUploadNewFile)
            uploadNewFileLayout.setOnClickListener { onUploadClicked() }
            // The adapter is created below but is not attached until addFile runs, so the list
            // stays empty until the first upload.
            fileListView = newReportView.findViewById<View>(R.id.filelistView) as ListView

            newReportView.findViewById<ConstraintLayout>(ViewIds.clCloseButton).setOnClickListener { onCloseClicked() }
            fileAdapter = FileListAdapter(context)
            reportButtonLayout = newReportView.findViewById<ConstraintLayout>(ViewIds.clReportButton)
            // The inflated view is captured so that the click handler can read the description
            // field.
            reportButtonLayout?.setOnClickListener { onSubmitClicked(newReportView) }

            builder.setView(newReportView)
            builder.create()
        } else {
            // A DialogFragment not attached to an activity cannot build its AlertDialog.
            throw IllegalStateException("Activity cannot be null")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * After access is granted, the picker does not reopen; the user has to tap upload again.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            101 -> {
                // if request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty()
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                ) {

                    Toast.makeText(activity, context?.resources?.getString(R.string.permission_granted), Toast.LENGTH_SHORT)
                        .show()

                } else {
                    Toast.makeText(
                        activity,
                        context?.resources?.getString(R.string.permission_denied_check_settings_for_storage),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                return
            }

            else -> {
                // Ignore all other requests.
            }
        }
    }

    /**
     * Must be called before the dialog is shown; a null value makes onCreateDialog throw.
     */
    fun setOfferData(offerData : JSONObject?) {
        this.offerData = offerData
    }

}
