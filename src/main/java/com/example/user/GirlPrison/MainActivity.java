/*
 * Hosts an HTML game bundled in the app's assets inside a WebView and lets the page's scripts
 * write a backup file. onCreate reads an optional time-limit suffix from an asset, picks the
 * window title and start URL from two local flags, configures the WebView for local file and
 * script access, asks for external storage write permission and registers the bridge object. The
 * page calls that bridge to write JSON into the public Downloads folder, and the page is reloaded
 * whenever the activity starts again.
 */
package com.example.user.GirlPrison;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MainActivity extends AppCompatActivity {

    WebView myWebView;

    private ValueCallback<Uri[]> uploadMessage;
    private static final int FILECHOOSER_RESULTCODE = 1;
    /**
     * Returns true only when the permission is already granted; otherwise it opens the system
     * request dialog and returns false at once, so the user's answer arrives later through the
     * permission callback rather than through this return value.
     */
    public boolean CheckPermission(Activity activity, String permission, int permissionRequestCode) {
        if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, permissionRequestCode);
            return false;
        }
        return true;
    }

    /**
     * Example: lines "a", "b", "0", "c" give "b"; a file with no "0" line gives its last line, and
     * an empty file gives "". The result is later appended as-is to the start URL.
     */
    public String timelimit() {
        InputStream assetfile = null;
        BufferedReader reader = null;
        String str = "";
        String line;
        try {
            assetfile = getAssets().open("timelimit.txt");
            reader = new BufferedReader(new InputStreamReader(assetfile));
            // the last line before a "0" line wins
            while((line = reader.readLine()) != null) {
                if(line.equals("0"))
                    break;
                str = line;
            }
        } catch (Exception e) {
            // no readable limit file: no time limit
        } finally {
            try {
                assetfile.close();
                reader.close();
            } catch (Exception e) {
            }
        }
        return str;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        boolean sample_flg = true;
        boolean sample2_flg = false;

        String timelimit = timelimit();
        // With sample_flg true and sample2_flg false as set above, this chain takes the middle
        // branch; the same flag test further down picks the matching start URL, so both chains
        // have to be changed together.
        if (!sample_flg) {
            if(timelimit == "")
                setTitle("--girl prison--");
            else
                setTitle("--girl prison プレイ期間限定版--");
        } else if (!sample2_flg) {
            setTitle("--girl prison 体験版--");
        } else {
            setTitle("--girl prison 限定体験版--");
        }

        myWebView = findViewById(R.id.webView);

        // 子ウィンドウをブロック
        myWebView.getSettings().setSupportMultipleWindows(true);
        // キャッシュ設定
        myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // テキストエンコード
        myWebView.getSettings().setDefaultTextEncodingName("utf-8");
        // その他設定
        myWebView.getSettings().setAllowContentAccess(true);
        myWebView.getSettings().setAllowFileAccess(true);
        myWebView.getSettings().setAllowFileAccessFromFileURLs(true);
        myWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setDomStorageEnabled(true);
        myWebView.getSettings().setAppCacheEnabled(true);

        // バックアップ書き出し用
        CheckPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
        // Page scripts reach the bridge as window.android, for example
        // android.saveToBackupData(json); only methods marked @JavascriptInterface are visible to
        // them.
        myWebView.addJavascriptInterface(new JavaScriptInterface(), "android");

        if (!sample_flg) {
            // The time-limit text is appended with no separator, so the asset line has to carry
            // its own leading "?" or similar to form a valid URL.
            if(timelimit == "")
                myWebView.loadUrl("file:///android_asset/girlprison/index.html");
            else
                myWebView.loadUrl("file:///android_asset/girlprison/index.html" + timelimit);
        } else if (!sample2_flg) {
            myWebView.loadUrl("file:///android_asset/girlprison/index.html?true");
        } else {
            myWebView.loadUrl("file:///android_asset/girlprison/index.html?true2");
        }
    }

    @Override
    protected void onStart() {
        // onStart also runs right after onCreate, so the first load is immediately followed by a
        // reload; each later return to the foreground reloads the page from assets again.
        super.onStart();
        // リロード
        myWebView.reload();
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        myWebView.reload();
    }

    private class JavaScriptInterface{

        @JavascriptInterface
        public void saveToBackupData(String str) {
            String dirStr = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/";
            String fileName = "backupdata.json";

            File file = new File( dirStr + fileName );
            // Passing false overwrites the file: each save replaces the previous backupdata.json
            // instead of appending to it.
            try (FileWriter filewriter = new FileWriter(file, false)) {
                String data = new String(str.getBytes(), "UTF-8");
                filewriter.write(data);
            } catch (IOException e) {
                System.out.println(e);
                Toast.makeText(MainActivity.this, "Downloadフォルダに「" + fileName + "」ファイルを生成できませんでした。", Toast.LENGTH_SHORT).show();
                return;
            }

            // Registers the new file with the media scanner so that apps and file browsers that
            // list media can see it.
            MediaScannerConnection.scanFile(MainActivity.this, new String[]{dirStr + fileName}, null, null);

            Toast.makeText(MainActivity.this, "Downloadフォルダに「" + fileName + "」ファイルを生成しました。", Toast.LENGTH_SHORT).show();

        }

    }
}
