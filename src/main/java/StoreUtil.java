import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

final class StoreUtil {
    // A store that is not there is nothing to delete.
    static void deleteStore(String name) {
        try {
            // A store that is still open throws a RecordStoreException here. It is printed and the
            // store stays.
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }
}
