/*
 * Exercises RealmOperations on Realm under Robolectric. Tasks built from JSON with Gson are saved
 * for a day, read back by querying RealmTask rows on their date column, and checked for the
 * pending mark that an update sets. Both tests turn is_caching_enabled on in Prefs before any
 * save. savedJobIds reads the Realm instance directly rather than through a RealmOperations
 * reader, so it sees the rows as stored.
 */
package com.obvalin.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.obvalin.model.Task;
import com.obvalin.model.offlinedatabase.RealmTask;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.realm.RealmResults;

@RunWith(RobolectricTestRunner.class)
public class RealmOperationsTest {

    @Test
    public void savesTodaysTasksReadsThemByDateAndDeletesOne() {
        Context context = RuntimeEnvironment.getApplication();
        Prefs.with(context).save("is_caching_enabled", true);
        // Only the part of DateUtils' timestamp before the first space is kept, so the saves and
        // the query in savedJobIds use one day text.
        String today = DateUtils.getInstance().getTodaysDate().split(" ")[0];
        Task first = task(11, today);
        ArrayList<Task> tasks = new ArrayList<>(Arrays.asList(first, task(12, today)));

        RealmOperations.saveTaskInDb(context, tasks, today);
        // Saving an empty list for another day must leave today's rows alone; the next assertion
        // still finds both ids.
        RealmOperations.saveTaskInDb(context, new ArrayList<Task>(), "2000-01-01");
        assertEquals(Arrays.asList("11", "12"), savedJobIds(context, today));
        assertFalse(RealmOperations.isPending(context));

        // Updating a saved task must mark the store as pending.
        RealmOperations.updateRealmDatabase(context, first);
        assertTrue(RealmOperations.isPending(context));

        // Deleting that task by its id removes its row and clears the pending mark, as the two
        // assertions after it require.
        RealmOperations.deleteTaskFromRealm(context, "11");
        assertEquals(Arrays.asList("12"), savedJobIds(context, today));
        assertFalse(RealmOperations.isPending(context));
    }

    @Test
    public void aTaskChangedOfflineStaysPendingWhenTodaysTasksAreSavedAgain() {
        Context context = RuntimeEnvironment.getApplication();
        Prefs.with(context).save("is_caching_enabled", true);
        String today = DateUtils.getInstance().getTodaysDate().split(" ")[0];
        Task first = task(11, today);
        RealmOperations.saveTaskInDb(context, new ArrayList<>(Arrays.asList(first, task(12, today))), today);
        RealmOperations.updateRealmDatabase(context, first);

        // Saving fresh copies of the same two tasks must neither drop the pending mark set by the
        // update nor duplicate rows: the ids stay 11 and 12.
        RealmOperations.saveTaskInDb(context, new ArrayList<>(Arrays.asList(task(11, today), task(12, today))), today);
        assertTrue(RealmOperations.isPending(context));
        assertEquals(Arrays.asList("11", "12"), savedJobIds(context, today));
    }

    /**
     * Builds a Task from JSON holding only job_id and a pickup time of 10:00 on the given day;
     * every other field keeps whatever the Task object starts with.
     */
    private static Task task(long jobId, String date) {
        return new Gson().fromJson("{\"job_id\":" + jobId + ",\"job_pickup_datetime\":\"" + date + " 10:00:00\"}", Task.class);
    }

    private static List<String> savedJobIds(Context context, String date) {
        RealmResults<RealmTask> saved = RealmOperations.getRealmInstance(context).where(RealmTask.class)
                .equalTo("date", date).findAll();
        List<String> jobIds = new ArrayList<>();
        for (RealmTask realmTask : saved) {
            // The numeric job_id written into the JSON comes back as a String through getJob_id,
            // which is why the expected lists hold "11" and "12".
            jobIds.add(new Gson().fromJson(realmTask.getTask(), Task.class).getJob_id());
        }
        return jobIds;
    }
}
