/*
 * Stand-in for the AdColony SDK (shrunk name s): a video ad for one zone. Plain, inert; no network.
 * f() shows it when its zone is configured, answering the listener's b (started) and then a
 * (finished) on the main thread; otherwise it shows nothing.
 */
package com.jirbo.adcolony;

import android.os.Handler;
import android.os.Looper;

public class s extends g {

    private i listener;

    public s(String zoneId) {
        super(zoneId);
    }

    public s a(i listener) {
        this.listener = listener;
        return this;
    }

    public void f() {
        if (!f.isActive(zoneId) || listener == null) {
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.b(s.this);
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.a(s.this);
            }
        });
    }
}
