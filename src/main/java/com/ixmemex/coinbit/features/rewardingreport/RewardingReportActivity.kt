/*
 * Runs the rewarding-report screen, where the user types a problem description, attaches images
 * picked from storage and submits the report. onCreate inflates the layout by hand, wires each
 * click listener and creates two handlers on the main looper, which are passed to the background
 * API tasks. Picking an image leads to onActivityResult, which starts an upload through
 * uploadHandler. Sending the report starts a call through reportHandler. Both calls carry the same
 * tempReportId, so the uploaded files and the report text share one id.
 */
package com.ixmemex.coinbit.features.rewardingreport

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.ixmemex.coinbit.R
import com.google.firebase.crashlytics.FirebaseCrashlytics

import views.ViewIds

import app.account.AccountUtil
import app.account.CallApiTask
import app.account.CallApiUploadTask
import app.account.NetworkUtils
import dialogs.AccountSetupDialog
import app.report.dialogs.FileListAdapter
import upload.RewardingReportUploadHandler
import upload.ServerUploadHandler
import files.UriPathResolver

class RewardingReportActivity : AppCompatActivity() {
    private var reportHandler: Handler? = null
    private var uploadHandler: Handler? = null

    var inflatedView: View? = null
    private var tempReportId: Long = 0
    private var fileListView: ListView? = null
    private var adapter: FileListAdapter? = null
    private val PICK_IMAGE = 1
    private var selectedImageUri: Uri? = null
    private var capturedBitmap: Bitmap? = null
    private var picturePath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The current time in milliseconds serves as the report id. It is set anew in every
        // onCreate, because nothing restores it from savedInstanceState, so a recreated activity
        // sends a different id.
        tempReportId = System.currentTimeMillis()

        adapter = FileListAdapter(applicationContext)

        inflatedView = layoutInflater.inflate(R.layout.rewarded_report, null, false)
        // Each handler gets the application context, the main looper and this activity.
        // reportHandler is given to the "rrep" call and uploadHandler to the "uploadFile" call.
        reportHandler = ServerUploadHandler(applicationContext, Looper.getMainLooper(), null, this)
        uploadHandler = RewardingReportUploadHandler(applicationContext, Looper.getMainLooper(), null, this)
        fileListView = inflatedView?.findViewById<ListView>(R.id.filelistView) as ListView

        inflatedView?.findViewById<ConstraintLayout>(ViewIds.clBackButton)?.setOnClickListener(::closeScreen)
        inflatedView?.findViewById<ImageView>(ViewIds.ivDetailsToggle)?.setOnClickListener(::toggleDetailsVisibility)


        val tvErrorMessage = inflatedView?.findViewById<TextView>(R.id.tvErrorMessage) as TextView
        val tvTermsAndConditions = inflatedView?.findViewById<TextView>(R.id.tvProgramDetails2) as TextView

        val tvMaxFileSize = inflatedView?.findViewById<TextView>(R.id.tvUploadsDesc) as TextView
        // Joins the localized label with the size limit from AccountUtil, separated by one space.
        tvMaxFileSize.text = """${applicationContext?.resources?.getString(R.string.max_allowed_file_size)} ${AccountUtil.instance.maxUploadSize}"""


        // Linkify turns web URLs in the text into spans, and LinkMovementMethod makes those spans
        // clickable. A tap elsewhere on the view still opens the terms URL through openTermsUrl.
        Linkify.addLinks(tvTermsAndConditions, Linkify.WEB_URLS)
        tvTermsAndConditions.movementMethod = LinkMovementMethod.getInstance()
        tvTermsAndConditions.setOnClickListener(::openTermsUrl)

        val uploadNewFile = inflatedView?.findViewById<ConstraintLayout>(R.id.clUploadNewFile) as ConstraintLayout
        uploadNewFile.setOnClickListener(::onUploadNewFileClick)

        val clButton = inflatedView?.findViewById<ConstraintLayout>(R.id.clSendReportButton) as ConstraintLayout
        // The lambda captures the error view and the button, so submitReport can show the error or
        // hide the button without looking them up again.
        clButton.setOnClickListener { v -> submitReport(tvErrorMessage, clButton, v) }

        FirebaseCrashlytics.getInstance().log("CM_RewardingReportAct")
        setContentView(inflatedView)

        // Offline users see AccountSetupDialog on top of the screen, but the screen itself still
        // loads.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            AccountSetupDialog().show(supportFragmentManager, "")
        }

    }

    private fun showPermissionDialog(title: String, message: String, permission: String, requestCode: Int) {
        val builder = AlertDialog.Builder(this)

        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok) { _: DialogInterface, _: Int ->
                    requestPermissionFromDialog(permission, requestCode)
                }

        builder.create().show()
    }

    private fun requestPermissionFromDialog(permission: String, requestCode: Int) {
        requestStoragePermission(permission, requestCode)
    }

    private fun selectImage() {
        // adapter is set in onCreate, so it is non-null once the screen is shown.
        val currentCount = adapter!!.count
        // defaultAttempts also serves as the file limit. With a value of 3 and three names already
        // listed, the user gets a toast instead of the picker.
        if (currentCount >= AccountUtil.instance.defaultAttempts) {
            Toast.makeText(applicationContext, """${applicationContext?.resources?.getString(R.string.max_files_to_upload)} ${AccountUtil.instance.defaultAttempts}""", Toast.LENGTH_LONG).show()
        } else {
            // Without read permission, the picker is not opened on this tap. This class does not
            // override onRequestPermissionsResult, so after granting, the user must tap again to
            // pick a file.
            if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showPermissionDialog("Permission Needed", "Access to files is requires to upload images", Manifest.permission.READ_EXTERNAL_STORAGE, 101)
                } else {
                    requestStoragePermission(Manifest.permission.READ_EXTERNAL_STORAGE, 101)
                }
            } else {
                val intent = Intent()
                intent.type = "image/*"
                intent.action = Intent.ACTION_GET_CONTENT
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE)
            }
        }
    }

    private fun closeScreen(view: View) {
        finish()
    }

    private fun toggleDetailsVisibility(view: View) {
        // Both lookups use the same id and return the same view. A visible view is hidden, and one
        // that is GONE or INVISIBLE is made visible.
        val tvProgramDetailsView = inflatedView?.findViewById<TextView>(ViewIds.tvProgramDetails)
        val tvProgramDetailsTextView = inflatedView?.findViewById<TextView>(ViewIds.tvProgramDetails)

        if (tvProgramDetailsView != null && tvProgramDetailsView.visibility == View.VISIBLE) {
            tvProgramDetailsTextView?.visibility = View.GONE
        } else {
            tvProgramDetailsTextView?.visibility = View.VISIBLE
        }
    }


    private fun openTermsUrl(view: View) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.termsUrl)))
        startActivity(intent)
    }

    private fun onUploadNewFileClick(view: View) {
        selectImage()
    }

    /**
     * Only an exactly empty description is rejected, so text made only of spaces is still sent. On
     * success, the button is hidden so the same report cannot be sent twice while the call runs.
     */
    private fun submitReport(tvErrorMessage : TextView, clSubmitButton: ConstraintLayout, view: View) {
        val tvProblemDescription = inflatedView?.findViewById<TextView>(R.id.tvProblemDescription) as? TextView
                ?: throw NullPointerException("null cannot be cast to non-null type android.widget.TextView")
        val message = tvProblemDescription.text.toString()
        if (message == "") {
            val message =  applicationContext?.resources?.getString(R.string.empty_report)
            tvErrorMessage.text = message
            tvErrorMessage.visibility = View.VISIBLE
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        } else {
            tvErrorMessage.visibility = View.GONE
            clSubmitButton.visibility = View.GONE
            val token = AccountUtil.instance.cachedToken
            // The arguments are the tag, the handler, the action "rrep", the cached token, the
            // report id as a string and the description text.
            CallApiTask.start("CM_EarnFragment",
                    this.reportHandler, "rrep", token, "" + tempReportId, tvProblemDescription.text.toString())

        }
    }

    // Always asks for read access to external storage, whatever is passed in
    private fun requestStoragePermission(permission: String, requestCode: Int) {
        // The permission and request-code arguments are ignored, and the request code is always
        // 101.
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 101)
    }

    /**
     * Appends the name and then reattaches the adapter so the list shows the new entry.
     */
    fun addFile(filename: String) {
        adapter?.add(filename)
        fileListView?.adapter = adapter
    }

    /**
     * resultCode is not checked for PICK_IMAGE. A cancelled picker usually returns no data, which
     * makes the URI null, so no upload starts.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PICK_IMAGE) {
            val selectedImage = data?.data
            selectedImageUri = selectedImage
            if (selectedImageUri != null) {
                // The content URI is resolved to a file path before uploading. The path and
                // tempReportId go to the "uploadFile" call.
                picturePath = UriPathResolver.getPath(applicationContext, selectedImageUri)
                val token = AccountUtil.instance.cachedToken
                val finalPicturePath = picturePath
                CallApiUploadTask.start("CM_RewardingReportAct",
                        this.uploadHandler, "uploadFile", token, "1", "100", "" + tempReportId, finalPicturePath)
            }
        } else if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            selectedImageUri = data?.data
            capturedBitmap = data?.extras!!.get("data") as Bitmap?
            val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)
            val cursor: Cursor? = applicationContext.applicationContext?.contentResolver?.query(selectedImageUri!!,
                    filePathColumn, null, null, null)
            // If the query returns no rows, moveToFirst fails and the following getString throws.
            cursor?.moveToFirst()

            val columnIndex = cursor?.getColumnIndex(filePathColumn[0])
            picturePath = cursor?.getString(columnIndex!!)

            cursor?.close()
        }
    }

    companion object {
        /**
         * Callers should build the launch intent here rather than naming the class directly.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, RewardingReportActivity::class.java)
        }
    }

}
