/*
 * Each sendInputStream call returns the write end of a new pipe. A thread waits until that end's
 * descriptor is closed, copies the read end into name.tmp, then renames it to name.zip, which
 * isInstalled checks.
 */
package com.prilanor.fancykey.themes;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.prilanor.fancykey.IInstallOfficialThemeApkService;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/** Stand-in for the FancyKey keyboard's theme service (another app): keeps each theme it receives as a file. */
public class OfficialThemeAppService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new IInstallOfficialThemeApkService.Stub() {
            @Override
            public boolean isInstalled(String name) {
                return themeFile(name).isFile();
            }

            @Override
            public void loadAd() {
            }

            @Override
            public ParcelFileDescriptor sendInputStream(final String name) throws RemoteException {
                final ParcelFileDescriptor[] pipe;
                try {
                    pipe = ParcelFileDescriptor.createPipe();
                } catch (IOException e) {
                    throw new RemoteException(e.toString());
                }
                new Thread() {
                    @Override
                    public void run() {
                        // Read once the write end kept here is closed: sent away, or written to in-process.
                        while (pipe[1].getFileDescriptor().valid()) {
                            SystemClock.sleep(10);
                        }
                        File temp = new File(getFilesDir(), name + ".tmp");
                        try {
                            FileUtils.copyInputStreamToFile(new ParcelFileDescriptor.AutoCloseInputStream(pipe[0]), temp);
                        } catch (IOException e) {
                            Log.e("OfficialThemeAppService", "receiving " + name, e);
                            return;
                        }
                        temp.renameTo(themeFile(name));
                    }
                }.start();
                return pipe[1];
            }
        };
    }

    public File themeFile(String name) {
        return new File(getFilesDir(), name + ".zip");
    }
}
