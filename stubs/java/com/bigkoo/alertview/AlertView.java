/*
 * Stand-in for bigkoo AlertView (com.bigkoo.alertview), which is not served here: a dialog with
 * a title and a list of choices (the destructive ones first, then the others, numbered from 0 in
 * that order; a message when there are none), plus an optional cancel button that reports
 * position -1. Built on the platform AlertDialog.
 */
package com.bigkoo.alertview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AlertView {
    public static final int CANCELPOSITION = -1;

    public enum Style {
        Alert
    }

    private final AlertDialog.Builder builder;

    public AlertView(String title, String msg, String cancel, String[] destructive, String[] others,
                     Context context, Style style, final OnItemClickListener onItemClickListener) {
        List<String> items = new ArrayList<>();
        if (destructive != null) {
            items.addAll(Arrays.asList(destructive));
        }
        if (others != null) {
            items.addAll(Arrays.asList(others));
        }
        builder = new AlertDialog.Builder(context).setTitle(title);
        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(AlertView.this, which < 0 ? CANCELPOSITION : which);
                }
            }
        };
        // the platform dialog shows either a message or a list
        if (items.isEmpty()) {
            builder.setMessage(msg);
        } else {
            // The message is dropped here when there are choices, while bigkoo AlertView shows it
            // above them.
            builder.setItems(items.toArray(new String[0]), click);
        }
        if (cancel != null) {
            builder.setNegativeButton(cancel, click);
        }
    }

    public void show() {
        builder.show();
    }
}
