/*
 * Alert dialog with a fixed message and one positive button whose click is passed on to a
 * PositiveListener that the caller sets.
 */
package com.prilanor.fancykey.theme.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.prilanor.fancykey.theme.R;

public class OpenFancyKeyDialog extends AlertDialog {
    private PositiveListener positiveListener;

    public interface PositiveListener {
        void positive();
    }

    public OpenFancyKeyDialog(Context context) {
        super(context);
        setMessage(context.getString(R.string.open_fancykey_message));
        setButton(BUTTON_POSITIVE, context.getString(R.string.open_fancykey), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // setPositiveListener must be called before the button can be clicked, because the
                // field starts as null.
                positiveListener.positive();
            }
        });
    }

    public void setPositiveListener(PositiveListener positiveListener) {
        this.positiveListener = positiveListener;
    }
}
