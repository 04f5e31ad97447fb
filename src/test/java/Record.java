/*
 * Reads and rewrites the game's saved profile directly in the record store r, in the game's byte
 * order. That order is a name-length byte and the ISO-8859-1 name, the number, one zero byte, the
 * day index, 5x9 score bytes, one byte per question for each of five subjects, 5x5 big-endian
 * best-score shorts and a tutorial flag. read needs the running game because each subject's
 * question count comes from its questionData, at six bytes a question.
 */
import java.io.ByteArrayOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/** The game's saved record (RecordStore "r"), read through the emulator and split in the game's layout. */
final class Record {
    String name;
    int number;
    int dayIndex;
    byte[][] scores = new byte[5][9];
    byte[][] groups = new byte[5][];
    short[][] best = new short[5][5];
    boolean tutorialDone;

    static Record read(Game game) throws Exception {
        RecordStore store = RecordStore.openRecordStore("r", false);
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        // Only the first record the enumeration yields is read.
        byte[] data = store.getRecord(records.nextRecordId());
        store.closeRecordStore();
        Record r = new Record();
        int at = 0;
        int length = data[at++];
        r.name = new String(data, at, length, "ISO-8859-1");
        at += length;
        r.number = data[at++];
        at++;
        r.dayIndex = data[at++];
        for (int s = 0; s < 5; s++) {
            for (int d = 0; d < 9; d++) {
                r.scores[s][d] = data[at++];
            }
        }
        byte[][] questions = (byte[][]) game.get("MainCanvas", "questionData");
        for (int s = 0; s < 5; s++) {
            // For example, a subject whose questionData holds 180 bytes gets 30 marks.
            r.groups[s] = new byte[questions[s].length / 6];
            for (int q = 0; q < r.groups[s].length; q++) {
                r.groups[s][q] = data[at++];
            }
        }
        for (int s = 0; s < 5; s++) {
            for (int l = 0; l < 5; l++) {
                // The high byte keeps its sign and the low one is masked, so the bytes 0x01, 0x2C
                // give 300.
                r.best[s][l] = (short) ((data[at++] << 8) | (data[at++] & 0xFF));
            }
        }
        r.tutorialDone = data[at] == 1;
        return r;
    }

    /** Writes this record over the saved one, as an earlier launch of the game would have left it. */
    void write() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(name.length());
        out.write(name.getBytes("ISO-8859-1"));
        out.write(number);
        out.write(0);
        out.write(dayIndex);
        for (byte[] subject : scores) {
            out.write(subject);
        }
        for (byte[] subject : groups) {
            out.write(subject);
        }
        for (short[] subject : best) {
            for (short b : subject) {
                out.write(b >> 8);
                out.write(b);
            }
        }
        out.write(tutorialDone ? 1 : 0);
        byte[] data = out.toByteArray();
        RecordStore store = RecordStore.openRecordStore("r", true);
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        // This overwrites the first existing record, so the game must already have saved one.
        store.setRecord(records.nextRecordId(), data, 0, data.length);
        store.closeRecordStore();
    }
}
