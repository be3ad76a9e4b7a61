/*
 * The changelog of the old settings screen's About section: the version history in a
 * MaterialDialog whose button takes the accent colour it is created with.
 */
package com.velsarel.kioskbrowser.util;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;
import com.velsarel.kioskbrowser.R;

public class ChangelogDialog extends DialogFragment {

    private static final String ACCENT_COLOR = "accent_color";

    public static ChangelogDialog create(int accentColor) {
        ChangelogDialog dialog = new ChangelogDialog();
        Bundle args = new Bundle();
        args.putInt(ACCENT_COLOR, accentColor);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new MaterialDialog.Builder(getActivity())
                .title(R.string.changelog_dialog_title)
                .content(R.string.changelog_content)
                .positiveText(android.R.string.ok)
                .positiveColor(getArguments().getInt(ACCENT_COLOR))
                .build();
    }
}
