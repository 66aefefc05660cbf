/*
 * Checks in the background, on a schedule, for the newest post and shows a notification when it is
 * newer than the last one recorded. set schedules or cancels job 515 and stores in the "updates"
 * preference whether scheduling worked. Each run checks that flag on a worker thread, so turning
 * updates off also stops runs that were already queued. The last seen date and id are kept in
 * preferences. onStopJob interrupts the worker, which then finishes without asking for a retry.
 */
package bg.sylerix.mobile;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Updates extends JobService {
    private static final String CHANNEL = "box-tv-news";
    private volatile Thread task;

    static void set(Context context, boolean enabled) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (!enabled) {
            scheduler.cancel(515);
            BoxData.prefs(context).edit().putBoolean("updates", false).apply();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, "Нови публикации", NotificationManager.IMPORTANCE_DEFAULT);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        JobInfo job = new JobInfo.Builder(515, new ComponentName(context, Updates.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15 * 60_000)
                .setPersisted(true)
                .build();
        // The flag becomes true only when schedule returns success, so a rejected job leaves
        // updates off.
        BoxData.prefs(context).edit().putBoolean("updates", scheduler.schedule(job) == JobScheduler.RESULT_SUCCESS).apply();
    }

    @Override public boolean onStartJob(JobParameters parameters) {
        task = new Thread(() -> {
            // Reschedule only after an ordinary failure that was not caused by stopping the job.
            boolean retry = false;
            try {
                SharedPreferences prefs = BoxData.prefs(this);
                // Early returns still pass through finally, so jobFinished is called with retry
                // set to false.
                if (!prefs.getBoolean("updates", false)) return;
                // The posts are sorted newest first, so element 0 is the latest.
                JSONArray posts = BoxData.posts("per_page=5&orderby=date&order=desc&_fields=id,date_gmt,title");
                if (posts.length() == 0) return;
                JSONObject first = posts.getJSONObject(0);
                String date = first.optString("date_gmt");
                int id = first.optInt("id");
                String previous = prefs.getString("last_date", "");
                int previousId = prefs.getInt("last_id", 0);
                // The flag and interrupt state are checked again after the network call, so
                // disabling updates or stopping the job during the fetch skips both the
                // notification and the save.
                if (!prefs.getBoolean("updates", false) || Thread.currentThread().isInterrupted()) return;
                // On the first run, previous is empty, so the newest post is only recorded and not
                // announced. The date strings are compared as text and ties are broken by id: with
                // equal dates, id 120 against a stored 118 counts as changed.
                boolean changed = !previous.isEmpty()
                        && (date.compareTo(previous) > 0 || date.equals(previous) && id > previousId);
                if (changed && permitted()) {
                    Intent open = new Intent(this, MainActivity.class).putExtra("story", id);
                    // Using the post id as the request code gives each post its own PendingIntent,
                    // so one post's story extra does not overwrite another's.
                    PendingIntent pending = PendingIntent.getActivity(this, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
                    String title = BoxData.plain(BoxData.field(first, "title"));
                    Notification notification = builder
                            .setContentTitle("BOX TV")
                            .setContentText(title)
                            .setStyle(new Notification.BigTextStyle().bigText(title))
                            .setSmallIcon(android.R.drawable.ic_dialog_info)
                            .setContentIntent(pending)
                            .setAutoCancel(true)
                            .build();
                    // The post id is also the notification id, so a second notification for the
                    // same post replaces the first.
                    getSystemService(NotificationManager.class).notify(id, notification);
                }
                // The newest post is saved even when notification permission is missing, so that
                // post is never announced later.
                prefs.edit().putString("last_date", date).putInt("last_id", id).apply();
            } catch (Exception ignored) {
                // A failure caused by an interrupt from onStopJob does not ask for a retry.
                retry = !Thread.currentThread().isInterrupted();
            } finally {
                jobFinished(parameters, retry);
            }
        }, "BOX TV update check");
        task.start();
        // Returning true means the work continues on the thread until jobFinished is called.
        return true;
    }

    boolean permitted() {
        // Only API 33 and later need the POST_NOTIFICATIONS runtime permission.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    @Override public boolean onStopJob(JobParameters parameters) {
        if (task != null) task.interrupt();
        // Returning true asks the scheduler to run the job again.
        return true;
    }
}
