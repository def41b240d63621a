/*
 * Tests the background download and status code against the CMS rule's server and a local server
 * that breaks off mid-response. One test checks the start-up upgrades that mark clips already on
 * disk as downloaded. One runs DownloadFileService for three packages and reads its progress
 * broadcasts. One checks that DownloadWorker and DownloadSingleFile_Task leave no partial file
 * when a clip is cut off, and one checks that WebClient throws once its server stops. cutOffServer
 * and word build the broken server and the word rows the tests insert.
 */
package de.landano.dgs.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import de.landano.dgs.MainActivity;
import de.landano.dgs.ServerUtilities;
import de.landano.dgs.TestSupport;
import de.landano.dgs.asynctask.DownloadSingleFile_Task;
import de.landano.dgs.configuration.LocalPreferences;
import de.landano.dgs.database.DAO_Factory;
import de.landano.dgs.dto.WordsDTO;
import de.landano.dgs.fragments.PackageFragmentTest;
import de.landano.dgs.utils.DownloadFileService;
import de.landano.dgs.utils.FileUtils;
import de.landano.dgs.utils.Utils;
import de.landano.dgs.utils.Utils.DownloadState;

@RunWith(RobolectricTestRunner.class)
public class WorkersTest {

    @Rule
    public final TestSupport.CmsRule cms = new TestSupport.CmsRule();

    @Test
    public void startMarksStoredVideosDownloadedAndMovesNoBundledClips() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Preferences are initialised and the path fixed before startApp, so the start-up upgrade
        // scans the files folder where the test puts its clip.
        LocalPreferences.Init(app);
        LocalPreferences.setPath(app.getFilesDir().getAbsolutePath());
        DAO_Factory dao = new DAO_Factory(app);
        dao.insertWordList(Arrays.asList(word("2001", "Familie"), word("2002", "Stadt")));
        // Only 2001 gets an empty file in package 1's folder while 2002 has none, giving one word
        // of each download state.
        File video = new File(FileUtils.getPackageWisePath("1"), "2001.mp4");
        assertTrue(video.createNewFile());

        TestSupport.validatedNetwork(); // the status worker's constraint waits for it
        TestSupport.startApp();
        assertTrue(LocalPreferences.isWordStatusUpgradeDone());
        assertTrue(LocalPreferences.isAssetVideoMoved());
        for (WordsDTO w : dao.getWordsByPackage("1", false)) {
            DownloadState expected = w.clip_id.equals("2001") ? DownloadState.DOWNLOADED : DownloadState.NOT_DOWNLOADED;
            assertEquals(w.clip_id, expected.getValue(), w.downloadState);
        }
        // list() returns null for a missing folder, so the package 0 folder must exist and be
        // empty, with no bundled clip copied into it.
        assertEquals(0, new File(FileUtils.getPackageWisePath("0")).list().length);
    }

    @Test
    public void serviceSendsFinishWithTheLastClipCountsClipsOnDiskAndDropsACutOffClip() throws Exception {
        HttpServer drop = cutOffServer();
        MainActivity main = TestSupport.startApp();
        DAO_Factory dao = new DAO_Factory(main);
        List<WordsDTO> words = new ArrayList<>();
        for (String clip : new String[]{"2001", "2002", "2003", "3001", "3002", "3003", "3004", "4001"}) {
            WordsDTO w = word(clip, clip);
            // The package id is the clip's first digit minus one: "2001" gives '2'-'1' = 1, "3004"
            // gives 2 and "4001" gives 3, so packages 1, 2 and 3 get three, four and one clips.
            w.package_id = String.valueOf(clip.charAt(0) - '1');
            // Only 4001 points at the cut-off server; every other clip uses the CMS server's clip
            // URL.
            w.video = clip.equals("4001") ? "http://127.0.0.1:" + drop.getAddress().getPort() : cms.server.videoUrl(clip);
            if (w.package_id.equals("2")) { // Natur: on disk already
                assertTrue(new File(FileUtils.getPackageWisePath("2"), clip + ".mp4").createNewFile());
            }
            words.add(w);
        }
        dao.insertWordList(words);
        dao.updatePackageDownloadState(null, DownloadState.WAITING_FOR_DOWNLOAD.getValue());
        // Only create() runs here; each startCommand below passes one package as PackageDTO with
        // its id as start id, so the service holds three requests before idle lets them run.
        ServiceController<DownloadFileService> service = Robolectric.buildService(DownloadFileService.class).create();
        for (String id : new String[]{"1", "2", "3"}) {
            service.withIntent(new Intent(main, DownloadFileService.class).putExtra("PackageDTO", dao.getPackageById(id)))
                    .startCommand(0, Integer.parseInt(id));
        }
        TestSupport.idle();
        drop.stop(0);
        List<String> results = new ArrayList<>();
        // Only broadcasts carrying the RESPONSE_STRING bundle count, and each becomes "package:
        // count result" in the order sent.
        for (Intent sent : shadowOf(main.getApplication()).getBroadcastIntents()) {
            Bundle msg = sent.getBundleExtra(DownloadFileService.RESPONSE_STRING);
            if (msg != null) {
                results.add(msg.getString("package_id") + ": " + msg.getInt("download_count") + " " + msg.getString("result"));
            }
        }
        // Package 1 reports each of its three clips and ends on finish; package 2 sends nothing
        // yet ends DOWNLOADED because its clips were on disk; package 3 reports cancel with count
        // 0 because its only clip broke off.
        assertEquals(List.of("1: 1 downloading", "1: 2 downloading", "1: 3 finish", "3: 0 cancel"), results);
        assertEquals(DownloadState.DOWNLOADED.getValue(), dao.getDownloadState("2"));
        assertFalse(new File(FileUtils.getPackageWisePath("3"), "4001.mp4").exists());
        // The service's foreground notification must name a channel that exists in
        // NotificationManager.
        Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(main.getSystemService(NotificationManager.class).getNotificationChannel(foreground.getChannelId()));
    }

    @Test
    public void aClipCutOffMidwayLeavesNoFileAndTheSingleDownloadSaysSo() throws Exception {
        HttpServer drop = cutOffServer();
        MainActivity main = TestSupport.startApp();
        WordsDTO w = word("2001", "Brücke");
        w.video = "http://127.0.0.1:" + drop.getAddress().getPort() + "/2001.mp4";
        new DAO_Factory(main).insertWordList(List.of(w));
        File clip = new File(FileUtils.getPackageWisePath("1"), "2001.mp4");
        TestSupport.validatedNetwork();
        // REPLACE uses the package id as the unique name, and the input data marks a
        // single-package run.
        WorkManager.getInstance(main).enqueueUniqueWork("1", ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(DownloadWorker.class).setInputData(Utils.createInputData("1", "single_package")).build());
        PackageFragmentTest.awaitWork("1");
        // Even after 4096 bytes arrived, the broken download must not leave 2001.mp4 behind.
        assertFalse(clip.exists());

        // A one-element array lets the lambda store the result; it stays null until the callback
        // runs, so the check fails both when the task reports success and when it never reports.
        Boolean[] started = {null};
        new TaskRunner().executeAsync(new DownloadSingleFile_Task(main, w, "", ok -> started[0] = ok));
        TestSupport.idle();
        drop.stop(0);
        assertEquals(false, started[0]);
        assertFalse(clip.exists());
    }

    @Test
    public void aFailedRequestThrowsInsteadOfKeepingTheEarlierAnswer() throws Exception {
        LocalPreferences.Init(RuntimeEnvironment.getApplication());
        WebClient client = new WebClient(ServerUtilities.getCurrentBaseUrl());
        client.AddParam("action", Utils.Actions.GET_ALL_PACKAGES.getValue());
        // The first call succeeds against the running server and fills getResponse.
        client.Execute(1);
        assertTrue(client.getResponse().contains("Alltag"));
        cms.server.stop();
        // After stop, Execute must throw IOException rather than return and leave the earlier
        // package list readable through getResponse.
        assertThrows(IOException.class, () -> client.Execute(1));
    }

    /** Answers every request with the start of a clip, then drops the connection. */
    static HttpServer cutOffServer() throws IOException {
        // Port 0 lets the system choose a free port, which callers read back through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // A length of 0 means a chunked body of unknown size, so the client only learns the
            // body is incomplete when the exchange breaks.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(new byte[4096]);
            // flush sends the 4096 zero bytes before the failure, so the client has already
            // started writing a file.
            ex.getResponseBody().flush();
            throw new IOException("cut off");
        });
        server.start();
        return server;
    }

    /**
     * Rows default to package 1; callers change package_id or video where they need to.
     */
    static WordsDTO word(String clipId, String name) {
        WordsDTO w = new WordsDTO();
        w.clip_id = clipId;
        w.package_id = "1";
        w.word = name;
        return w;
    }
}
