/*
 * Runnable that calls zzp and sets zzdr to zzo.zzaq. It then passes the stored code to zzb on each
 * listener in zzek while holding that list's lock, and finally calls zzn and zzak.access$13800
 * with zzdo.
 */
package com.google.android.gms.cast;

import java.util.Iterator;

final class zzba implements Runnable {
    private final zzax zzey;
    private final int zzez;

    zzba(zzax owner, int i) {
        this.zzey = owner;
        this.zzez = i;
    }

    @Override
    public final void run() {
        zzax owner = this.zzey;
        int i = this.zzez;
        owner.zzex.zzp();
        owner.zzex.zzdr = zzo.zzaq;
        synchronized (owner.zzex.zzek) {
            for (Iterator iterator = owner.zzex.zzek.iterator(); iterator.hasNext();) {
                zzp listener = (zzp) iterator.next();
                listener.zzb(i);
            }
        }
        owner.zzex.zzn();
        zzak.access$13800(owner.zzex, owner.zzex.zzdo);
    }
}
