/*
 * Robolectric tests drive MainActivity through its lifecycle. They check the web view setup, the
 * page reloads on start and restart, the JavaScript bridge that writes a backup file to the public
 * Downloads directory, and the storage permission request. Each test builds a fresh activity,
 * either through launch or through its own controller.
 */
package com.example.user.GirlPrison;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup() runs the activity through create, start and resume, so the returned activity has
     * already loaded its page and made its permission request.
     */
    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void launchShowsTheTrialPage() throws Exception {
        MainActivity activity = launch();
        assertEquals("--girl prison 体験版--", activity.getTitle().toString());
        assertEquals("--girl prison 体験版--", activity.getSupportActionBar().getTitle().toString());
        ShadowWebView web = shadowOf(activity.myWebView);
        // The query string must match exactly, since getLastLoadedUrl reports the full URL that
        // was passed to loadUrl.
        assertEquals("file:///android_asset/girlprison/index.html?true", web.getLastLoadedUrl());
        assertTrue(activity.myWebView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.myWebView.getSettings().getDomStorageEnabled());
        assertNotNull(web.getJavascriptInterface("android"));
        // Opening the asset throws if index.html is not packaged under assets, which fails the
        // test.
        activity.getAssets().open("girlprison/index.html").close();
        // Right after launch, timelimit is expected to return an empty string.
        assertEquals("", activity.timelimit());
    }

    @Test
    public void startingAndReturningReloadThePage() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowWebView web = shadowOf(controller.get().myWebView);
        // One reload happens during the initial lifecycle. Pause, stop and restart must then add
        // exactly two more, giving a total of 3.
        assertEquals(1, web.getReloadInvocations());
        controller.pause().stop().restart();
        assertEquals(3, web.getReloadInvocations());
    }

    @Test
    public void bridgeSavesBackupToDownloads() throws Exception {
        MainActivity activity = launch();
        Object bridge = shadowOf(activity.myWebView).getJavascriptInterface("android");
        // getMethod finds only public methods, and setAccessible still lets reflection call it
        // when the bridge class itself is not public.
        Method save = bridge.getClass().getMethod("saveToBackupData", String.class);
        save.setAccessible(true);
        // The first save writes older content that the second save must fully replace, so the
        // read-back checks for overwrite rather than append.
        save.invoke(bridge, "{\"old\":\"1\"}");
        save.invoke(bridge, "{\"save\":\"牢獄\"}");
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "backupdata.json");
        assertEquals("{\"save\":\"牢獄\"}", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // The written path must be handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()));
        assertEquals("Downloadフォルダに「backupdata.json」ファイルを生成しました。", ShadowToast.getTextOfLatestToast());
        // Replacing the file with a directory of the same name makes the next write fail. That
        // failure must surface as a different toast, not as an exception.
        assertTrue(file.delete() && file.mkdir());
        save.invoke(bridge, "{}");
        assertEquals("Downloadフォルダに「backupdata.json」ファイルを生成できませんでした。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void launchAsksForStoragePermissionUntilGranted() {
        MainActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);
        // Launch alone must already have requested write-storage permission.
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        assertTrue(activity.CheckPermission(activity, WRITE_EXTERNAL_STORAGE, 1));
        // Because the request object is unchanged, CheckPermission returns true once permission is
        // granted, without issuing a new request.
        assertSame(request, shadow.getLastRequestedPermission());
    }
}
