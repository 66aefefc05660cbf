package bg.sylerix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Switch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Runs against the site that site/start seeds.
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    static final String OLD = "2000-01-01T00:00:00";

    @Test public void switchSchedulesAndCancelsJob515() throws Exception {
        MainActivity activity = Start.open(null);
        Switch toggle = (Switch) activity.page.getChildAt(1);
        JobScheduler scheduler = activity.getSystemService(JobScheduler.class);
        toggle.performClick();
        JobInfo job = scheduler.getPendingJob(515);
        assertTrue(job.isPeriodic() && job.isPersisted() && job.getNetworkType() == JobInfo.NETWORK_TYPE_ANY);
        assertTrue(toggle.isChecked() && BoxData.prefs(activity).getBoolean("updates", false));
        toggle.performClick();
        assertNull(scheduler.getPendingJob(515));
        assertFalse(toggle.isChecked() || BoxData.prefs(activity).getBoolean("updates", true));
    }

    // One run of the job as the host does it, after the preferences are set as given.
    static SharedPreferences run(boolean updates, String lastDate) throws Exception {
        Updates service = Robolectric.setupService(Updates.class);
        SharedPreferences prefs = BoxData.prefs(service);
        prefs.edit().clear().putBoolean("updates", updates).putString("last_date", lastDate).commit();
        service.onStartJob(new JobParameters(null, null, 515, null, null, null, 0, false, false, false, null, null, null));
        for (long end = System.currentTimeMillis() + 20_000; !shadowOf(service).getIsJobFinished() && System.currentTimeMillis() < end; )
            Thread.sleep(50);
        return prefs;
    }

    @Test public void jobNotifiesOfANewerPostOnly() throws Exception {
        JSONObject newest = BoxData.posts("per_page=1&_fields=id,date_gmt").getJSONObject(0);
        int id = newest.getInt("id");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertFalse(run(false, OLD).contains("last_id"));
        assertEquals(id, run(true, null).getInt("last_id", 0));
        assertEquals(0, shadowOf(manager).size());

        SharedPreferences prefs = run(true, OLD);
        assertEquals(newest.getString("date_gmt"), prefs.getString("last_date", ""));
        Notification notification = shadowOf(manager).getNotification(id);
        assertEquals("Новият сезон започва", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(id, open.getIntExtra("story", 0));
    }
}
