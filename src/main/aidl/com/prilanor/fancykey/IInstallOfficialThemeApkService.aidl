package com.prilanor.fancykey;

interface IInstallOfficialThemeApkService {
    boolean isInstalled(String name);
    void loadAd();
    ParcelFileDescriptor sendInputStream(String name);
}
