package app.zalretia.ui;

import java.util.LinkedHashSet;

/**
 * Ветка сообщений в ленте: номер, ключи сообщений и состояние.
 */
public final class PayThread {
    public final long n;
    /**
     * Keeps insertion order and drops duplicate keys. The raw type means elements are not
     * type-checked.
     */
    public final LinkedHashSet keys;  // ключи сообщений ветки
    public final String firstKey;     // ключ первого сообщения ветки
    public final String status;
    public final boolean paid;
    public final long at;

    public PayThread(long n, LinkedHashSet keys, String firstKey, String status, boolean paid, long at) {
        // keys is stored by reference, so later changes to the set are visible through this
        // object.
        this.n = n; this.keys = keys; this.firstKey = firstKey; this.status = status; this.paid = paid; this.at = at;
    }
}
