/*
 * Stores string values under string keys in a named MIDP record store, one record per key that
 * holds the key and then the value, each written with writeUTF. Call open before any other method
 * and close when done. put and get both find the key by scanning every record. Unit.saveState and
 * GameMap.loadData keep numbers here as decimal strings.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Keyed string values over a record store: each record holds one key and its value.
 */
public final class RecordStoreHelper {

    private RecordStore store;

    public final void open(String name) throws Exception {
        // The true argument creates the store if it does not exist yet.
        store = RecordStore.openRecordStore(name, true);
    }

    public final void close() throws Exception {
        store.closeRecordStore();
    }

    /**
     * Replaces the key's value, or adds the key.
     */
    public final void put(String key, String value) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(bytes);
        os.writeUTF(key);
        os.writeUTF(value);
        byte[] record = bytes.toByteArray();
        // If the key is already present, its record is overwritten, so a key never gets a second
        // record.
        int id = find(key);
        if (id < 0)
            store.addRecord(record, 0, record.length);
        else
            store.setRecord(id, record, 0, record.length);
    }

    /**
     * The key's value, or null when the key is absent.
     */
    public final String get(String key) throws Exception {
        int id = find(key);
        if (id < 0)
            return null;
        DataInputStream is = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
        // The key comes first in the record and is skipped.
        is.readUTF();
        return is.readUTF();
    }

    public final int getInt(String key, int fallback) throws Exception {
        String value = get(key);
        // A stored value that is not a decimal integer makes parseInt throw NumberFormatException.
        // The fallback is used only when the key is missing.
        return value == null ? fallback : Integer.parseInt(value);
    }

    private final int find(String key) throws Exception {
        // No filter and no comparator, so the records come in the store's own order. The first
        // record whose key matches wins.
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        try {
            while (records.hasNextElement()) {
                int id = records.nextRecordId();
                DataInputStream is = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
                if (is.readUTF().equals(key))
                    return id;
            }
        } finally {
            // Runs on the early return as well, so the enumeration is always released.
            records.destroy();
        }
        return -1;
    }
}
