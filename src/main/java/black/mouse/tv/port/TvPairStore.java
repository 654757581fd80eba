/*
 * Persists this TV's device id and each paired phone's key and label in a private preferences
 * file. Pair entries are stored as "key:" or "label:" plus the pair id. The device id is created
 * on first request and kept across clear(). Pair writes go through a synchronous commit, so a
 * failed write reaches the caller as an IOException.
 */
package black.mouse.tv.port;

import android.content.Context;
import android.content.SharedPreferences;

import black.mouse.tvlink.TvServer;
import black.mouse.tvlink.Wire;

import java.io.IOException;

/** Keeps this TV's id and the keys of its paired phones in the app's SharedPreferences. */
final class TvPairStore implements TvServer.PairStore {
    private static final String DEVICE_ID = "device-id";
    private static final String KEY = "key:";
    private static final String LABEL = "label:";

    private final SharedPreferences preferences;

    TvPairStore(Context context) {
        preferences = context.getSharedPreferences("mouse-tv-pairs", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two first callers cannot each generate and store a different id. apply()
     * writes in the background, but the new value is readable at once.
     */
    synchronized String deviceId() {
        String id = preferences.getString(DEVICE_ID, null);
        if (id == null) {
            id = Wire.randomId();
            preferences.edit().putString(DEVICE_ID, id).apply();
        }
        return id;
    }

    @Override public String key(String pairId) {
        // Null when the pair id was never saved or has been removed.
        return preferences.getString(KEY + pairId, null);
    }

    @Override public void save(String pairId, String key, String label) throws IOException {
        commit(preferences.edit().putString(KEY + pairId, key).putString(LABEL + pairId, label));
    }

    @Override public void remove(String pairId) throws IOException {
        commit(preferences.edit().remove(KEY + pairId).remove(LABEL + pairId));
    }

    @Override public void clear() throws IOException {
        SharedPreferences.Editor editor = preferences.edit();
        // Every entry except the device id is removed, including any entries that are not pair
        // keys or labels.
        for (String name : preferences.getAll().keySet()) if (!name.equals(DEVICE_ID)) editor.remove(name);
        commit(editor);
    }

    private static void commit(SharedPreferences.Editor editor) throws IOException {
        // commit() returns false when the write fails, and that is turned into the checked
        // exception that PairStore callers handle.
        if (!editor.commit()) throw new IOException("Pairings could not be stored");
    }
}
