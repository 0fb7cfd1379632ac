/*
 * Runnable that defers one call: when run, it passes the owner's zzex and the stored internal.zzx
 * value to zzak.access$12500.
 */
package com.google.android.gms.cast;

final class zzbe implements Runnable {
    private final zzax zzey;
    private final com.google.android.gms.cast.internal.zzx zzfb;

    zzbe(zzax owner, com.google.android.gms.cast.internal.zzx data) {
        this.zzey = owner;
        this.zzfb = data;
    }

    @Override
    public final void run() {
        zzak.access$12500(this.zzey.zzex, this.zzfb);
    }
}
