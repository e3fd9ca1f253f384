/*
 * Builds one ACTION_SEND intent from the arguments. It then tries the added services in order,
 * pinning the intent to each one's package, until an installed app resolves it. If none does, it
 * falls back to the chooser over all apps. The chosen intent is started from the activity on the
 * UI thread.
 */
package com.ralvavan.utils.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Shares through the system's send intent: straight to the first added service whose app is
 * installed, otherwise through the system's chooser.
 */
public class DefaultShare implements IShare {

    private final Activity _activity;
    /**
     * The order in which services are added is the order of preference. ALL has no package and is
     * skipped during the search.
     */
    private final List<ShareServiceFactory.ShareServiceEnum> _services = new ArrayList<>();

    public DefaultShare(Activity activity) {
        _activity = activity;
    }

    public void addShareService(ShareServiceFactory.ShareServiceEnum service) {
        _services.add(service);
    }

    /**
     * May be called from any thread; the intent is started on the UI thread.
     */
    @Override
    public void post(String body, String subject, String url, Uri file, Bundle extras) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(file != null ? "image/*" : "text/plain");
        if (subject != null) {
            send.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        // Joins body and url with a newline: body "Read" and url "u" give "Read\nu". When either
        // one is empty, the other is used alone, and it may be null.
        String text = TextUtils.isEmpty(url) ? body : TextUtils.isEmpty(body) ? url : body + "\n" + url;
        if (text != null) {
            send.putExtra(Intent.EXTRA_TEXT, text);
        }
        if (file != null) {
            send.putExtra(Intent.EXTRA_STREAM, file);
            // Lets the receiving app read the content URI without holding a permission of its own.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        if (extras != null) {
            send.putExtras(extras);
        }

        Intent start = null;
        for (ShareServiceFactory.ShareServiceEnum service : _services) {
            // The start == null test ends the search at the first service whose app resolves.
            // Later services are passed over.
            if (start == null && service.getPackageName() != null) {
                send.setPackage(service.getPackageName());
                start = send.resolveActivity(_activity.getPackageManager()) != null ? send : null;
            }
        }
        if (start == null) {
            // Clears the last package tried, so the chooser lists every app.
            send.setPackage(null);
            start = Intent.createChooser(send, null);
        }

        final Intent intent = start;
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _activity.startActivity(intent);
            }
        });
    }
}
