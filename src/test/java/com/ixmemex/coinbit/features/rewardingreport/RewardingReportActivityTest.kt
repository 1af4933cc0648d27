/*
 * Opens the rewarding report from the settings tab of home, checks that an empty description is
 * refused, attaches two files and sends the report. Each picked file comes back through
 * Robolectric's pending activity result. The checks read the account's Backend log for two
 * non-empty uploads and one rrep call with the description, then the local extra-reward counter.
 */
package com.ixmemex.coinbit.features.rewardingreport

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.widget.ListView
import android.widget.TextView
import app.account.AccountUtil
import backend.Backend
import com.ixmemex.coinbit.R
import com.ixmemex.coinbit.features.HomeActivity2
import login.AppRun
import login.AppRun.app
import login.AppRun.until
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The rewarding report, opened from the settings tab, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class RewardingReportActivityTest {
    @Before fun start() = Backend.start()
    @After fun stop() = Backend.stop()

    @Test fun twoPickedImagesReachStandInAndReportIsAccepted() {
        // Both the profile's er1 and the local counter start at 0, so the final 1 comes from the
        // accepted report.
        Backend.store.profile().put("er1", 0)
        AccountUtil.getInstance().setExtraReward1(0)
        val me = AppRun.device("Me")
        // The storage permission is granted ahead, so the picked files can be read.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION, true)
        val home = Robolectric.buildActivity(HomeActivity2::class.java).setup().get()
        home.selectTab(4)
        until { home.findViewById<View>(R.id.tvRewardingReport) != null }
        home.findViewById<View>(R.id.tvRewardingReport).performClick()
        // Robolectric does not launch started activities, so the report is built from the intent
        // home started.
        val report = Robolectric.buildActivity(RewardingReportActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()

        // a report without a description is refused
        report.findViewById<View>(R.id.clSendReportButton).performClick()
        assertEquals(app.getString(R.string.empty_report), report.findViewById<TextView>(R.id.tvErrorMessage).text.toString())

        val files = report.findViewById<ListView>(R.id.filelistView)
        for (n in 1..2) {
            // 300 bytes of a counting pattern, so each upload has a body. The file is deleted when
            // the JVM exits.
            val png = File.createTempFile("shot$n", ".png").apply { writeBytes(ByteArray(300) { it.toByte() }); deleteOnExit() }
            report.findViewById<View>(R.id.clUploadNewFile).performClick()
            val pick = shadowOf(report).nextStartedActivityForResult
            // Returns the file URI as the result of the pick request the tap started.
            shadowOf(report).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
            until { files.adapter?.count == n }
        }
        report.findViewById<TextView>(R.id.tvProblemDescription).text = "Two screenshots of the reward"
        report.findViewById<View>(R.id.clSendReportButton).performClick()
        until { report.isFinishing }
        // A log entry with bytes=0 means an empty upload, so only uploads with content are
        // counted.
        assertEquals(2, me.log.count { it.startsWith("upload") && "bytes=0" !in it })
        assertEquals(1, me.log.count { it.startsWith("rrep") && "Two screenshots" in it })
        assertEquals(1, AccountUtil.getInstance().getExtraReward1())
    }
}
