/*
 * Keeps a small table that maps keys to byte arrays in memory as two parallel arrays, and persists
 * it as a single record of the "rms" record store. The table loads lazily on the first putRecord
 * or getRecord call. putRecord changes it only in memory, and nothing is written back until
 * saveRecords is called, so callers must save after any edit they want kept. Keys are matched by
 * comparing the bytes that String.getBytes gives in the platform's default encoding.
 */
import javax.microedition.rms.RecordStore;

public final class RecordStorage {
    /**
     * Parallel arrays: recordNames[i] holds the key bytes for recordValues[i]. Both stay null
     * until the first lookup or store triggers loadRecords.
     */
    private static byte[][] recordNames;
    private static byte[][] recordValues;

    // Record layout: count byte, then per entry a name length, name bytes, value length, value bytes.
    private static void loadRecords() {
        try {
            // With create set to false, a missing store throws, and the catch then starts an empty
            // table; a malformed record ends up in the same catch.
            RecordStore recordStore = RecordStore.openRecordStore("rms", false);
            byte[] data = recordStore.getRecord(1);
            int count = data[0] & 255;
            recordNames = new byte[count][];
            recordValues = new byte[count][];
            int pos = 1;
            // Entries fill the arrays from the highest index down, the same order saveRecords
            // writes them, so each entry keeps its index across a save and reload.
            while (--count >= 0) {
                int nameLen = data[pos] & 255;
                recordNames[count] = new byte[nameLen];
                pos++;
                System.arraycopy(data, pos, recordNames[count], 0, nameLen);
                pos += nameLen;
                int valueLen = data[pos] & 255;
                recordValues[count] = new byte[valueLen];
                pos++;
                System.arraycopy(data, pos, recordValues[count], 0, valueLen);
                pos += valueLen;
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            recordNames = new byte[0][];
            recordValues = new byte[0][];
        }
    }

    /**
     * Serializes the table in the layout loadRecords reads and stores it as record 1. It expects
     * the arrays to be loaded already, and because the count and every length take one byte each,
     * all of them must stay within 0 to 255.
     */
    public static void saveRecords() {
        try {
            int totalSize = 1;
            int i = recordNames.length;
            while (--i >= 0) {
                // Each entry costs two length bytes plus its data; "hi" with a 3-byte value and
                // "a" with an empty value give 1 + 7 + 3 = 11.
                totalSize += 2 + recordNames[i].length + recordValues[i].length;
            }
            byte[] data = new byte[totalSize];
            int count = recordNames.length;
            data[0] = (byte) count;
            int pos = 1;
            while (--count >= 0) {
                int nameLen = recordNames[count].length;
                data[pos++] = (byte) nameLen;
                System.arraycopy(recordNames[count], 0, data, pos, nameLen);
                pos += nameLen;
                int valueLen = recordValues[count].length;
                data[pos++] = (byte) valueLen;
                System.arraycopy(recordValues[count], 0, data, pos, valueLen);
                pos += valueLen;
            }
            RecordStore recordStore = RecordStore.openRecordStore("rms", true);
            try {
                // In an empty store, addRecord creates the first record, which gets RMS record ID
                // 1, the ID loadRecords reads; later saves overwrite that record in place.
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(data, 0, totalSize);
                } else {
                    recordStore.setRecord(1, data, 0, totalSize);
                }
            } finally {
                recordStore.closeRecordStore();
            }
        } catch (Exception ex) {
            // A failed save is only printed, so callers cannot tell it from success.
            ex.printStackTrace();
        }
    }

    // Stores the value under the key; a null value removes the entry.
    public static void putRecord(String key, byte[] value) {
        if (recordNames == null) {
            loadRecords();
        }
        byte[] name = key.getBytes();
        int nameLen = name.length;
        int i = recordNames.length;
        while (--i >= 0) {
            if (nameLen == recordNames[i].length) {
                int j = nameLen;
                // The empty loop body compares bytes from last to first; j reaches -1 only when
                // every byte matches, so j < 0 below means the key was found.
                while (--j >= 0 && name[j] == recordNames[i][j]) {
                }
                if (j < 0) {
                    if (value != null) {
                        // Stores the caller's array reference as is, so later changes to that
                        // array show up in the table.
                        recordValues[i] = value;
                        return;
                    }
                    // Removal builds arrays one shorter; n walks down while k rises, so the
                    // remaining entries end up in reverse order, e.g. A, B, C with B removed
                    // becomes C, A.
                    int n = recordNames.length;
                    byte[][] names = new byte[n - 1][];
                    byte[][] values = new byte[n - 1][];
                    int k = 0;
                    while (--n >= 0) {
                        if (n != i) {
                            names[k] = recordNames[n];
                            values[k++] = recordValues[n];
                        }
                    }
                    recordNames = names;
                    recordValues = values;
                    return;
                }
            }
        }
        // A null value for an absent key leaves the table unchanged; otherwise the new entry goes
        // at the end of arrays that are one longer.
        if (value != null) {
            int n = recordNames.length;
            byte[][] names2 = new byte[n + 1][];
            byte[][] values2 = new byte[n + 1][];
            names2[n] = name;
            values2[n] = value;
            while (--n >= 0) {
                names2[n] = recordNames[n];
                values2[n] = recordValues[n];
            }
            recordNames = names2;
            recordValues = values2;
        }
    }

    /**
     * Uses the same matching as putRecord and returns the stored array itself, or null when no key
     * has equal bytes.
     */
    public static byte[] getRecord(String key) {
        if (recordNames == null) {
            loadRecords();
        }
        byte[] name = key.getBytes();
        int nameLen = name.length;
        int i = recordNames.length;
        while (--i >= 0) {
            if (nameLen == recordNames[i].length) {
                int j = nameLen;
                while (--j >= 0 && name[j] == recordNames[i][j]) {
                }
                if (j < 0) {
                    return recordValues[i];
                }
            }
        }
        return null;
    }
}
