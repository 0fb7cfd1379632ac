/*
 * Runnable that applies a stored result code to the state reached through its owner and notifies
 * the listeners in zzek. A code of 0 sets zzdr to zzo.zzar, calls two zzak accessors with true and
 * sends onConnected to each listener. Any other code sets zzdr to zzo.zzaq, passes the code to zza
 * on each listener, then calls zzn.
 */
package com.google.android.gms.cast;

import java.util.Iterator;

final class zzaz implements Runnable {
    private final zzax zzey;
    private final int zzez;

    zzaz(zzax owner, int i) {
        this.zzey = owner;
        this.zzez = i;
    }

    @Override
    public final void run() {
        zzax owner = this.zzey;
        int i = this.zzez;
        if (i == 0) {
            owner.zzex.zzdr = zzo.zzar;
            zzak.access$13000(owner.zzex, true);
            zzak.access$13200(owner.zzex, true);
            // The listeners are called while this lock on zzek is held.
            synchronized (owner.zzex.zzek) {
                for (Iterator iterator = owner.zzex.zzek.iterator(); iterator.hasNext();) {
                    zzp listener = (zzp) iterator.next();
                    listener.onConnected();
                }
            }
            return;
        }
        owner.zzex.zzdr = zzo.zzaq;
        synchronized (owner.zzex.zzek) {
            for (Iterator iterator = owner.zzex.zzek.iterator(); iterator.hasNext();) {
                zzp listener = (zzp) iterator.next();
                listener.zza(i);
            }
        }
        owner.zzex.zzn();
    }
}
