/*
 * Runnable that defers one call: when run, it passes the owner's zzex and the stored internal.zza
 * value to zzak.access$12300.
 */
package com.google.android.gms.cast;

final class zzbd implements Runnable {
    private final zzax zzey;
    private final com.google.android.gms.cast.internal.zza zzfa;

    zzbd(zzax owner, com.google.android.gms.cast.internal.zza data) {
        this.zzey = owner;
        this.zzfa = data;
    }

    @Override
    public final void run() {
        zzak.access$12300(this.zzey.zzex, this.zzfa);
    }
}
