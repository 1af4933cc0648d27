/*
 * Runs the task flow end to end through HomeActivity2 and Backend. An offer is started from a card
 * on the earn tab and shows up as an in-progress card on the tasks tab. It is then completed, sent
 * for checking, discarded or reported through NewTaskDialog, TaskCompletionDialog and
 * NewReportDialog. Each test opens home through HomeTabs.open, and its assertions read
 * HomeTabs.account()'s tasks, balance and request log from Backend.store. startTask must come
 * before openTask, because openTask looks for the card in whatever fragment the tasks tab is
 * showing.
 */
package app.tasks

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import app.report.dialogs.NewReportDialog
import app.report.dialogs.NewTaskDialog
import app.report.dialogs.TaskCompletionDialog
import ui.completedtasks.CompletedTaskFragment
import backend.Backend
import com.ixmemex.coinbit.R
import com.ixmemex.coinbit.features.HomeActivity2
import com.ixmemex.coinbit.features.HomeTabs
import com.ixmemex.coinbit.features.HomeTabs.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import views.ViewIds
import java.io.File

/** Offer tasks from the earn tab to the tasks tab, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class TaskJobsTest {
    @Before fun start() = Backend.start()
    @After fun stop() = Backend.stop()

    /**
     * The fragment the selected tab shows in the home container; the !! means callers expect one
     * to be attached.
     */
    private fun shown(home: HomeActivity2) = home.supportFragmentManager.findFragmentById(R.id.containerLayout)!!
    /**
     * Takes the newest dialog fragment with the tag, so a dialog reopened for a later card wins
     * over an older one still in the manager; it throws when none matches. NewTaskDialog is looked
     * up under the default tag.
     */
    private fun dialog(home: HomeActivity2, tag: String = "New Aid") =
        home.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last { it.tag == tag }

    /** Starts the offer titled [anchor] from the earn tab (micTadd), then opens the tasks tab. */
    private fun startTask(home: HomeActivity2, anchor: String, id: String) {
        home.selectTab(0)
        // Looked up again on each call, so every poll sees the view of the fragment that is shown
        // at that moment.
        val list = { shown(home).view?.findViewById<LinearLayout>(R.id.ll_newitems_card_list) }
        // A missing list counts as not ready yet, not as a failure.
        waitFor("offer $anchor") { list()?.let { HomeTabs.texts(it, R.id.tvOffercardName).contains(anchor) } == true }
        val cards = list()!!
        (0 until cards.childCount).map { cards.getChildAt(it) }.first { HomeTabs.texts(it, R.id.tvOffercardName) == listOf(anchor) }.performClick()
        waitFor("task dialog") { home.supportFragmentManager.fragments.any { it is NewTaskDialog } }
        (dialog(home) as NewTaskDialog).dialog!!.findViewById<ConstraintLayout>(R.id.clStartTaskButton).performClick()
        // Done only when Backend has recorded the task for this account and the dialog has closed,
        // so the tasks tab is selected only after the start has finished.
        waitFor("task started") { HomeTabs.account().tasks.any { it.getString("taskId") == id } && home.supportFragmentManager.fragments.none { it is NewTaskDialog } }
        home.selectTab(1)
        // Both TaskQueue and the tasks tab's list must reflect the start; TaskQueue takes the id
        // as an Int, so "4101" is checked as 4101.
        waitFor("task listed") { TaskQueue.instance.isInProgress(id.toInt()) && taskCards(home) > 0 }
    }

    /**
     * Zero while the tasks tab is not shown or its view is not built yet.
     */
    private fun taskCards(home: HomeActivity2) = (shown(home) as? TaskFragment)?.view?.findViewById<LinearLayout>(R.id.ll_tasks_card_list)?.childCount ?: 0

    /** Opens the in-progress card whose offer has [description]. */
    private fun openTask(home: HomeActivity2, description: String): NewTaskDialog {
        val cards = shown(home).requireView().findViewById<LinearLayout>(R.id.ll_tasks_card_list)
        (0 until cards.childCount).map { cards.getChildAt(it) }.first { HomeTabs.texts(it, R.id.tvOffercardName).single().startsWith(description.take(20)) }.performClick()
        waitFor("task dialog") { home.supportFragmentManager.fragments.any { it is NewTaskDialog } }
        return dialog(home) as NewTaskDialog
    }

    /** Starts Tile Quest, installs its app and completes it (dtc); the reward is paid and shown. */
    private fun completeInstallTask(home: HomeActivity2) {
        startTask(home, "Tile Quest", "4101")
        // The balance is read before completion, so the payout check below is relative: this offer
        // adds 1200.
        val before = HomeTabs.account().balance
        openTask(home, "Install Tile Quest").dialog!!.findViewById<ConstraintLayout>(R.id.clCompleteTaskButton).performClick()
        // the 'checking' text shows while each check waits a second, on opening and on retry
        waitFor("completion dialog") { home.supportFragmentManager.fragments.any { it is TaskCompletionDialog } }
        // single(): exactly one completion dialog may be attached at this point.
        val completion = home.supportFragmentManager.fragments.filterIsInstance<TaskCompletionDialog>().single().dialog!!
        val status = completion.findViewById<TextView>(R.id.tvPackageInstallAppStatusValue)
        assertEquals(home.getString(R.string.checking), status.text.toString())
        waitFor("not installed") { status.text.toString() == home.getString(R.string.status_app_not_installed) }
        // Robolectric's package manager now reports the package as installed, so the retried check
        // can succeed.
        shadowOf(home.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.tilequest" })
        // Tapping the loading icon reruns the check, and the status is back to checking at once,
        // as asserted next.
        completion.findViewById<ImageView>(R.id.ivPackageInstallStatusLoading).performClick()
        assertEquals(home.getString(R.string.checking), status.text.toString())
        waitFor("paid") { HomeTabs.account().balance == before + 1200 }
        // The Login prefs hold the balance as text, so it is compared through Backend.store.num,
        // whatever form num gives the sum.
        waitFor("balance shown") { home.getSharedPreferences("Login", 0).getString("balance", "") == Backend.store.num(before + 1200).toString() }
    }

    /**
     * Runs the whole install flow on a freshly opened home.
     */
    @Test fun startedInstallTaskIsListedCompletedAndPaid() = completeInstallTask(HomeTabs.open())

    @Test fun socialTaskIsSentForChecking() {
        val home = HomeTabs.open()
        startTask(home, "Coin Bit on TikTok", "4106")
        openTask(home, "Follow Coin Bit").dialog!!.findViewById<ConstraintLayout>(R.id.clCompleteTaskButton).performClick()
        waitFor("completion dialog") { home.supportFragmentManager.fragments.any { it is TaskCompletionDialog } }
        val completion = home.supportFragmentManager.fragments.filterIsInstance<TaskCompletionDialog>().single().dialog!!
        // This is the account name that the upp request must carry, as checked at the end.
        completion.findViewById<EditText>(R.id.etTiktok).setText("@coiner")
        // the server has lost the task, so tcom is refused: the spinner stops and the check button returns
        val started = HomeTabs.account().tasks.single { it.getString("taskId") == "4106" }.also { HomeTabs.account().tasks.remove(it) }
        val check = completion.findViewById<ConstraintLayout>(R.id.clCheckButton).apply { performClick() }
        // The refusal shows as the check button being visible again while the animation is hidden.
        waitFor("check again") { check.visibility == View.VISIBLE && completion.findViewById<View>(R.id.animationView).visibility != View.VISIBLE }
        // With the task restored on Backend, the second check is accepted.
        HomeTabs.account().tasks += started
        completion.findViewById<ConstraintLayout>(R.id.clCheckButton).performClick()
        // upp stores the account name, then tcom sends the task for checking
        waitFor("sent for checking") { HomeTabs.account().tasks.single { it.getString("taskId") == "4106" }.getInt("status") == 5 }
        // The logged upp call must carry the name typed above.
        assertTrue(HomeTabs.account().log.any { it.startsWith("upp") && it.contains("tik=@coiner") })
        waitFor("toast") { ShadowToast.getTextOfLatestToast() == home.getString(R.string.task_completed_waiting_validation) }
    }

    @Test fun completedTasksListFetchesMissingDefinitions() {
        val home = HomeTabs.open()
        completeInstallTask(home)
        // Clearing the "task" prefs drops the locally kept definitions, so the completed list has
        // to get the offer's definition from Backend.
        home.getSharedPreferences("task", 0).edit().clear().commit()
        // Tab index 4 is the one expected to hold the completed-tasks entry.
        home.selectTab(4)
        waitFor("settings") { shown(home).view?.findViewById<ConstraintLayout>(ViewIds.clCompletedTasks) != null }
        shown(home).requireView().findViewById<ConstraintLayout>(ViewIds.clCompletedTasks).performClick()
        waitFor("completed task") {
            home.supportFragmentManager.fragments.filterIsInstance<CompletedTaskFragment>().singleOrNull()?.view
                ?.let { HomeTabs.texts(it, R.id.tvOffercardName).contains("Tile Quest") } == true
        }
    }

    @Test fun discardedTaskLeavesTheLists() {
        Backend.store.offer("4102")!!.remove("cat")  // an offer without categories still starts
        val home = HomeTabs.open()
        startTask(home, "Budget Buddy", "4102")
        val spinner = openTask(home, "Install Budget Buddy").dialog!!.findViewById<Spinner>(R.id.spTaskSettings)
        // Fires the selection listener directly with position 1, which this test expects to
        // discard the task.
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, 1, 1)
        waitFor("discarded") { HomeTabs.account().tasks.none { it.getString("taskId") == "4102" } }
        // The task must leave the local queue as well, not only Backend.
        assertTrue(!TaskQueue.instance.isInProgress(4102))
    }

    @Test fun reportWithScreenshotReachesBackend() {
        val home = HomeTabs.open()
        startTask(home, "Shopping habits", "4103")
        val spinner = openTask(home, "Answer a 10-question").dialog!!.findViewById<Spinner>(R.id.spTaskSettings)
        // Position 2 opens the report dialog, as the wait below expects.
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, 2, 2)
        waitFor("report dialog") { home.supportFragmentManager.fragments.any { it is NewReportDialog } }
        val report = home.supportFragmentManager.fragments.filterIsInstance<NewReportDialog>().single()
        // A 2048-byte file in the cache dir is the file the picker returns below.
        val shot = File(home.cacheDir, "shot.png").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        // Android 12 is asked for the storage permission it knows
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is 32 only around this click and is restored right after, so the permission
        // request is made at that level while the rest of the test runs at the real one.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        report.dialog!!.findViewById<ConstraintLayout>(R.id.clUploadNewFile).performClick()
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        // The request the click made; its request code is fed back below.
        val asked = shadowOf(home).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        // the user grants it, and the picker opens on a device without location hardware
        shadowOf(home.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // Delivers the grant through the activity with the same request code, after which the
        // upload row is tapped again.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        report.dialog!!.findViewById<ConstraintLayout>(R.id.clUploadNewFile).performClick()
        // Skips any activities started earlier and takes the first chooser intent.
        val pick = generateSequence { shadowOf(home).nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_CHOOSER }
        // Answers the chooser with the cache file's file: URI.
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(shot)))
        // The upload is logged with task id 4103 before the report is sent.
        waitFor("upload") { HomeTabs.account().log.any { it.startsWith("upload") && it.contains("taskId=4103") } }
        report.dialog!!.findViewById<EditText>(ViewIds.etReportDescriptionText).setText("The survey closed early")
        // Waits until the dialog's file list shows exactly the one upload.
        waitFor("file listed") { report.dialog!!.findViewById<android.widget.ListView>(R.id.filelistView).adapter?.count == 1 }
        report.dialog!!.findViewById<ConstraintLayout>(ViewIds.clReportButton).performClick()
        // The trep request must carry the description typed above.
        waitFor("report") { HomeTabs.account().log.any { it.startsWith("trep") && it.contains("The survey closed early") } }
    }
}
