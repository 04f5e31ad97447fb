/**
 * Prepares the question after MainCanvas.currentIndex, for use on a background thread. For a
 * single subject it loads that question's record, copies its text and answer strings into
 * subjectStrings at stringCursor, which wraps at 50, and rewrites their ids to those positions.
 * For subject 5 it takes sessions[index] as it stands. It then resets the in-use marks of all
 * sheets but the first and last, and marks and loads each sheet the question refers to, with
 * loading true until run ends or finds no slot.
 */
public final class Preloader implements Runnable
{
    static boolean loading;
    static boolean running;

    public final void run() {
        loading = true;
        running = true;
        int index = MainCanvas.currentIndex + 1;
        Question question = MainCanvas.sessions[index];
        int subjectIndex;
        if(MainCanvas.subject == 5)
            subjectIndex = index % 5;
        else
            subjectIndex = MainCanvas.subject;
        if(MainCanvas.subject != 5) {
            
            int slot = MainCanvas.findSlot(subjectIndex);
            // After a pick the next slot is pickedIndex + 1 rather than findSlot's result, and
            // reaching levelSizes[subject] (pickedIndex 9 of 10) means none is left.
            if(MainCanvas.pickedIndex >= 0 && (slot = MainCanvas.pickedIndex + 1) == MainCanvas.levelSizes[MainCanvas.subject])
                slot = -1;
            if(slot < 0) {
                running = false;
                loading = false;
                return;
            }
            MainCanvas.loadQuestion(MainCanvas.levelData[subjectIndex], slot, index, subjectIndex);
            if((question = MainCanvas.sessions[index]).textIndex > -1) {
                // Ids below stringOffsets[0] index commonStrings; larger ones index the loaded
                // subject table after subtracting that subject's offset.
                if(0 <= question.textIndex && question.textIndex < MainCanvas.stringOffsets[0]) {
                    MainCanvas.subjectStrings[MainCanvas.stringCursor] = MainCanvas.commonStrings[question.textIndex];
                } else {
                    MainCanvas.subjectStrings[MainCanvas.stringCursor] = MainCanvas.loadedSubjectStrings[question.textIndex - MainCanvas.stringOffsets[subjectIndex]];
                }
                // The id now names the ring position: stringCursor 49 gives id 49 and wraps the
                // cursor to 0.
                question.textIndex = MainCanvas.stringCursor++;
                MainCanvas.stringCursor %= 50;
                for(int k = 0; k < question.answerTextIds.length; k++) {
                    if(0 <= question.answerTextIds[k] && question.answerTextIds[k] < MainCanvas.stringOffsets[0]) {
                        MainCanvas.subjectStrings[MainCanvas.stringCursor] = MainCanvas.commonStrings[question.answerTextIds[k]];
                        question.answerTextIds[k] = MainCanvas.stringCursor++;
                        MainCanvas.stringCursor %= 50;
                    } else if(question.answerTextIds[k] > 0) {
                        MainCanvas.subjectStrings[MainCanvas.stringCursor] = MainCanvas.loadedSubjectStrings[question.answerTextIds[k] - MainCanvas.stringOffsets[subjectIndex]];
                        question.answerTextIds[k] = MainCanvas.stringCursor++;
                        MainCanvas.stringCursor %= 50;
                    } else {
                        // Negative ids, and non-positive ones outside the common range, become -1.
                        question.answerTextIds[k] = -1;
                    }
                }
            }
        } 

        // Clears the in-use marks for every sheet except the first and last before marking this
        // question's sheets.
        for(int k = 1; k < MainCanvas.sheetFiles.length - 1; k++)
           MainCanvas.usedSlots[k] = 0;
        if(question.iconIndex >= 0) {
            MainCanvas.usedSlots[question.iconIndex] = 1;
            ensureLoaded(question.iconIndex);
        }
        for(int k = 0; k < question.imageIds.length; k++) {
            if(question.imageIds[k] >= 0) {
                MainCanvas.usedSlots[question.imageIds[k]] = 1;
                ensureLoaded(question.imageIds[k]);
            }
        }
        if(question.overlayIndex >= 0) {
            MainCanvas.usedSlots[question.overlayIndex] = 1;
            ensureLoaded(question.overlayIndex);
        }
        loading = false;
    }

    /**
     * Loads a sheet on first use and keeps it in spriteSheets; later calls for the same index do
     * nothing.
     */
    public static void ensureLoaded(int index) {
        if(MainCanvas.spriteSheets[index] == null) {
            MainCanvas.spriteSheets[index] = MainCanvas.loadSprite(MainCanvas.sheetFiles[index]);
        }
    }
}
