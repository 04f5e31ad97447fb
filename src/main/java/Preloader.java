/**
 * Background task that prepares the next question and loads the sprite sheets it needs.
 */
public final class Preloader implements Runnable
{
    static boolean loading;
    static boolean running;

    public final void run() {
        loading = true;
        running = true;
        // Always prepares the question after the current one, so sessions must have an entry at
        // currentIndex + 1.
        int index = MainCanvas.currentIndex + 1;
        Question question = MainCanvas.sessions[index];
        int subjectIndex;
        // Subject 5 mixes subjects, cycling through 0 to 4 by question index.
        if(MainCanvas.subject == 5)
            subjectIndex = index % 5;
        else
            subjectIndex = MainCanvas.subject;
        if(MainCanvas.subject != 5) {
            
            int slot = MainCanvas.findSlot(subjectIndex);
            // A forced slot moves to the next slot; reaching the level size means there is none
            // left.
            if(MainCanvas.forcedSlot >= 0 && (slot = MainCanvas.forcedSlot + 1) == MainCanvas.levelSizes[MainCanvas.subject])
                slot = -1;
            // Both flags clear so waiting code sees the task has ended without a question.
            if(slot < 0) {
                running = false;
                loading = false;
                return;
            }
            MainCanvas.startLevel(MainCanvas.levelData[subjectIndex], slot, index, subjectIndex);
            if((question = MainCanvas.sessions[index]).imageIndex > -1) {
                // Indices below stringOffsets[0] come from the common table; others are rebased
                // into the subject table.
                if(0 <= question.imageIndex && question.imageIndex < MainCanvas.stringOffsets[0]) {
                    MainCanvas.subjectStrings[MainCanvas.stringCursor] = MainCanvas.commonStrings[question.imageIndex];
                } else {
                    MainCanvas.subjectStrings[MainCanvas.stringCursor] = MainCanvas.subjectStringsAlt[question.imageIndex - MainCanvas.stringOffsets[subjectIndex]];
                }
                // Indices are replaced by a position in a 50-entry ring, so a string is kept only
                // until 50 newer ones are stored.
                question.imageIndex = (byte)MainCanvas.stringCursor++;
                MainCanvas.stringCursor %= 50;
                for(int k = 0; k < question.imageIds.length; k++) {
                    if(0 <= question.imageIds[k] && question.imageIds[k] < MainCanvas.stringOffsets[0]) {
                        MainCanvas.subjectStrings[MainCanvas.stringCursor] = MainCanvas.commonStrings[question.imageIds[k]];
                        question.imageIds[k] = (byte)MainCanvas.stringCursor++;
                        MainCanvas.stringCursor %= 50;
                    } else if(question.imageIds[k] > 0) {
                        MainCanvas.subjectStrings[MainCanvas.stringCursor] = MainCanvas.subjectStringsAlt[question.imageIds[k] - MainCanvas.stringOffsets[subjectIndex]];
                        question.imageIds[k] = (byte)MainCanvas.stringCursor++;
                        MainCanvas.stringCursor %= 50;
                    } else {
                        question.imageIds[k] = -1;
                    }
                }
            }
        } 

        // Clears the in-use marks for every key except the first and last before marking this
        // question's sheets.
        for(int k = 1; k < MainCanvas.stringKeys.length - 1; k++)
           MainCanvas.usedSlots[k] = 0;
        if(question.iconIndex >= 0) {
            MainCanvas.usedSlots[question.iconIndex] = 1;
            ensureLoaded(question.iconIndex);
        }
        for(int k = 0; k < question.iconKinds.length; k++) {
            if(question.iconKinds[k] >= 0) {
                MainCanvas.usedSlots[question.iconKinds[k]] = 1;
                ensureLoaded(question.iconKinds[k]);
            }
        }
        if(question.overlayIndex >= 0) {
            MainCanvas.usedSlots[question.overlayIndex] = 1;
            ensureLoaded(question.overlayIndex);
        }
        // running stays true after a normal finish; only loading signals completion.
        loading = false;
    }

    /**
     * Loads a sheet only once; later calls reuse it.
     */
    public static void ensureLoaded(int index) {
        if(MainCanvas.spriteSheets[index] == null) {
            MainCanvas.spriteSheets[index] = MainCanvas.loadSprite(MainCanvas.stringKeys[index]);
        }
    }
}
