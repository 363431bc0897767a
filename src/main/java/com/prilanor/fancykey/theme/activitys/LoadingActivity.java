/*
 * Shows a loading screen that connects to a theme-install service in a companion keyboard app,
 * sends it this theme's zip, and opens MainActivity once the service reports the theme installed.
 * onCreate picks a host package, starts and binds its service, and arms a 30 ms handler tick. When
 * the service connects, serviceConnection streams the theme through a ParcelFileDescriptor, taken
 * either from a bundled asset or from a download that depends on screen density. The tick advances
 * the progress bar while polling the service, and gives up in one of two ways: it finishes when
 * the service disconnects, or it shows a dialog when no connection arrives within about three
 * seconds. onDestroy cancels pending ticks, the binding, the dialog and any downloads.
 */
package com.prilanor.fancykey.theme.activitys;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.prilanor.fancykey.IInstallOfficialThemeApkService;
import com.prilanor.fancykey.theme.EventLogger;
import com.prilanor.fancykey.theme.FancyKeyManager;
import com.prilanor.fancykey.theme.R;
import com.prilanor.fancykey.theme.Utils;
import com.prilanor.fancykey.theme.httputils.FileDownloadRequest;
import com.prilanor.fancykey.theme.httputils.HTTPClient;
import com.prilanor.fancykey.theme.httputils.RequestListener;
import com.prilanor.fancykey.theme.views.OpenFancyKeyDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * The bar's value doubles as the loop state: the handler reads it back on every tick to decide
 * whether to keep counting or to ask the service about installation.
 */
public class LoadingActivity extends AppCompatActivity {
    @BindView(R.id.loading_progressbar)
    ProgressBar loadingProgressBar;
    @BindView(R.id.loading_progress_tv)
    TextView loadingProgressTV;
    @BindView(R.id.theme_name_tv)
    TextView themeNameTV;
    /**
     * Stays null until onServiceConnected runs, and the handler uses that null to tell "still
     * connecting" from "connected".
     */
    IInstallOfficialThemeApkService installService;
    /**
     * Delay in milliseconds between handler ticks; counting from 0 to 99 one step per tick takes
     * at least 99 × 30 = 2970 ms.
     */
    private static final int LOADING_INTERVAL = 30;
    /**
     * Set only by onServiceDisconnected; the next tick then finishes the activity, even though
     * installService is still non-null.
     */
    private boolean serviceDisconnected= false;
    /**
     * Set in onCreate just before the first tick, so the three-second window runs from binding,
     * not from the activity's creation.
     */
    private long waitingTime = 0;//等待锁框安装时间超时
    /**
     * Each tick either reschedules itself, finishes the activity, or shows the dialog. The dialog
     * branch does not reschedule, so the loop stops there.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (installService != null && !serviceDisconnected) {
                try {
                    // Thanks to the short-circuit, the remote isInstalled call is made only once
                    // the bar has reached 99, not on every tick during the count-up.
                    if (loadingProgressBar.getProgress() > 98 && installService.isInstalled(getString(R.string.theme_name))) {
                        loadingProgressBar.setProgress(100);
                        loadingProgressTV.setText(100 + "%");
                        startActivity(new Intent(LoadingActivity.this, MainActivity.class));
                        finish();
                    } else {
                        int progress;
                        // Clamping at 98 holds the bar at 99 while the install is still pending.
                        // For example, at 99 with the theme not yet installed, progress becomes 98
                        // and is set back to 99, so the loop polls every 30 ms without passing 99.
                        if(loadingProgressBar.getProgress() <= 98){
                            progress = loadingProgressBar.getProgress();
                        }else{
                            progress = 98;
                        }
                        loadingProgressBar.setProgress(progress + 1);
                        loadingProgressTV.setText(loadingProgressBar.getProgress() + "%");
                        handler.sendEmptyMessageDelayed(0, LOADING_INTERVAL);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                // Reached when no service is bound yet or the connection was lost; a lost
                // connection ends the screen at once, without showing the dialog.
                if(serviceDisconnected){
                    finish();
                }else if(!isFinishing()) {
                    long current = System.currentTimeMillis();
                    // Keeps waiting for onServiceConnected for up to 3000 ms after binding; past
                    // that, the user is offered the dialog instead.
                    if(current - waitingTime < 3 * 1000){
                        handler.sendEmptyMessageDelayed(0, LOADING_INTERVAL);
                    }else{
                        // The dialog is created lazily and kept in a field so onDestroy can
                        // dismiss it.
                        if (openFancyKey == null) {
                            openFancyKey = new OpenFancyKeyDialog(LoadingActivity.this);
                        }
                        // Confirming launches whichever package onCreate stored as selected, then
                        // closes this screen.
                        openFancyKey.setPositiveListener(new OpenFancyKeyDialog.PositiveListener() {
                            @Override
                            public void positive() {
                                startPackageName(FancyKeyManager.getInstance().getSelectedPackage());
                            }
                        });
                        openFancyKey.show();
                    }
                }
            }
            // Returning false lets Handler's own handleMessage run as well.
            return false;
        }
    });
    /**
     * Read by onDestroy; it is non-null only if the three-second timeout was reached.
     */
    private OpenFancyKeyDialog openFancyKey;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        ButterKnife.bind(this);
        Typeface tf = Typeface.createFromAsset(getAssets(), "Sofia-Regular.otf");
        themeNameTV.setTypeface(tf);
        // Host choice order: the three packages are first tried by keyboard activation, then by
        // installation alone, each time in the same order. The first match becomes the selected
        // package and gets its OfficialThemeAppService started and bound.
        if (Utils.isFancyKeySeriesInstalled(this)) {
            //安装版本假如选择款被卸掉了，就选择另外一个
            FancyKeyManager.getInstance().refreshInfos();
            if (FancyKeyManager.getInstance().isKeyboardActivated("com.prilanor.fancykey")) {
                FancyKeyManager.getInstance().setSelectedPackage("com.prilanor.fancykey");
                // An explicit intent naming both the package and the component, so only that app's
                // service can receive it.
                Intent intent = new Intent("com.prilanor.fancykey.OFFICE_THEME_INSTALL").setPackage("com.prilanor.fancykey");
                ComponentName componentName = new ComponentName("com.prilanor.fancykey","com.prilanor.fancykey.themes.OfficialThemeAppService");
                intent.setComponent(componentName);
                // A failure to start is only logged to Crashlytics; bindService below still runs
                // with BIND_AUTO_CREATE, so it can create the service anyway.
                try {
                    startService(intent);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else if (FancyKeyManager.getInstance().isKeyboardActivated("com.prilanor.fancykey.gifkeyboard")) {
                FancyKeyManager.getInstance().setSelectedPackage("com.prilanor.fancykey.gifkeyboard");
                Intent intent = new Intent("com.prilanor.fancykey.OFFICE_THEME_INSTALL").setPackage("com.prilanor.fancykey.gifkeyboard");
                ComponentName componentName = new ComponentName("com.prilanor.fancykey.gifkeyboard","com.prilanor.fancykey.themes.OfficialThemeAppService");
                intent.setComponent(componentName);
                try {
                    startService(intent);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else if (FancyKeyManager.getInstance().isKeyboardActivated("com.prilanor.fancykey.myphoto")) {
                FancyKeyManager.getInstance().setSelectedPackage("com.prilanor.fancykey.myphoto");
                Intent intent = new Intent("com.prilanor.fancykey.OFFICE_THEME_INSTALL").setPackage("com.prilanor.fancykey.myphoto");
                ComponentName componentName = new ComponentName("com.prilanor.fancykey.myphoto","com.prilanor.fancykey.themes.OfficialThemeAppService");
                intent.setComponent(componentName);
                try {
                    startService(intent);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else if (Utils.isFancyKeyInstalled(this)) {
                FancyKeyManager.getInstance().setSelectedPackage("com.prilanor.fancykey");
                Intent intent = new Intent("com.prilanor.fancykey.OFFICE_THEME_INSTALL").setPackage("com.prilanor.fancykey");
                ComponentName componentName = new ComponentName("com.prilanor.fancykey","com.prilanor.fancykey.themes.OfficialThemeAppService");
                intent.setComponent(componentName);
                try {
                    startService(intent);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else if (Utils.isFancyKeyGifInstalled(this)) {
                FancyKeyManager.getInstance().setSelectedPackage("com.prilanor.fancykey.gifkeyboard");
                Intent intent = new Intent("com.prilanor.fancykey.OFFICE_THEME_INSTALL").setPackage("com.prilanor.fancykey.gifkeyboard");
                ComponentName componentName = new ComponentName("com.prilanor.fancykey.gifkeyboard","com.prilanor.fancykey.themes.OfficialThemeAppService");
                intent.setComponent(componentName);
                try {
                    startService(intent);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else if (Utils.isCameraKeyboardInstalled(this)){
                FancyKeyManager.getInstance().setSelectedPackage("com.prilanor.fancykey.myphoto");
                Intent intent = new Intent("com.prilanor.fancykey.OFFICE_THEME_INSTALL").setPackage("com.prilanor.fancykey.myphoto");
                ComponentName componentName = new ComponentName("com.prilanor.fancykey.myphoto","com.prilanor.fancykey.themes.OfficialThemeAppService");
                intent.setComponent(componentName);
                try {
                    startService(intent);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }else{
                EventLogger.getInstance().withoutFancyKey();
                startActivity(new Intent(this, MainActivity.class));
                finish();
                // Returning here skips arming the timer, which would otherwise tick on an activity
                // that is already finishing.
                return;
            }
            waitingTime = System.currentTimeMillis();
            handler.sendEmptyMessageDelayed(0, LOADING_INTERVAL);
        }else{
            //没装锁框直接跳转
            EventLogger.getInstance().withoutFancyKey();
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    /**
     * If the package has no launch intent, nothing is started, but this screen still closes.
     */
    private void startPackageName(String packageName){
        PackageManager packageManager = getPackageManager();
        Intent it = packageManager.getLaunchIntentForPackage(packageName);
        if (it != null) {
            startActivity(it);
        }
        finish();
    }
    /**
     * Connecting hands the handler a live service; disconnecting only sets a flag for the handler
     * to act on.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.e("MainActivity", "onServiceConnected");
            try {
                installService = IInstallOfficialThemeApkService.Stub.asInterface(iBinder);
                // Called on every connection before the install check, so it runs even when the
                // theme is already installed.
                installService.loadAd();
                // If the theme is already installed, nothing is sent, and the handler only has to
                // count to 99 and confirm.
                if (!installService.isInstalled(getString(R.string.theme_name))) {
                    // Low and very high densities download their theme; others use the bundled asset
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    int densityDpi = dm.densityDpi;
                    // Worked cases: 320 dpi downloads from xhdpi_url, 640 dpi from xxxhdpi_url,
                    // and 480 dpi copies the bundled zip asset named after theme_name.
                    if (densityDpi <= 320) {
                        downloadTheme(densityDpi, getString(R.string.theme_name), getString(R.string.xhdpi_url));
                    } else if (densityDpi >= 640) {
                        downloadTheme(densityDpi, getString(R.string.theme_name), getString(R.string.xxxhdpi_url));
                    } else {
                        InputStream is = null;
                        OutputStream os = null;
                        try {
                            is = getAssets().open(getString(R.string.theme_name) + ".zip");
                            // The service returns the write end of a pipe or file; whatever is
                            // written here is what it receives as the theme archive, and a null
                            // return means nothing is sent.
                            ParcelFileDescriptor pfd = installService.sendInputStream(getString(R.string.theme_name));
                            if (pfd != null) {
                                // AutoCloseOutputStream closes the descriptor together with the
                                // stream, so the close in the finally block is what marks the end
                                // of the data for the reader.
                                os = new ParcelFileDescriptor.AutoCloseOutputStream(pfd);
                                IOUtils.copy(is, os);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (os != null) {
                                try {
                                    os.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.e("MainActivity", "onServiceDisconnected");
            serviceDisconnected = true;
        }
    };

    /**
     * Downloads the theme zip asynchronously and, on success, streams it to the service in the
     * same way as the bundled asset; the result arrives through the listener callbacks.
     */
    private void downloadTheme(int densityDpi, String name, String url) {
        client = new HTTPClient(2);
        // The cache file name combines theme name and density; for example, name "x" at 320 dpi
        // becomes "x320" in the download cache directory.
        String targetFileName = Utils.getDownloadCacheDirectory() + File.separator + name + densityDpi;
        // The density string serves as the request's identifier.
        FileDownloadRequest request = new FileDownloadRequest(Integer.toString(densityDpi), url, targetFileName, new RequestListener<File>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onSuccess(File response) {
                InputStream is = null;
                OutputStream os = null;
                try {
                    is = new FileInputStream(response);
                    // This runs after the download completes, relying on installService having
                    // been set by the earlier connection that triggered the download.
                    ParcelFileDescriptor pfd = installService.sendInputStream(getString(R.string.theme_name));
                    if (pfd != null) {
                        os = new ParcelFileDescriptor.AutoCloseOutputStream(pfd);
                        IOUtils.copy(is, os);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (RemoteException e) {
                    e.printStackTrace();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String msg, Throwable error) {
                // A failed download shows a toast and closes the screen, and the pending handler
                // ticks are removed in onDestroy.
                Toast.makeText(LoadingActivity.this, R.string.custom_download_failed, Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onProgress(long currentSize, long totalSize) {
            }
        });
        // The client is kept in a field, not a local, so onDestroy can cancel an unfinished
        // download.
        client.addRequest(request);
    }
    HTTPClient client;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued ticks so the handler never updates views or starts activities after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        // Unbinds only if a connection was actually established; if bindService never connected,
        // installService is null and unbindService is skipped.
        if (installService != null) unbindService(serviceConnection);
        // Dismissing prevents the dialog's window from outliving the activity.
        if(openFancyKey != null){
            openFancyKey.dismiss();
        }
        if (client != null) client.cancelAll();
    }
}
