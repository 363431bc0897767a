/*
 * Singleton caching which packages own an enabled input method, plus one selected package name
 * that callers set and read. Only refreshInfos fills the cache, so isKeyboardActivated answers
 * false for every package until that has run.
 */
package com.prilanor.fancykey.theme;

import android.content.Context;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.util.HashSet;
import java.util.Set;

public class FancyKeyManager {
    private static final FancyKeyManager instance = new FancyKeyManager();
    private final Set<String> activatedPackages = new HashSet<>();
    private String selectedPackage;

    public static FancyKeyManager getInstance() {
        return instance;
    }

    public void refreshInfos() {
        Context context = ThemeApplication.getContext();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Cleared first so that a package whose input method was disabled since the last refresh
        // drops out.
        activatedPackages.clear();
        for (InputMethodInfo info : imm.getEnabledInputMethodList()) {
            activatedPackages.add(info.getPackageName());
        }
    }

    public boolean isKeyboardActivated(String packageName) {
        return activatedPackages.contains(packageName);
    }

    public void setSelectedPackage(String packageName) {
        selectedPackage = packageName;
    }

    public String getSelectedPackage() {
        return selectedPackage;
    }
}
