import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The record store the game keeps its unlocks and the race in play in: one String a record.
 */
public final class GameData {
    // Null when it could not be opened: then nothing is written and nothing is read.
    private RecordStore store;

    public final void open(String name) {
        try {
            this.store = RecordStore.openRecordStore(name, true);
        } catch (RecordStoreException e) {
            // While store is null, write and readAll do nothing and close returns at once.
            this.store = null;
            e.printStackTrace();
        }
    }

    public final void write(String value) {
        if (this.store == null) {
            return;
        }
        try {
            // Encoded here, and decoded in readAll, with the platform's default charset.
            byte[] data = value.getBytes();
            this.store.addRecord(data, 0, data.length);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    // The records in the order written: the game never deletes one, so their ids run from 1 on.
    public final Vector readAll() {
        Vector records = new Vector();
        if (this.store == null) {
            return records;
        }
        try {
            // A missing id throws InvalidRecordIDException, a RecordStoreException. That ends the
            // read, and the records before it are returned.
            for (int id = 1; id < this.store.getNextRecordID(); id++) {
                records.addElement(new String(this.store.getRecord(id)));
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        return records;
    }

    public final void close() {
        if (this.store == null) {
            return;
        }
        try {
            // store still holds the closed instance. A later write fails with
            // RecordStoreNotOpenException, which is printed and dropped.
            this.store.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }
}
