/*
 * Loads one quiz question from a binary record, picks and shuffles the choices to show, lays them
 * out for a 176-pixel-wide screen, draws them, and runs the question's input states. load fills
 * the per-choice arrays, which are indexed by choice id. reset then splits the chosen ids into a
 * fixed column and a free column, shuffles them, measures their text through layoutChoices and
 * places them through layoutGrid, so load must run before reset. After that, update advances state
 * from 0 (header only) to 1 (slide-in), 2 (input) and 3 (confirm), and paint draws the header and
 * one of four bodies chosen by qType. Many display and result fields are static, so they are
 * shared by every instance and belong to whichever question was reset last; updateRecord writes
 * the outcome into MainCanvas.questionData.
 */
import java.io.DataInputStream;
import java.util.Random;

final class Question
{
    /**
     * Sets isShuffleAble and overlayIndex before any load runs; -1 is the value paintTypeZero
     * reads as "no badge", and load only replaces it when the record carries a badge.
     */
    Question()
    {
        isShuffleAble = true;
        overlayIndex = -1;
    }

    /**
     * Returns a value from a to b inclusive, swapping the bounds when they arrive reversed, using
     * the shared random generator.
     */
    public static int randomBetween(int a, int b)
    {
        if(b == a)
            return a;
        if(b < a)
        {
            int i = a;
            a = b;
            b = i;
        }
        int j;
        // The span is b - a + 1, and a non-negative draw is reduced modulo that span and shifted
        // by a. For example, randomBetween(0, 1) has span 2, so a draw of 7 gives 7 % 2 + 0 = 1.
        return (j = Math.abs(Question.random.nextInt())) < 0 ? (0 - j) % ((b - a) + 1) + a : j % ((b - a) + 1) + a;
    }

    /**
     * Maps a choice id to its display position, which after shuffling differs from the id. fixed
     * selects fixedChoices, otherwise freeChoices is searched, and -1 comes back when the id is
     * absent. Only the first fixedChoicesNum or freeChoicesNum entries are scanned.
     */
    private int slotOf(int choice, boolean fixed)
    {
        if(fixed)
            for(int j = 0; j < fixedChoicesNum; j++)
            {
                if(fixedChoices[j] == choice)
                    return j;
            }

        else
            for(int k = 0; k < freeChoicesNum; k++)
            {
                if(freeChoices[k] == choice)
                    return k;
            }

        return -1;
    }

    /**
     * Checks only the first answerCount entries of pickedIds, so entries past that count are
     * ignored even if they still hold an id.
     */
    private boolean isPicked(int i)
    {
        for(int j = 0; j < answerCount; j++)
        {
            if(pickedIds[j] == i)
                return true;
        }

        return false;
    }

    /**
     * Reads one question record. The read order below is the stream layout, so adding, removing or
     * reordering a read shifts every later field. i is stored as id and j as subjectIndex, which selects
     * the header string and the row in MainCanvas.questionData.
     */
    final void load(DataInputStream datainputstream, int i, int j)
    {
    	int k = 0;
        try
        {
            id = i;
            subjectIndex = j;
            // A negative textIndex marks a question without text; reset and paintHeader both test
            // for that.
            textIndex = datainputstream.readShort();
            qType = datainputstream.readByte();
            iconIndex = datainputstream.readByte();
            if(iconIndex > -1)
            {
                iconGroup = datainputstream.readByte();
                // Masked with 255 so positions above 127 come back as 128..255 instead
                // of negative.
                iconX = datainputstream.readByte() & 255;
                iconY = datainputstream.readByte() & 255;
            }
            // The count is a signed byte, and every per-choice array is sized by it so that a
            // choice id indexes all of them alike.
            int choiceCount = datainputstream.readByte();
            choiceTypes = new byte[choiceCount];
            answerTextIds = new short[choiceCount];
            imageIds = new byte[choiceCount];
            imageAnims = new byte[choiceCount][3];
            choiceX = new byte[choiceCount];
            choiceY = new byte[choiceCount];
            k = 0;
            
            while(k < choiceCount) 
            {
                answerTextIds[k] = datainputstream.readShort();
                choiceTypes[k] = datainputstream.readByte();
                imageIds[k] = datainputstream.readByte();
                // A choice carries animation, x and y bytes only when its image index is not
                // negative. Text-only choices skip those three bytes.
                if(imageIds[k] > -1)
                {
                    // The single byte read here becomes the start group of this choice's image
                    // animation, kept in imageAnims[k].
                    MainCanvas.resetAnimation(imageAnims[k], datainputstream.readByte());
                    choiceX[k] = datainputstream.readByte();
                    choiceY[k] = datainputstream.readByte();
                }
                else
                {
                    // Text-only choices get a default x of 12. Their y stays 0.
                    choiceX[k] = 12;
                } 
            	k++;
            }
            
            // pickedIds gets the same length as the answer, since it holds the player's picks in
            // the same layout: an ordered sequence for type 1 and fixed/free pairs for type 3.
            int answerLength = datainputstream.readByte();
            answerIds = new byte[answerLength];
            pickedIds = new byte[answerLength];
            datainputstream.read(answerIds);
            // The shuffle flag byte is read for every question to keep the stream in step, but
            // only type 2 keeps its value; every other type is shuffled.
            isShuffleAble = datainputstream.readByte() == 1;
            if(qType != 2) {
            	isShuffleAble = true;
            }
            int overlayCount;
            // The five badge bytes follow only when the count is positive. Otherwise overlayIndex
            // keeps -1 from the constructor, and paintTypeZero skips the badge.
            if((overlayCount = datainputstream.readByte()) > 0)
            {
                overlayIndex = datainputstream.readByte();
                overlayGroup = datainputstream.readByte();
                overlayX = datainputstream.readByte() & 255;
                overlayY = datainputstream.readByte() & 255;
                overlayRightGroup = datainputstream.readByte();
            }
            int groupCount;
            // Each group list starts with a threshold byte that reset compares against a limit,
            // followed by the choice ids that make up that list.
            if((groupCount = datainputstream.readByte()) > 0)
            {
                groups = new byte[groupCount][];
                
                for(int l = 0; l < groupCount; l++)
                {
                    int listLength = datainputstream.readByte();
                    groups[l] = new byte[listLength];
                    
                    for(int i1 = 0; i1 < listLength; i1++) {
                    	groups[l][i1] = datainputstream.readByte();
                    }
                }
            }
        }
        catch(Exception exception)
        {
            // Any read failure lands here after printing the question id; fields read before the
            // failure keep their new values and the rest keep what they held.
            System.out.println((new StringBuffer("Load Question Error! QuestionID = ")).append(i).toString());
            exception.printStackTrace();
        }
    }

    /**
     * Prepares this question for display: picks the choices, shuffles, measures and lays them out,
     * clears picks and result flags, and starts the timer that the slide-in reads. It resets
     * shared static state too, so it must run each time the question is shown.
     */
    final void reset()
    {
        System.out.println((new StringBuffer("ID=")).append(id).append("\tTYPE=").append(qType).toString());
        MainCanvas.clearKeyState();
        right = false;
        showConfirmButton = false;
        // state 0 makes the next scrollText call switch to 1, the slide-in phase, and paint
        // draws only the header until then.
        state = 0;
        // badgeState selects the iconState row that paintTypeZero animates for the badge.
        MainCanvas.badgeState = 0;
        iconAnim[0] = -1;
        // The slide offset is recomputed from elapsed time in state 1, so this starting value is
        // replaced on the first slide frame.
        slideOffset = -100;
        listOffset = 0;

        if(groups != null)
        {
            // The limit decides which group list is used. Subject 5 takes it from the scores
            // table, a picked index takes it from findAnswerValue, and otherwise it is levelIndex
            // minus 0 or 1, times 20; for example, levelIndex 3 gives 60 or 40.
            int limit;
        	if(MainCanvas.subject == 5) {
        		limit = MainCanvas.scores[subjectIndex][MainCanvas.dayIndex];
        	}
        	else
            if(MainCanvas.pickedIndex >= 0)
            {
                limit = MainCanvas.findAnswerValue(id);
            } else
            {
                limit = (MainCanvas.levelIndex - randomBetween(0, 1)) * 20;
            }
            // A list is chosen when its threshold byte is at least the limit. In state 2 the list
            // at pickedGroup is also taken. Only the first accepted list is used, because of the
            // break.
            for(int k = 0; k < groups.length; k++)
            {
                // take the first list whose threshold reaches the limit, or the kept list in state 2
                if(groups[k][0] < limit && (MainCanvas.testMode != 2 || pickedGroup != k))
                    continue;
                // groupIndex records the accepted list, which paintPhase, paintTypeOne,
                // paintTypeThree and the type 1 answer check read later. The threshold is accepted
                // when it is at least the limit, or when testMode is 2 and this list is
                // pickedGroup.
                groupIndex = k;
                fixedChoicesNum = 0;
                freeChoicesNum = 0;
                // The first pass only counts, because allocateChoices needs both counts before the
                // second pass can fill the arrays. Index 0 is skipped since it holds the
                // threshold.
                for(int i1 = 1; i1 < groups[k].length; i1++)
                    if(choiceTypes[groups[k][i1]] == 0)
                        fixedChoicesNum++;
                    else
                        freeChoicesNum++;

                allocateChoices();
                // The second pass keeps list order: fixed ids go to fixedChoices with their
                // authored x and y, and the others go to freeChoices. For example, a list {50, 3,
                // 0, 5} with types 0, 1, 0 for ids 3, 0 and 5 gives fixed {3, 5} and free {0}.
                int i2 = 0;
                int k1 = 0;
                for(int i3 = 1; i3 < groups[k].length; i3++)
                    if(choiceTypes[groups[k][i3]] == 0)
                    {
                        fixedChoices[i2] = groups[k][i3];
                        slotY[i2] = choiceY[groups[k][i3]];
                        slotX[i2++] = choiceX[groups[k][i3]];
                    } else
                    {
                        freeChoices[k1++] = groups[k][i3];
                    }

                break;
            }

        } else {
        	
        	// Without group lists, every choice is used, split by type in id order.
        	fixedChoicesNum = 0;
        	freeChoicesNum = 0;
        	for(int j = 0; j < choiceTypes.length; j++)
        	{	
	            if(choiceTypes[j] == 0) {
	            	fixedChoicesNum++;
	            } else {
	            	freeChoicesNum++;
	            }	
			}
        	
            allocateChoices();
            
            int j1 = 0;
            int l1 = 0;
            for(int j2 = 0; j2 < choiceTypes.length; j2++)
            {
                if(choiceTypes[j2] == 0)
                {
                    fixedChoices[j1] = (byte)j2;
                    slotY[j1] = choiceY[j2];
                    slotX[j1++] = choiceX[j2];
                } else
                {
                    freeChoices[l1++] = (byte)j2;
                }
            }
        }
        // Shuffling happens before measuring, so that fixedTextSize and the layout slots follow
        // the shuffled order that fixedChoices[i] has.
        if(isShuffleAble)
        {
            MainCanvas.shuffleBytes(fixedChoices, fixedChoicesNum);
            MainCanvas.shuffleBytes(freeChoices, freeChoicesNum);
        }
        textScroll = 0;
        // The measurement below passes fixedTextSize[0] only as a scratch buffer. layoutChoices
        // refills that entry next, so this text measurement has to come first.
        int l2 = 0;
        // The question text width is 7 less than the icon x when an icon is shown, and 170
        // otherwise.
        if(iconIndex != -1)
        {
            l2 = iconX - 7;
            showCursor = false;
        }
        else
        {
            l2 = 170;
            showCursor = false;
        }
        // A negative textIndex means the question has no text, which counts as a single line.
        if(textIndex < 0)
            textLines = 1;
        else
            textLines = MainCanvas.measureText(MainCanvas.subjectStrings[textIndex], 0, l2 - 1, false, 1, fixedTextSize[0]);
        // More than four lines of question text give bgOffset 0; otherwise it is 29. The body clip
        // starts at 114 - bgOffset, so short text hands the choices 29 extra pixels: with three
        // lines, the body runs from y 85 down to 192.
        if(textLines > 4)
            bgOffset = 0;
        else
            bgOffset = 29;
        // layoutGrid reads the line counts and widths that layoutChoices stores, so the order of
        // these two calls matters.
        layoutChoices();
        layoutGrid();
        // -1 marks an empty pick, which no choice id matches in isPicked.
        for(int i3 = 0; i3 < pickedIds.length; i3++)
        {
            pickedIds[i3] = -1;
        }

        // Only type 2 uses the shared answerState animation, which paintTypeTwo draws as the scene
        // over the choices.
        if(qType == 2)
        {
            MainCanvas.resetAnimation(MainCanvas.answerState, overlayGroup);
        }
        // Clears the pick count, puts type 3 back into fixed-column mode, clears the result phase,
        // and stamps the time that the state 1 slide measures from.
        answerCount = 0;
        fixedMode = true;
        resultState = 0;
        startMs = System.currentTimeMillis();
    }

    /**
     * Replaces every per-slot array with a new one sized by the current counts, so no label
     * animation or size from an earlier reset carries over. The counts must be final before this
     * runs.
     */
    private void allocateChoices()
    {
        fixedChoices = new byte[fixedChoicesNum];
        slotY = new byte[fixedChoicesNum];
        slotX = new byte[fixedChoicesNum];
        fixedTextSize = new byte[fixedChoicesNum][2];
        labelState = new byte[fixedChoicesNum][3];
        freeChoices = new byte[freeChoicesNum];
        freeLabelState = new byte[freeChoicesNum][3];
        freeTextSize = new byte[freeChoicesNum][2];
    }

    /**
     * Fills fixedTextSize with {lines, width}, either measured from the text or taken from the
     * image's frame width. Type 3 uses a narrower 70-pixel text width because two columns share
     * the row. The free-column entries are filled in the same loop using index i, for the rows
     * that the free column has.
     */
    private void layoutChoices()
    {
        for(int i = 0; i < fixedChoicesNum; i++)
        {
            // A choice with text is measured to a width of 70 for type 3, whose two columns share
            // a row, and 130 otherwise.
            if(answerTextIds[fixedChoices[i]] != -1)
            {
                if(qType == 3)
                {
                    MainCanvas.measureText(MainCanvas.subjectStrings[answerTextIds[fixedChoices[i]]], 0, 70, false, 1, fixedTextSize[i]);
                } else
                {
                    MainCanvas.measureText(MainCanvas.subjectStrings[answerTextIds[fixedChoices[i]]], 0, 130, false, 1, fixedTextSize[i]);
                }
            } else
            {
                // An image-only choice has zero lines. Its width is the sprite entry width of its
                // current animation frame, or 0 when that frame is negative.
                fixedTextSize[i][0] = 0;
                if(imageAnims[fixedChoices[i]][0] < 0)
                {
                    fixedTextSize[i][1] = 0;
                } else
                {
                    fixedTextSize[i][1] = (byte)MainCanvas.spriteSheets[imageIds[fixedChoices[i]]].getEntryWidth(imageAnims[fixedChoices[i]][0]);
                }
            }
            // Free entries are measured only at indices that also exist in the fixed column, so
            // any free slot at or past fixedChoicesNum keeps zeros.
            if(qType == 3 && i < freeChoicesNum)
            {
                if(answerTextIds[freeChoices[i]] != -1)
                {
                    MainCanvas.measureText(MainCanvas.subjectStrings[answerTextIds[freeChoices[i]]], 0, 70, false, 1, freeTextSize[i]);
                } else
                {
                    freeTextSize[i][0] = 0;
                    if(imageAnims[freeChoices[i]][0] < 0)
                    {
                        freeTextSize[i][1] = 0;
                    } else
                    {
                        freeTextSize[i][1] = (byte)MainCanvas.spriteSheets[imageIds[freeChoices[i]]].getEntryWidth(imageAnims[freeChoices[i]][0]);
                    }
                }
            }
        }

    }

    /**
     * Computes positions for the fixed choices into slotY, and for sprite choices also into
     * slotX. The values are stored in bytes and always read back with & 255, so they range
     * from 0 to 255. The area height starts at 78 plus bgOffset.
     */
    private void layoutGrid()
    {
        // i is the height available for choices: 78 pixels plus whatever bgOffset frees. It is 107
        // when bgOffset is 29.
        int i = 78 + bgOffset;
        // The first choice having no image means a column of text buttons.
        if(imageIds[fixedChoices[0]] == -1)
        {
            // i2 sums the slot heights and gap is the spacing between buttons, starting at the
            // 6-pixel minimum.
            int i2 = 0;
            int gap = 6;
            for(int i3 = 0; i3 < fixedChoicesNum; i3++)
            {
                // Button frames come in groups of five per line count, starting at 26, so a
                // two-line choice uses frame 31 for its size. setLabel uses the same grouping.
                int j2 = 26 + (fixedTextSize[i3][0] - 1) * 5;
                int minHeight = MainCanvas.buttonSprite.getEntryHeight(j2);
                // The height is 13 pixels per text line, raised to the button frame height when that
                // is larger.
                slotY[i3] = (byte)(fixedTextSize[i3][0] * 13);
                if(slotY[i3] < minHeight)
                {
                    slotY[i3] = (byte)minHeight;
                }
                // slotY holds a height at this point; the second loop turns it into a y position.
                i2 += slotY[i3] & 255;
            }

            // Type 1 loses 17 pixels to the order strip that paintTypeOne draws above the choices.
            if(qType == 1)
                i -= 17;
            // k3 is the height left over after every button and 6-pixel gaps between them; a
            // negative value means the buttons do not fit.
            int k3 = i - i2 - (fixedChoicesNum - 1) * 6;
            // The first y starts at the top of the body clip, which type 1 moves 17 pixels lower.
            int k2 = qType == 1 ? 131 : 114;
            if(k3 < 0)
            {
                // When nothing is left over, the first button is placed half its text height plus
                // 4 pixels below the start, pulled up by bgOffset; the minus-minus adds 4.
                k2 += (fixedTextSize[0][0] * 13) / 2 - -4 - bgOffset;
            } else
            {
                // Spare height is spread over n + 1 gaps, one above each button and one below the
                // last. For example, three one-line buttons 13 high with bgOffset 29 and type 0: i
                // = 107, i2 = 39, gap = 68 / 4 = 17 and the first y is 114 + 17 + 6 - 29 = 108.
                gap = (i - i2) / (fixedChoicesNum + 1);
                k2 += gap + ((fixedTextSize[0][0] * 13) / 2 - bgOffset);
            }
            // Even spacing is never tighter than 6 pixels.
            if(gap < 6)
            {
                gap = 6;
            }
            int j3 = 0;
            // The height is taken from slotY before the slot is overwritten with its y.
            for(int l3 = 0; l3 < fixedChoicesNum; l3++)
            {
                int width = slotY[l3] & 255;
                slotY[l3] = (byte)(k2 + j3);
                if(l3 < fixedChoicesNum - 1)
                {
                    // Each step adds the button height, the gap, and half the difference in text
                    // height from the next button, because text is drawn shifted up by half its
                    // extra lines, so y sits near the middle of a button.
                    j3 += width + gap + (fixedTextSize[l3 + 1][0] - fixedTextSize[l3][0]) * 13 / 2;
                }
            }

            // The text layout ends here and leaves slotX as reset copied it, without setting
            // showConfirmButton.
            return;
        }
        // From here the first choice has an image, so the authored grid positions are the starting
        // point.
        if(qType == 0 || qType == 1)
        {
            int j = 1;
            int k = 1;
            int k1 = 0;
            // j counts the leading run of strictly increasing x, which is taken as the number
            // of items per row. k counts rising y, and k == 1 means that all items share
            // one y.
            for(int j1 = 1; j1 < choiceX.length && choiceX[j1] > choiceX[j1 - 1]; j1++)
                j++;

            for(int l1 = 1; l1 < choiceY.length; l1++)
                if((choiceY[l1] & 255) > (choiceY[l1 - 1] & 255))
                    k++;

            // minGap is how far the first authored y lies below 85; even spacing replaces the
            // authored rows only when it beats this.
            int minGap = (choiceY[0] & 255) - 85;
            // The authored x and y are copied by index into the slots as the fallback layout.
            for(int i2 = 0; i2 < fixedChoicesNum; i2++)
            {
                slotX[i2] = choiceX[i2];
                slotY[i2] = choiceY[i2];
            }

            // In a single row with more than two rising x, the 152 pixels are shared
            // evenly. For example, 4 choices place items at 12, 50, 88 and 126.
            if(k == 1 && j > 2)
            {
                int step = 152 / fixedChoicesNum;
                for(int j3 = 0; j3 < fixedChoicesNum; j3++)
                {
                    slotX[j3] = (byte)(12 + j3 * step & 255);
                }

            }
            else
            {
                // l2 adds up one sprite height per row: the first item's height, plus the height
                // of each item that starts a new row at an index that is a multiple of j. With j =
                // 2 and six items, rows start at 2 and 4, so k1 ends at 2 and the increment below
                // makes 3 rows.
                int l2 = MainCanvas.spriteSheets[imageIds[fixedChoices[0]]].getEntryHeight(imageAnims[fixedChoices[0]][0]);
                for(int k3 = 1; k3 < fixedChoicesNum; k3++)
                    if(k3 == j + k1 * j)
                    {
                        l2 += MainCanvas.spriteSheets[imageIds[fixedChoices[k3]]].getEntryHeight(imageAnims[fixedChoices[k3]][0]);
                        k1++;
                    }

                k1++;
                if(qType == 1)
                    i -= 17;
                // The leftover height is divided into rows + 1 equal gaps.
                int i4 = i - l2;
                int l3 = i4 / (k1 + 1);
                int i3 = 0;
                // If the even gap beats minGap, rows are restacked from 114 - bgOffset + gap, each
                // new row one sprite height and one gap below the row before; items within a row
                // share a y.
                if(l3 > minGap)
                {
                    slotY[0] = (byte)(114 - bgOffset + l3);
                    for(int l4 = 1; l4 < fixedChoicesNum; l4++)
                    {
                        slotY[l4] = slotY[l4 - 1];
                        if(l4 == j + i3 * j)
                        {
                            slotY[l4] = (byte)((slotY[l4 - 1] & 255) + MainCanvas.spriteSheets[imageIds[fixedChoices[l4 - 1]]].getEntryHeight(imageAnims[fixedChoices[l4 - 1]][0]) + l3);
                            i3++;
                        }
                    }

                } else
                {
                    // Otherwise the authored y values are kept and shifted down by 29 - bgOffset,
                    // plus 17 for type 1, so that they land below the header.
                    for(int j4 = 0; j4 < fixedChoicesNum; j4++)
                    {
                        slotY[j4] = (byte)((slotY[j4] & 255) + (29 - bgOffset) + (qType == 1 ? 17 : 0));
                    }

                }
            }
            // This repeats the outer condition, so every sprite grid of types 0 and 1 turns on the
            // confirm button and returns here.
            if(qType == 0 || qType == 1)
            {
                showConfirmButton = true;
                return;
            }
        }
        // Type 2 keeps its authored y values and shifts them by 29 - bgOffset. The shift is 29
        // pixels when the text is long (bgOffset 0) and none when it is short.
        if(qType == 2)
        {
            for(int k4 = 0; k4 < fixedChoicesNum; k4++)
                slotY[k4] = (byte)(choiceY[k4] + (29 - bgOffset));

        }
        else if(qType == 3)
        {
            // l4 totals one frame-41 button height per fixed row, and j5 is that height.
            int l4 = 0;
            int j5 = MainCanvas.buttonSprite.getEntryHeight(41);
            for(int i5 = 0; i5 < fixedChoicesNum; i5++)
            {
                int j2 = i5;
                int k5;
                // This finds k5, the id of the (i5 + 1)th type-0 choice in id order, by
                // decrementing j2 at each type-0 entry until it goes negative. With types {1, 0,
                // 1, 0} and i5 = 1, it stops at k5 = 3.
                for(k5 = 0; k5 < choiceTypes.length && (choiceTypes[k5] != 0 || --j2 >= 0); k5++);
                l4 += j5;
                slotY[i5] = (byte)(choiceY[k5] + (29 - bgOffset));
            }

            // With fewer than four fixed rows, the rows are respaced evenly. If the buttons leave
            // no room, the authored positions stay.
            if(fixedChoicesNum < 4)
            {
                int l5 = i - l4;
                if(l5 <= 0)
                {
                    return;
                }
                // The first row sits two gaps below 114 - bgOffset but never above the authored y
                // of choice 0, and each later row follows one button height and one gap lower.
                int i6 = l5 / (fixedChoicesNum + 1);
                slotY[0] = (byte)(114 + 2 * i6 - bgOffset);
                if((slotY[0] & 255) < (choiceY[0] & 255))
                    slotY[0] = choiceY[0];
                for(int k6 = 1; k6 < fixedChoicesNum; k6++)
                    slotY[k6] = (byte)((slotY[k6 - 1] & 255) + j5 + i6);

            }
        }
    }

    /**
     * showResult selects the result phase, which is passed as phase to paintPhase. Before the question
     * starts (state 0) only the header is drawn.
     */
    final void paint(Painter g, boolean showResult, int phase)
    {
        paintHeader(g);
        if(state == 0) {
        	return;
        }
        // resultState is cleared on every frame and set again by paintPhase, so it only describes
        // the phase drawn in the current paint call.
        resultState = 0;
        if(!showResult) {
        	paintBody(g);
        }
        else {
        	paintPhase(g, phase);
        }
    }

    /**
     * Draws the dialog background, the subject title, an optional progress counter and id, the
     * animated icon, and the question text clipped to a box of 81 - bgOffset pixels.
     */
    private void paintHeader(Painter g) {
        g.setClip(0, 6, 176, 208);
        // The dialog image is raised by bgOffset, so short text shows 29 more pixels of the lower
        // dialog area.
        g.drawImage(MainCanvas.dialogBuffer, 0, 6 - bgOffset + 1, 0);
        g.drawImage(MainCanvas.headerBuffer, 0, 6, 0);
        // The title is common string 29 plus subjectIndex.
        MainCanvas.drawCenteredText(g, MainCanvas.commonStrings[29 + subjectIndex], 0, 6, 4, 0, 0);
        int scoreY = 6;
        // Subject 5 shows a one-based "current/total" counter near the right edge.
        if(MainCanvas.subject == 5)
            MainCanvas.drawCenteredText(g, (new StringBuffer()).append("").append(MainCanvas.currentIndex + 1).append("/").append(MainCanvas.questionCount).toString(), 173, scoreY + 2, 8, 0, 1);
        // Any non-zero testMode shows the question id under the title.
        if(MainCanvas.testMode != 0)
            MainCanvas.drawCenteredText(g, (new StringBuffer()).append("").append(id).toString(), 45, scoreY + 10, 4, 0, 0);
        int textOffset = 0;
        if(iconIndex != -1)
        {
            MainCanvas.resetAnimation(iconAnim, iconGroup);
            // With long text (bgOffset 0), the icon is drawn 14 pixels lower than its authored y.
            MainCanvas.spriteSheets[iconIndex].drawPart(g, iconAnim[0], iconAnim[1], iconX, iconY + (bgOffset != 0 ? 0 : 14), 0, 0, 0);
            MainCanvas.stepAnimation(MainCanvas.spriteSheets[iconIndex], iconAnim);
            // The text width is 7 less than the icon x, matching what reset measured; without an
            // icon it is 169, the same width reset passed to measureText.
            textOffset = iconX - 7;
        } else
        {
            textOffset = 169;
        }
        if(textIndex < 0)
            return;
        int k2;
        // Text that fits the 81-pixel box is centred vertically. Longer text scrolls by textScroll.
        // For example, 5 lines (65 px) with bgOffset 29 start at 20 + (81 - 29 - 65) / 2 = 20 +
        // (-13 / 2) = 14.
        if(textLines * 13 <= 81)
            k2 = 20 + (81 - bgOffset - textLines * 13) / 2;
        else
            k2 = 20 - textScroll;
        // The clip keeps scrolled text inside the box, which is 52 pixels tall when bgOffset is
        // 29.
        g.setClip(7, 20, 170, 81 - bgOffset);
        // The x is 7 plus half the width, so a text box with no icon is placed at x 91.
        MainCanvas.drawTextBox(g, MainCanvas.subjectStrings[textIndex], 0, 7 + textOffset / 2, k2, 1, textLines, textOffset, false, 0, 13, 1);
    }

    /**
     * Turns the phase number into resultState (0 gives 1, 2 gives 3, any other value gives 2) and
     * prepares the picks or cursor that phase shows, then draws the body.
     */
    private void paintPhase(Painter g, int i)
    {
        if(i == 0)
        {
            resultState = 1;
            paintBody(g);
            return;
        }
        if(i == 2)
            resultState = 3;
        else
            resultState = 2;
        // For single-answer types, fixedIndex moves to the slot of the correct answer, so setLabel
        // and the mark highlight it.
        if(qType == 0 || qType == 2)
        {
            fixedIndex = slotOf(answerIds[0], true);
        } else
        {
            // For ordering and matching questions answered wrongly, outside phase 3, the picks are
            // overwritten with the expected sequence: the group list minus its threshold byte, or
            // answerIds. The old picks are gone until the next reset.
            if((qType == 1 || qType == 3) && resultState != 3 && !right)
            {
                if(groups != null)
                {
                    answerCount = groups[groupIndex].length - 1;
                    for(int j = 0; j < answerCount; j++)
                    {
                        pickedIds[j] = groups[groupIndex][j + 1];
                    }

                } else
                {
                    answerCount = answerIds.length;
                    for(int k = 0; k < answerCount; k++)
                    {
                        pickedIds[k] = answerIds[k];
                    }

                }
            }		
        }
        paintBody(g);
    }

    /**
     * Chooses the body painter by qType after clipping to the choice area. The clip spans 114 -
     * bgOffset to 192 for either bgOffset, which is why the scroll checks compare against 192.
     */
    private void paintBody(Painter g)
    {
        g.setClip(0, 114 - bgOffset, 176, 78 + bgOffset);
        if(qType == 0)
            paintTypeZero(g);
        else
        if(qType == 1)
            paintTypeOne(g);
        else
        if(qType == 2)
            paintTypeTwo(g);
        else
        if(qType == 3)
            paintTypeThree(g);
    }

    /**
     * i is the vertical scroll shift, which is 0 or negative. In the choosing state the cursor
     * position is worked out from the selected slot: text choices sit past the label, and sprite
     * choices taller than 40 sit closer than short ones.
     */
    private void paintCursor(Painter g, int i, boolean showMark)
    {
        // State 2 is the input state; in other states cursorX and cursorY keep their last values.
        if(state == 2)
        {
            if(answerTextIds[fixedChoices[fixedIndex]] != -1)
            {
                cursorX = 19 + (slotX[fixedIndex] & 255) + (fixedTextSize[fixedIndex][1] & 255) + 12;
            }
            else
            if(MainCanvas.spriteSheets[imageIds[fixedChoices[fixedIndex]]].getEntryHeight(imageAnims[fixedChoices[fixedIndex]][0]) > 40)
            {
                cursorX = (slotX[fixedIndex] & 255) + 12;
            } else
            {
                cursorX = (slotX[fixedIndex] & 255) + 60;
            }
            // cursorY follows the selected slot and the same scroll shift the rows were drawn
            // with.
            cursorY = (slotY[fixedIndex] & 255) + i;
        }
        // yMax is the bottom of the choice area; the arrows are drawn 4 pixels below it.
        int yMax = 192;
        g.setClip(0, 0, 176, 208);
        int l;
        // l is the half height of the last button, at least 7. It decides whether the scroll-down
        // arrow (frame 78) or the scroll-up arrow (frame 77) is drawn.
        if((l = (fixedTextSize[fixedChoicesNum - 1][0] * 13) / 2) < 7)
            l = 7;
        if(fixedTextSize[fixedIndex][0] == 0 && MainCanvas.spriteSheets[imageIds[fixedChoices[0]]].getEntryHeight(imageAnims[fixedChoices[0]][0]) < 40)
            l = MainCanvas.buttonSprite.getEntryHeight(41) / 2;
        // The down arrow (frame 78) shows when the last button extends past the bottom. Otherwise,
        // the up arrow (frame 77) shows when the first button has scrolled above the top of the
        // body clip.
        if((slotY[fixedChoicesNum - 1] & 255) + l + i > yMax)
            MainCanvas.buttonSprite.drawPart(g, 78, 0, 78, yMax + 4, 0, 0, 0);
        else
        if((slotY[0] & 255) + i < 114 - bgOffset)
            MainCanvas.buttonSprite.drawPart(g, 77, 0, 78, yMax + 4, 0, 0, 0);
        // The cursor is kept at x 164 or less so that it stays on screen.
        if(cursorX > 164)
            cursorX = 164;
        if(showCursor)
        {
            g.setClip(0, 0, 176, 208);
            if(resultState == 0)
            {
                if(state == 2)
                {
                    // Frame 47 is the label setLabel gives a tall sprite with focus, so the cursor
                    // is drawn 58 pixels higher for it.
                    if(labelState[fixedIndex][0] == 47)
                        MainCanvas.buttonSprite.drawPart(g, 1, 0, cursorX, cursorY - 58, 0, 0, 0);
                    else
                        MainCanvas.buttonSprite.drawPart(g, 1, 0, cursorX, cursorY - 8, 0, 0, 0);
                }
                else
                if(state == 3)
                {
                    if(labelState[fixedIndex][0] == 47)
                        MainCanvas.buttonSprite.drawPart(g, MainCanvas.markState[0], MainCanvas.markState[1], cursorX + 5, cursorY + 15, 0, 0, 0);
                    else
                        MainCanvas.buttonSprite.drawPart(g, MainCanvas.markState[0], MainCanvas.markState[1], cursorX, cursorY, 0, 0, 0);
                    // When the mark animation reports true from stepAnimation and its frame is no
                    // longer 1, the canvas moves to state 11, which ends the confirm phase.
                    if(MainCanvas.stepAnimation(MainCanvas.buttonSprite, MainCanvas.markState) && MainCanvas.markState[0] != 1)
                        MainCanvas.changeState(11);
                }
            }
        }
        // Type 1 passes false here because its result marks sit on the order strip instead of on a
        // slot.
        if(showMark) {
        	if(resultState != 0) {
	            if(cursorX > 147)
	                cursorX = 147;
	            MainCanvas.buttonSprite.drawPart(g, MainCanvas.markState[0], MainCanvas.markState[1], cursorX, cursorY, 0, 0, 0);
	        }
        }
    }

    /**
     * Draws a single-answer question: each fixed slot with its label and button frame, scrolled so
     * that the selected slot stays above 192, then the cursor and the optional animated badge.
     */
    private void paintTypeZero(Painter g)
    {
        int i = 192;
        // l is half the last button's text height, but never less than half its button frame
        // height; short sprites use half of frame 41 instead.
        int l = (fixedTextSize[fixedChoicesNum - 1][0] * 13) / 2;
        int j1 = 26 + (fixedTextSize[fixedChoicesNum - 1][0] - 1) * 5;
        int halfWidth = MainCanvas.buttonSprite.getEntryHeight(j1) / 2;
        if(l < halfWidth)
            l = halfWidth;
        if(fixedTextSize[fixedIndex][0] == 0 && MainCanvas.spriteSheets[imageIds[fixedChoices[0]]].getEntryHeight(imageAnims[fixedChoices[0]][0]) < 40)
            l = MainCanvas.buttonSprite.getEntryHeight(41) / 2;
        int k1;
        // k1 is 0 when the selected slot fits. Otherwise it is negative and shifts every row up;
        // for example, slotY 190 with l = 7 gives 192 - 197 = -5.
        if((k1 = i - ((slotY[fixedIndex] & 255) + l)) > 0)
            k1 = 0;
        for(int i2 = 0; i2 < fixedChoicesNum; i2++)
        {
            setLabel(i2);
            // Each slot owns a pair of frames starting at 12 + 2 * slot: the even frame marks the
            // focused slot and the odd one marks the rest.
            int k;
            if(i2 == fixedIndex && showCursor)
                k = 12 + i2 * 2;
            else
                k = 12 + i2 * 2 + 1;
            drawAnswerSlot(g, k, 12, (slotY[i2] & 255) + k1, fixedChoices[i2], i2, fixedTextSize[i2][0], true);
        }

        paintCursor(g, k1, true);
        // A badge is drawn only when load read a non-negative overlay index.
        if(overlayIndex >= 0)
        {
            MainCanvas.resetAnimation(MainCanvas.iconState[MainCanvas.badgeState], overlayGroup);
            MainCanvas.spriteSheets[overlayIndex].drawPart(g, MainCanvas.iconState[MainCanvas.badgeState][0], MainCanvas.iconState[MainCanvas.badgeState][1], overlayX, overlayY, 0, 0, 0);
            MainCanvas.stepAnimation(MainCanvas.spriteSheets[overlayIndex], MainCanvas.iconState[MainCanvas.badgeState]);
        }
    }

    /**
     * Draws an ordering question: an answer strip with one cell per pick above the choices, then
     * the choice list clipped 17 pixels lower, then the cursor without a result mark.
     */
    private void paintTypeOne(Painter g)
    {
        g.setClip(0, 0, 176, 208);
        // The strip frame and its start x depend on the choice count: frame 2 at 74 by default,
        // frame 3 at 60 for four choices, and frame 4 at 49 for five. Cells are 25 pixels apart
        // starting 3 pixels in, so five choices put cells at 52, 77, 102, 127 and 152.
        int i = 74;
        int j = 2;
        if(fixedChoices.length == 4)
        {
            j = 3;
            i = 60;
        }
        else
        if(fixedChoices.length == 5)
        {
            j = 4;
            i = 49;
        }
        // Common string 62 labels the strip.
        MainCanvas.buttonSprite.drawPart(g, j, 0, 88, 113 - bgOffset, 0, 0, 0);
        MainCanvas.drawTextBox(g, MainCanvas.commonStrings[62], 0, i, 113 - bgOffset + 2, 8, 10, 92, false, 0, 14, 1);
        i += 3;
        // Phase 3 fills the strip with the correct order, looked up by display slot so that the
        // numbers match the buttons.
        if(resultState == 3)
        {
            int k;
            byte solution[];
            if(groups != null)
            {
                k = groups[groupIndex].length - 1;
                solution = groups[groupIndex];
            } else
            {
                k = answerIds.length;
                solution = answerIds;
            }
            for(int j1 = 0; j1 < k; j1++)
            {
                int i2;
                if(groups != null)
                    i2 = slotOf(solution[j1 + 1], true);
                else
                    i2 = slotOf(solution[j1], true);
                // The number drawn in each slot is the choice's displayed position, found through
                // slotOf, not its id.
                int l = 12 + i2 * 2;
                MainCanvas.buttonSprite.drawPart(g, l, 0, i + j1 * 25, 118 - bgOffset, 0, 0, 0);
            }

        } else
        {
            // Otherwise, the strip shows the picks in the order they were made. Phase 1 overlays
            // frame 5 on each pick that differs from answerIds at that position, and phase 2
            // overlays frame 6 on every pick.
            for(int k1 = 0; k1 < answerCount; k1++)
            {
                int l1 = slotOf(pickedIds[k1], true);
                int j2 = 12 + l1 * 2;
                MainCanvas.buttonSprite.drawPart(g, j2, 0, i + k1 * 25, 118 - bgOffset, 0, 0, 0);
                if(resultState == 1)
                {
                    if(pickedIds[k1] != answerIds[k1])
                        MainCanvas.buttonSprite.drawPart(g, 5, 0, i + k1 * 25, 118 - bgOffset + 2, 0, 0, 0);
                }
                else
                if(resultState == 2)
                {
                    MainCanvas.buttonSprite.drawPart(g, 6, 0, i + k1 * 25, 118 - bgOffset + 2, 0, 0, 0);
                }
            }

        }
        // The list clip begins 17 pixels below the usual body top and still ends at 192.
        g.setClip(0, 131 - bgOffset, 176, 78 + bgOffset - 17);
        // l2 is the selected button's height minus half its extra lines. For three lines, that is
        // 39 - 13 = 26.
        int l2 = fixedTextSize[fixedIndex][0] * 13 - (fixedTextSize[fixedIndex][0] - 1) * 13 / 2;
        if(fixedTextSize[fixedIndex][0] == 0)
            l2 = MainCanvas.buttonSprite.getEntryHeight(41) / 2;
        int i3;
        // A negative i3 scrolls the list up so that the selected button stays above 192.
        if((i3 = 192 - ((slotY[fixedIndex] & 255) + l2)) > 0)
            i3 = 0;
        for(int j3 = 0; j3 < fixedChoicesNum; j3++)
        {
            int j2 = 12 + j3 * 2;
            setLabel(j3);
            if(j3 == fixedIndex && showCursor)
                j2 = 12 + j3 * 2;
            else
                j2 = 12 + j3 * 2 + 1;
            drawAnswerSlot(g, j2, 12, (slotY[j3] & 255) + i3, fixedChoices[j3], j3, fixedTextSize[j3][0], true);
        }
        paintCursor(g, i3, false);
    }

    /**
     * Draws a picture question: the animated scene in answerState, then the button frames, the
     * result mark in a result phase, and a scroll arrow. Everything moves with listOffset, which
     * handleKeys changes in steps of 13.
     */
    private void paintTypeTwo(Painter g)
    {
        MainCanvas.spriteSheets[overlayIndex].drawPart(g, MainCanvas.answerState[0], MainCanvas.answerState[1], overlayX, overlayY + listOffset + (bgOffset == 0 ? 29 : 0), 0, 0, 0);
        MainCanvas.stepAnimation(MainCanvas.spriteSheets[overlayIndex], MainCanvas.answerState);
        for(int i = 0; i < fixedChoicesNum; i++)
        {
            int j;
            if(i == fixedIndex && showCursor)
            {
                j = 12 + i * 2;
            } else
            {
                j = 12 + i * 2 + 1;
            }
            drawAnswerSlot(g, j, 12, slotY[i] & 255, fixedChoices[i], i, fixedTextSize[i][0], true);
        }

        // In a result phase, the mark sits on fixedIndex, which paintPhase moved to the correct
        // answer.
        if(resultState != 0)
        {
            g.setClip(0, 0, 176, 208);
            MainCanvas.buttonSprite.drawPart(g, MainCanvas.markState[0], MainCanvas.markState[1], slotX[fixedIndex] & 255, (slotY[fixedIndex] & 255) + listOffset, 0, 0, 0);
        }
        g.setClip(0, 0, 176, 208);
        // The down arrow shows while the last slot sits below 192 after scrolling. Otherwise, the
        // up arrow shows when the list is long enough to have needed scrolling.
        if((slotY[fixedChoicesNum - 1] & 255) + 8 + listOffset > 192)
        {
            MainCanvas.buttonSprite.drawPart(g, 78, 0, 78, 192 + 4, 0, 0, 0);
            return;
        }
        if((choiceY[fixedChoicesNum - 1] & 255) + 8 > 192)
            MainCanvas.buttonSprite.drawPart(g, 77, 0, 78, 192 + 4, 0, 0, 0);
    }

    /**
     * Draws the type 2 scene and the button frames without the 29-pixel shift used for long text,
     * without stepping the scene animation, and without any mark or arrows.
     */
    final void paintAnswers(Painter g)
    {
        MainCanvas.spriteSheets[overlayIndex].drawPart(g, MainCanvas.answerState[0], MainCanvas.answerState[1], overlayX, overlayY + listOffset, 0, 0, 0);
        for(int i = 0; i < fixedChoicesNum; i++)
        {
            int j;
            if(i == fixedIndex && showCursor)
            {
                j = 12 + i * 2;
            } else
            {
                j = 12 + i * 2 + 1;
            }
            drawAnswerSlot(g, j, 12, slotY[i] & 255, fixedChoices[i], i, fixedTextSize[i][0], true);
        }

    }

    /**
     * Draws a matching question: red lines joining picked or correct fixed/free pairs, the fixed
     * column at x 12, the free column at x 94, the cursor for whichever column has focus, scroll
     * arrows, and the result marks.
     */
    private void paintTypeThree(Painter g)
    {
        int i;
        // i is half the focused row's height, using the column that has focus; rows without text
        // use half of frame 41.
        if(fixedMode) {
        	i = fixedTextSize[fixedIndex][0] * 13 - (fixedTextSize[fixedIndex][0] - 1) * 13 / 2;
        }
        else {
        	i = freeTextSize[freeIndex][0] * 13 - (freeTextSize[freeIndex][0] - 1) * 13 / 2;
        }
	
        if(fixedMode)
        {
	        if(fixedTextSize[fixedIndex][0] == 0) {
	        	i = MainCanvas.buttonSprite.getEntryHeight(41) / 2;
	        }
        }
        else
        {
            if(freeTextSize[freeIndex][0] == 0) {
            	i = MainCanvas.buttonSprite.getEntryHeight(41) / 2;
            }
        }
        // The scroll shift k follows the focused row in either column and is never positive.
        int k;
        if(fixedMode) {
        	k = 192 - ((slotY[fixedIndex] & 255) + i);
        }
        else {
        	k = 192 - ((slotY[freeIndex] & 255) + i);
        }
        if(k > 0)
            k = 0;
        // Phase 3 joins the correct pairs. Pair n sits at entries 2n and 2n + 1, one later with
        // groups because the threshold byte comes first.
        if(resultState == 3) {
	        int j;
	        byte solution[];
	        if(groups != null)
	        {
	            j = groups[groupIndex].length - 1;
	            solution = groups[groupIndex];
	        } else
	        {
	            j = answerIds.length;
	            solution = answerIds;
	        }
	        // Each iteration draws one pair; an odd trailing entry is ignored.
	        for(int j1 = 0; j1 < j / 2; j1++)
	        {
	            int j2;
	            int k1;
	            byte first;
	            if(groups != null)
	            {
	                first = solution[j1 * 2 + 1];
	                j2 = slotOf(first, true);
	                k1 = slotOf(solution[j1 * 2 + 1 + 1], false);
	            } else
	            {
	                first = solution[j1 * 2];
	                j2 = slotOf(first, true);
	                k1 = slotOf(solution[j1 * 2 + 1], false);
	            }
	            // When the free column is shorter, its rows are drawn one slot lower, so its slot
	            // index is raised by one to match.
	            if(freeChoicesNum < fixedChoicesNum)
	                k1++;
	            g.setColor(0xff0000);
	            int l = (slotY[j2] & 255) + k;
	            int k2 = (slotY[k1] & 255) + k;
	            // The line starts at x 81 after a text button, or at x 65 when the fixed choice
	            // has an image, and it ends at the free column's x of 94.
	            int i3 = 81;
	            if(imageIds[first] >= 0)
	                i3 = 65;
	            // Three offset lines give a 3-pixel-thick stroke.
	            g.drawLine(i3, l, 94, k2);
	            g.drawLine(i3, l + 1, 94, k2 + 1);
	            g.drawLine(i3, l + 2, 94, k2 + 2);
	        }
		
        } else
        {
            // Outside phase 3, the lines join the player's completed pairs; a pending fixed pick
            // without its free partner draws no line.
            for(int k3 = 0; k3 < answerCount / 2; k3++)
            {
                int l3 = slotOf(pickedIds[k3 * 2], true);
                int i4 = slotOf(pickedIds[k3 * 2 + 1], false);
                if(freeChoicesNum < fixedChoicesNum)
                    i4++;
                g.setColor(0xff0000);
                int i2 = (slotY[l3] & 255) + k;
                int k4 = (slotY[i4] & 255) + k;
                int l2 = 81;
                if(imageIds[pickedIds[k3 * 2]] >= 0)
                    l2 = 65;
                g.drawLine(l2, i2, 94, k4);
                g.drawLine(l2, i2 + 1, 94, k4 + 1);
                g.drawLine(l2, i2 + 2, 94, k4 + 2);
            }

        }
        // Picked choices keep a pressed label (59 for images, 58 for multi-line text, 8
        // otherwise). Unpicked ones show a focus label (41, 53 or 9) only when focused in fixed
        // mode with the cursor shown, and no label otherwise.
        for(int l4 = 0; l4 < fixedChoicesNum; l4++)
        {
            int j3 = 10;
            boolean picked = isPicked(fixedChoices[l4]);
            if(picked)
            {
                if(imageIds[fixedChoices[l4]] != -1)
                {
                    MainCanvas.resetAnimation(labelState[l4], 59);
                } else
                if(fixedTextSize[l4][0] > 1)
                {
                    MainCanvas.resetAnimation(labelState[l4], 58);
                } else
                {
                    MainCanvas.resetAnimation(labelState[l4], 8);
                }
            } else
            {
                if(imageIds[fixedChoices[l4]] != -1)
                {
                    MainCanvas.resetAnimation(labelState[l4], l4 != fixedIndex || !fixedMode || !showCursor ? -1 : 41);
                } else
                if(fixedTextSize[l4][0] > 1)
                {
                    MainCanvas.resetAnimation(labelState[l4], l4 != fixedIndex || !fixedMode || !showCursor ? -1 : 53);
                } else
                {
                    MainCanvas.resetAnimation(labelState[l4], l4 != fixedIndex || !fixedMode || !showCursor ? -1 : 9);
                }
                // Frame 10 marks a focused or picked slot and frame 11 marks the rest.
                j3 = l4 != fixedIndex || !fixedMode || !showCursor ? 11 : 10;
            }
            // A line count of 1 is passed for every row in this type.
            drawAnswerSlot(g, j3, 12, (slotY[l4] & 255) + k, fixedChoices[l4], l4, 1, true);
        }

        // The free column follows the same frame rules, but focus applies only while fixedMode is
        // off.
        for(int j5 = 0; j5 < freeChoicesNum; j5++)
        {
            int k3 = 10;
            boolean picked = isPicked(freeChoices[j5]);
            if(picked)
            {
                if(imageIds[freeChoices[j5]] != -1)
                {
                    MainCanvas.resetAnimation(freeLabelState[j5], 59);
                } else
                if(freeTextSize[j5][0] > 1)
                {
                    MainCanvas.resetAnimation(freeLabelState[j5], 58);
                } else
                {
                    MainCanvas.resetAnimation(freeLabelState[j5], 8);
                }
            } else
            {
                if(imageIds[freeChoices[j5]] != -1)
                {
                    MainCanvas.resetAnimation(freeLabelState[j5], j5 != freeIndex || fixedMode || !showCursor ? -1 : 41);
                } else
                if(freeTextSize[j5][0] > 1)
                {
                    MainCanvas.resetAnimation(freeLabelState[j5], j5 != freeIndex || fixedMode || !showCursor ? -1 : 53);
                } else
                {
                    MainCanvas.resetAnimation(freeLabelState[j5], j5 != freeIndex || fixedMode || !showCursor ? -1 : 9);
                }
                k3 = j5 != freeIndex || fixedMode || !showCursor ? 11 : 10;
            }
            int l5 = (slotY[j5] & 255) + k;
            // With a shorter free column, each free row takes the y of the next fixed slot, which
            // matches the shift used for the lines.
            if(freeChoicesNum < fixedChoicesNum)
                l5 = (slotY[j5 + 1] & 255) + k;
            drawAnswerSlot(g, k3, 94, l5, freeChoices[j5], j5, 1, false);
        }

        if(showCursor)
        {
            g.setClip(0, 0, 176, 208);
            // The cursor sits at x 82 in the fixed column, or 72 when the first fixed choice has
            // an image index above 0. In the free column it sits at 164, or 154.
            int k5 = 82;
            if(imageIds[fixedChoices[0]] > 0)
                k5 = 72;
            if(fixedMode)
            {
                // The cursor is centred on the focused row using half the height of that row's
                // label frame, and it is only drawn before any result phase.
                int i6 = (slotY[fixedIndex] & 255) - MainCanvas.buttonSprite.getEntryHeight(labelState[fixedIndex][0]) / 2;
                if(resultState == 0)
                    MainCanvas.buttonSprite.drawPart(g, 1, 0, k5, i6 + k, 0, 0, 0);
            } else
            {
                int j6 = 164;
                if(imageIds[freeChoices[0]] > 0)
                    j6 = 154;
                int l6 = (slotY[freeIndex] & 255) - MainCanvas.buttonSprite.getEntryHeight(freeLabelState[freeIndex][0]) / 2;
                if(resultState == 0)
                    MainCanvas.buttonSprite.drawPart(g, 1, 0, j6, l6 + k, 0, 0, 0);
            }
        }
        
        int j4 = 192;
        int l = (fixedTextSize[fixedChoicesNum - 1][0] * 13) / 2;
        if(fixedTextSize[fixedIndex][0] == 0)
            l = MainCanvas.buttonSprite.getEntryHeight(41) / 2;
        // Same arrow rule as paintCursor: down when the last row passes 192, up when the first row
        // has scrolled above the body top.
        if((slotY[fixedChoicesNum - 1] & 255) + l + k > j4)
            MainCanvas.buttonSprite.drawPart(g, 78, 0, 78, j4 + 4, 0, 0, 0);
        else
        if((slotY[0] & 255) + k < 114 - bgOffset)
            MainCanvas.buttonSprite.drawPart(g, 77, 0, 78, j4 + 4, 0, 0, 0);
        // Result marks go at x 12 beside each picked fixed choice: frame 6 on every pair in phase
        // 2, and frame 5 in phase 1 only where the pair is wrong.
        if(resultState != 0)
        {
            for(int l3 = 0; l3 < answerCount / 2; l3++)
            {
                int i4 = slotOf(pickedIds[l3 * 2], true);
                if(resultState == 1)
                {
                    // A pair counts as wrong only when an answer pair with the same fixed id has a
                    // different free id; a fixed id missing from answerIds leaves matched true.
                    boolean matched = true;
                    for(int m3 = 0; m3 < answerIds.length / 2; m3++)
                    {
                        if(pickedIds[l3 * 2] != answerIds[m3 * 2])
                            continue;
                        if(pickedIds[l3 * 2 + 1] != answerIds[m3 * 2 + 1])
                            matched = false;
                        break;
                    }
                    if(!matched)
                        MainCanvas.buttonSprite.drawPart(g, 5, 0, 12, (slotY[i4] & 255) + k, 0, 0, 0);
                }
                else
                if(resultState == 2)
                    MainCanvas.buttonSprite.drawPart(g, 6, 0, 12, (slotY[i4] & 255) + k, 0, 0, 0);
            }

        }
    }

    /**
     * i is the button frame and j the base x. k is the row y and l the choice id. i1 is the
     * display slot, j1 the text line count, and fixed selects the fixed column, with false meaning
     * free.
     */
    private void drawAnswerSlot(Painter g, int i, int j, int k, int l, int i1, int j1, boolean fixed)
    {
        // Image choices draw their text if they have any. Type 2 image-only choices draw just the
        // button frame, because the scene supplies the picture.
        if(imageIds[l] != -1)
        {
            if(answerTextIds[l] != -1)
            {
                // slideOffset slides every slot in from the right during the opening
                // animation and is 0 once it settles.
                MainCanvas.drawTextBox(g, MainCanvas.subjectStrings[answerTextIds[l]], 0, (slotX[i1] & 255) + 19 - slideOffset, (slotY[i1] & 255) - 4 + listOffset - (fixedTextSize[i1][0] - 1) * 13 / 2, 4, j1, 130, false, 0, 14, 1);
            } else
            if(qType != 2)
            {
                // Free-column images in type 3 are drawn at x 93 to 113, shifted by slideOffset.
                // Their label shows only in free mode or when the choice is picked (frame 59).
                if(qType == 3 && !fixed)
                {
                    if(!fixedMode || freeLabelState[i1][0] == 59)
                        MainCanvas.buttonSprite.drawPart(g, freeLabelState[i1][0], freeLabelState[i1][1], 93 - slideOffset, k + listOffset, 0, 0, 0);
                    MainCanvas.stepAnimation(MainCanvas.buttonSprite, freeLabelState[i1]);
                    MainCanvas.spriteSheets[imageIds[l]].drawPart(g, imageAnims[l][0], imageAnims[l][1], 113 - slideOffset, k + listOffset, 0, 0, 0);
                    MainCanvas.stepAnimation(MainCanvas.spriteSheets[imageIds[l]], imageAnims[l]);
                    MainCanvas.buttonSprite.drawPart(g, i, 0, 94 - slideOffset, k + listOffset, 0, 0, 0);
                    return;
                }
                MainCanvas.buttonSprite.drawPart(g, labelState[i1][0], labelState[i1][1], (slotX[i1] & 255) - 1 - slideOffset, k + listOffset, 0, 0, 0);
                MainCanvas.stepAnimation(MainCanvas.buttonSprite, labelState[i1]);
                // Sprites taller than 40 are drawn 6 pixels further left than short ones.
                if(MainCanvas.spriteSheets[imageIds[l]].getEntryHeight(imageAnims[l][0]) > 40)
                    MainCanvas.spriteSheets[imageIds[l]].drawPart(g, imageAnims[l][0], imageAnims[l][1], (slotX[i1] & 255) + 19 - slideOffset - 6 + listOffset, k, 0, 0, 0);
                else
                    MainCanvas.spriteSheets[imageIds[l]].drawPart(g, imageAnims[l][0], imageAnims[l][1], (slotX[i1] & 255) + 19 - slideOffset, k + listOffset, 0, 0, 0);
                MainCanvas.stepAnimation(MainCanvas.spriteSheets[imageIds[l]], imageAnims[l]);
            }
            // Tall sprites get their button frame 6 pixels right and 15 pixels lower than short
            // ones.
            if(imageAnims[l][0] >= 0 && MainCanvas.spriteSheets[imageIds[l]].getEntryHeight(imageAnims[l][0]) > 40)
                MainCanvas.buttonSprite.drawPart(g, i, 0, (slotX[i1] & 255) - slideOffset + 6, (k + 15) + listOffset, 0, 0, 0);
            else
                MainCanvas.buttonSprite.drawPart(g, i, 0, (slotX[i1] & 255) - slideOffset, k + listOffset, 0, 0, 0);
        } else
        if(answerTextIds[l] != -1)
        {
            // Text choices draw their label from the column's own animation state, fixed or free,
            // at one pixel left of the base x.
            if(fixed)
            {
                MainCanvas.buttonSprite.drawPart(g, labelState[i1][0], labelState[i1][1], j - 1 - slideOffset, k, 0, 0, 0);
                MainCanvas.stepAnimation(MainCanvas.buttonSprite, labelState[i1]);
            } else
            {
                MainCanvas.buttonSprite.drawPart(g, freeLabelState[i1][0], freeLabelState[i1][1], j - 1 - slideOffset, k, 0, 0, 0);
                MainCanvas.stepAnimation(MainCanvas.buttonSprite, freeLabelState[i1]);
            }
            // Type 3 text starts just right of the label with no numbered button frame. Other
            // types draw the button frame first and put the text 19 pixels in, raised by half its
            // extra lines.
            if(qType == 3)
            {
                MainCanvas.drawTextBox(g, MainCanvas.subjectStrings[answerTextIds[l]], 0, j + 2 - slideOffset, k - 4, 4, j1, 130, false, 0, 13, 1);
            } else
            {
                MainCanvas.buttonSprite.drawPart(g, i, 0, (j + 3) - slideOffset, k + 1, 0, 0, 0);
                MainCanvas.drawTextBox(g, MainCanvas.subjectStrings[answerTextIds[l]], 0, j + 19 - slideOffset, k - 4 - (fixedTextSize[i1][0] - 1) * 13 / 2, 4, j1, 130, false, 0, 13, 1);
            }
        }
    }

    /**
     * Sets the label animation for slot i from the phase. While choosing, only the cursor slot is
     * lit. In the mark phase only the chosen slot (chosenIndex) is lit. When showing all results,
     * the chosen slot shows right or wrong, and for a wrong pick the chosen slot is also marked.
     */
    private void setLabel(int i)
    {
        // k is the focus frame for this line count (26, 31, 36 and so on). In each group, +1 is
        // right, +2 is the correct slot shown wrong, +3 is the chosen slot in phase 1 and +4 is
        // the wrong chosen slot; for example, a two-line wrong pick in phase 2 uses 30 + 5 = 35.
        int k = 26 + (fixedTextSize[i][0] - 1) * 5;
        // Choices under 70 pixels wide use the compact frame set from 72 to 76 instead of the
        // frames grouped by line count.
        if((fixedTextSize[i][1] & 255) < 70)
            k = 72;
        // In result phases, type 1 hides all labels, because its results live on the order strip.
        if(resultState != 0)
        {
            if(qType == 1)
            {
                MainCanvas.resetAnimation(labelState[i], -1);
                return;
            }
            // Phase 1 lights only the chosen slot: 50 for tall sprites, 44 for short ones, 75 for
            // compact text, otherwise the +3 frame of its line group.
            if(resultState == 1)
            {
                if(i == chosenIndex)
                {
                    if(imageIds[fixedChoices[i]] != -1)
                    {
                        if(MainCanvas.spriteSheets[imageIds[fixedChoices[i]]].getEntryHeight(imageAnims[fixedChoices[i]][0]) > 40)
                            MainCanvas.resetAnimation(labelState[i], 50);
                        else
                            MainCanvas.resetAnimation(labelState[i], 44);
                    } else
                    if((fixedTextSize[i][1] & 255) < 70)
                        MainCanvas.resetAnimation(labelState[i], 75);
                    else
                        MainCanvas.resetAnimation(labelState[i], 29 + (fixedTextSize[i][0] - 1) * 5);
                } else
                {
                    MainCanvas.resetAnimation(labelState[i], -1);
                }
                return;
            }
            // In later phases, fixedIndex points at the correct answer, so it shows right or wrong
            // frames (49/48, 43/42, 73/74, or +1/+2 of the group). A wrongly chosen slot also
            // shows 51, 45, 76 or +4, and all other slots go dark.
            if(i == fixedIndex)
            {
                if(imageIds[fixedChoices[i]] != -1)
                {
                    if(MainCanvas.spriteSheets[imageIds[fixedChoices[i]]].getEntryHeight(imageAnims[fixedChoices[i]][0]) > 40)
                    {
                        if(right)
                            MainCanvas.resetAnimation(labelState[i], 49);
                        else
                            MainCanvas.resetAnimation(labelState[i], 48);
                    } else
                    if(right)
                        MainCanvas.resetAnimation(labelState[i], 43);
                    else
                        MainCanvas.resetAnimation(labelState[i], 42);
                } else
                if(right)
                {
                    if((fixedTextSize[i][1] & 255) < 70)
                        MainCanvas.resetAnimation(labelState[i], 73);
                    else
                        MainCanvas.resetAnimation(labelState[i], 27 + (fixedTextSize[i][0] - 1) * 5);
                } else
                if((fixedTextSize[i][1] & 255) < 70)
                    MainCanvas.resetAnimation(labelState[i], 74);
                else
                    MainCanvas.resetAnimation(labelState[i], 28 + (fixedTextSize[i][0] - 1) * 5);
            } else
            if(i == chosenIndex && !right)
            {
                if(imageIds[fixedChoices[i]] != -1)
                {
                    if(MainCanvas.spriteSheets[imageIds[fixedChoices[i]]].getEntryHeight(imageAnims[fixedChoices[i]][0]) > 40)
                        MainCanvas.resetAnimation(labelState[i], 51);
                    else
                        MainCanvas.resetAnimation(labelState[i], 45);
                } else
                if((fixedTextSize[i][1] & 255) < 70)
                    MainCanvas.resetAnimation(labelState[i], 76);
                else
                    MainCanvas.resetAnimation(labelState[i], 30 + (fixedTextSize[i][0] - 1) * 5);
            } else
            {
                MainCanvas.resetAnimation(labelState[i], -1);
            }
        } else
        if(i == fixedIndex && showCursor)
        {
            if(imageIds[fixedChoices[i]] != -1)
            {
                if(MainCanvas.spriteSheets[imageIds[fixedChoices[i]]].getEntryHeight(imageAnims[fixedChoices[i]][0]) > 40)
                    MainCanvas.resetAnimation(labelState[i], 47);
                else
                    MainCanvas.resetAnimation(labelState[i], 41);
            } else
            {
                MainCanvas.resetAnimation(labelState[i], k);
            }
        } else
        {
            MainCanvas.resetAnimation(labelState[i], -1);
        }
    }

    /**
     * scrollText runs first, so the frame that moves state from 0 to 1 also starts the slide in
     * handleKeys.
     */
    final void update()
    {
        scrollText();
        handleKeys();
    }

    /**
     * Moves state from 0 to 1 on its first call. In state 2, it scrolls text that is at least 81
     * pixels tall: a line at a time on key masks 128 and 8192, and one pixel every 300 ms
     * otherwise.
     */
    private void scrollText()
    {
        if(state == 0)
        {
            state = 1;
            return;
        }
        if(state == 2)
        {
            // Any manual scroll restamps startMs, so automatic scrolling pauses for another 300
            // ms.
            if(MainCanvas.isPressed(128))
            {
                if(textLines * 13 >= 81)
                {
                    startMs = System.currentTimeMillis();
                    textScroll -= 13;
                    if(textScroll < 0)
                        textScroll = 0;
                }
            } else
            if(MainCanvas.isPressed(8192) && textLines * 13 >= 81)
            {
                startMs = System.currentTimeMillis();
                textScroll += 13;
                if(textScroll > textLines * 13 - 81)
                    textScroll = textLines * 13 - 81;
            }
            // The scroll stops at the text height minus 81; for example, 9 lines (117 pixels) stop
            // at 36.
            if(textLines * 13 >= 81 && System.currentTimeMillis() - startMs > 300L)
            {
                startMs = System.currentTimeMillis();
                if(textScroll < textLines * 13 - 81)
                    textScroll++;
            }
        }
    }

    /**
     * Handles input by state. State 2 covers undo, list scrolling, moving focus and confirming.
     * State 1 animates the slide-in, and state 3 restarts the result mark.
     */
    private void handleKeys()
    {
        if(state == 2)
        {
            // For type 1, undo drops the last pick, with a floor of 0. For type 3 in free mode, it
            // drops the pending fixed pick and returns focus to the fixed column. Other types do
            // nothing.
            if(MainCanvas.isPressed(16)) {
                if(qType == 1)
                {
                    answerCount--;
                    if(answerCount < 0)
                        answerCount = 0;
                    pickedIds[answerCount] = -1;
                    return;
                }
                if(qType == 3 && !fixedMode)
                {
                    answerCount--;
                    pickedIds[answerCount] = -1;
                    fixedMode = true;
                    return;
                }
            } 
            else if(MainCanvas.isHeld(32))
            {
                // Type 2 scrolls up by 13 only while the last slot still reaches below 192.
                if(qType == 2)
                {
                    if((slotY[fixedChoicesNum - 1] & 255) + 8 + listOffset < 192)
                        return;
                    listOffset -= 13;
                }
            } 
            else if(MainCanvas.isHeld(2048))
            {
                // Scrolling back is capped at listOffset 0, the unscrolled position.
                if(qType == 2)
                {
                    listOffset += 13;
                    if(listOffset > 0)
                    {
                        listOffset = 0;
                        return;
                    }
                }
            } 
            else if(MainCanvas.isPressed(5130))
            {
                // In fixed mode, focus moves forward and is clamped to the last slot; in free mode
                // it stops at the last free slot.
                MainCanvas.playTrack(22);
                if(fixedMode)
                {
                    if(showConfirmButton)
                    {
                        // With a confirm button, a grid of short sprites moves 2 per press for the
                        // vertical keys in the mask, which skips a row. The index is then clamped
                        // to the list.
                        if(MainCanvas.isPressed(4098) && MainCanvas.spriteSheets[imageIds[fixedChoices[0]]].getEntryHeight(imageAnims[fixedChoices[0]][0]) < 40)
                            fixedIndex += 2;
                        else
                            fixedIndex++;
                    }
                    else
                    {
                        fixedIndex++;
                    }
                    // Clamping also catches the two-step move, which can overshoot the end of the
                    // list.
                    if(fixedIndex >= fixedChoicesNum - 1)
                    {
                        fixedIndex = fixedChoicesNum - 1;
                        return;
                    }
                } else
                if(freeIndex < freeChoicesNum - 1)
                {
                    freeIndex++;
                    return;
                }
            }
            else if(MainCanvas.isPressed(325))
            {
                // Mirrors the forward move: focus steps back by one, or by two in a short-sprite
                // grid for the keys in 65, and is clamped at 0.
                MainCanvas.playTrack(22);
                if(fixedMode)
                {
                    if(showConfirmButton)
                    {
                        if(MainCanvas.isPressed(65) && MainCanvas.spriteSheets[imageIds[fixedChoices[0]]].getEntryHeight(imageAnims[fixedChoices[0]][0]) < 40)
                            fixedIndex -= 2;
                        else
                            fixedIndex--;
                    }
                    else
                    {
                        fixedIndex--;
                    }
                    if(fixedIndex <= 0)
                    {
                        fixedIndex = 0;
                        return;
                    }
                } 
                else
                if(freeIndex > 0)
                {
                    freeIndex--;
                    return;
                }
            } 
            else if(MainCanvas.isPressed(262656))
            {
                // Type 0 records the chosen slot and the outcome, stops the canvas timer and
                // enters state 3. There, the mark animation plays until paintCursor calls
                // changeState(11).
                if(qType == 0)
                {
                    chosenIndex = fixedIndex;
                    if(fixedChoices[fixedIndex] == answerIds[0])
                        right = true;
                    else
                        right = false;
                    MainCanvas.timerRunning = false;
                    state = 3;
                    MainCanvas.resetAnimation(MainCanvas.markState, 1);
                    return;
                }
                // Type 1 builds an ordered list of picks.
                if(qType == 1)
                {
                    // Pressing a picked choice again removes it only when it was the most recent
                    // pick; earlier picks are left in place.
                    if(isPicked(fixedChoices[fixedIndex]))
                    {
                        if(pickedIds[answerCount - 1] == fixedChoices[fixedIndex])
                            answerCount--;
                        return;
                    }
                    pickedIds[answerCount++] = fixedChoices[fixedIndex];
                    // Once every fixed choice is picked, the sequence is checked: against
                    // answerIds position by position, or, with groups, against answerIds at the
                    // index each group entry holds. The canvas then moves to state 11.
                    if(answerCount == fixedChoicesNum)
                    {
                        right = true;
                        for(int i = 0; i < answerCount; i++)
                        {
                            if(groups == null)
                            {
                                if(pickedIds[i] != answerIds[i])
                                {
                                    right = false;
                                    break;
                                }
                            } else
                            if(pickedIds[i] != answerIds[groups[groupIndex][i + 1]])
                            {
                                right = false;
                                break;
                            }
                        }

                        MainCanvas.changeState(11);
                        return;
                    }
                } else
                if(qType == 2)
                {
                    // Type 2 checks the focused choice against the single answer and moves on at
                    // once, without a confirm state.
                    chosenIndex = fixedIndex;
                    if(fixedChoices[fixedIndex] == answerIds[0])
                        right = true;
                    else
                        right = false;
                    MainCanvas.changeState(11);
                    return;
                } else
                if(qType == 3)
                {
                    // Type 3 stores picks as pairs: a fixed id at an even index followed by its
                    // free id. Confirming alternates between the columns.
                    if(fixedMode)
                    {
                        // Re-picking a fixed choice first removes its old pair by shifting every
                        // later pair down two entries.
                        for(int i2 = 0; i2 < answerCount / 2; i2++)
                        {
                            if(pickedIds[i2 * 2] == fixedChoices[fixedIndex])
                            {
                                for(int j2 = i2; j2 < answerCount / 2 - 1; j2++)
                                {
                                    pickedIds[j2 * 2] = pickedIds[j2 * 2 + 2];
                                    pickedIds[j2 * 2 + 1] = pickedIds[j2 * 2 + 3];
                                }

                                answerCount -= 2;
                                break;
                            }
                        }

                        // The fixed id becomes the pending first half of a pair, and free focus
                        // jumps to the first free choice not yet used.
                        pickedIds[answerCount++] = fixedChoices[fixedIndex];
                        for(int k2 = 0; k2 < freeChoicesNum; k2++)
                        {
                            if(!isPicked(freeChoices[k2]))
                            {
                                freeIndex = k2;
                                break;
                            }
                        }

                    } else
                    {
                        // If the focused free choice is already in a pair, that pair is removed.
                        // Later pairs shift down two entries, and the pending fixed id moves in
                        // behind them.
                        for(int l1 = 0; l1 < answerCount / 2; l1++)
                        {
                            if(pickedIds[l1 * 2 + 1] != freeChoices[freeIndex])
                                continue;
                            int l2;
                            for(l2 = l1; l2 < answerCount / 2 - 1; l2++)
                            {
                                pickedIds[l2 * 2] = pickedIds[l2 * 2 + 2];
                                pickedIds[l2 * 2 + 1] = pickedIds[l2 * 2 + 3];
                            }

                            // For example, picks [A, x, B, y, C] with free choice x selected
                            // become [B, y, C] here, and then [B, y, C, x] after the append below.
                            pickedIds[l2 * 2] = pickedIds[l2 * 2 + 2];
                            answerCount -= 2;
                            break;
                        }

                        pickedIds[answerCount++] = freeChoices[freeIndex];
                        for(int i3 = 0; i3 < fixedChoicesNum; i3++)
                        {
                            if(!isPicked(fixedChoices[i3]))
                            {
                                fixedIndex = i3;
                                break;
                            }
                        }

                    }
                    // Focus switches columns after every confirm, so fixed and free picks
                    // alternate.
                    fixedMode = !fixedMode;
                    // The check runs once every fixed choice has a partner. Each pair is compared
                    // with the answer pair that starts with the same fixed id.
                    if(answerCount == fixedChoicesNum * 2)
                    {
                        right = true;
                        for(int l = 0; l < answerCount / 2; l++)
                        {
                            for(int j3 = 0; j3 < answerIds.length / 2; j3++)
                            {
                                if(pickedIds[l * 2] != answerIds[j3 * 2])
                                    continue;
                                // question 30229 accepts 0/4 paired with 1/5 and 2/6 paired with 3/7
                                if(id == 30229)
                                {
                                    if((pickedIds[l * 2] != 0 && pickedIds[l * 2] != 4 || pickedIds[l * 2 + 1] != 1 && pickedIds[l * 2 + 1] != 5) && (pickedIds[l * 2] != 2 && pickedIds[l * 2] != 6 || pickedIds[l * 2 + 1] != 3 && pickedIds[l * 2 + 1] != 7))
                                        right = false;
                                } else
                                if(pickedIds[l * 2 + 1] != answerIds[j3 * 2 + 1])
                                    right = false;
                                break;
                            }

                        }

                        MainCanvas.changeState(11);
                        return;
                    }
                }
            }
        } else
        if(state == 1)
        {
            // If the clock reads earlier than startMs, startMs is rebased so that the slide
            // resumes from its current offset instead of jumping.
            if(System.currentTimeMillis() < startMs)
                startMs = System.currentTimeMillis() - (88 - slideOffset) * 3;
            // The offset falls by one pixel every 3 ms from 88. For example, after 132 ms it is
            // 44, and at 264 ms it reaches 0, which ends the slide and enables input and the
            // cursor.
            slideOffset = 88 - (int)(System.currentTimeMillis() - startMs) / 3;
            if(slideOffset <= 0)
            {
                slideOffset = 0;
                state = 2;
                startMs = System.currentTimeMillis();
                showCursor = true;
                return;
            }
        } else
        if(state == 3)
        {
            // In the confirm state, type 0 and type 2 restart the result animation at frame 7. The
            // cursor x for type 0 comes from the slot x for sprite choices, and is 12 for
            // text.
            if(qType == 0)
            {
                if(imageIds[fixedChoices[fixedIndex]] != -1)
                {
                    cursorX = slotX[fixedIndex] & 255;
                    MainCanvas.resetAnimation(MainCanvas.markState, 7);
                    return;
                } else
                {
                    cursorX = 12;
                    MainCanvas.resetAnimation(MainCanvas.markState, 7);
                    return;
                }
            }
            if(qType == 2)
                MainCanvas.resetAnimation(MainCanvas.markState, 7);
        }
    }

    /**
     * Finds this question's row in its subject's table, which is six bytes per question, and
     * stores 2 for right or 1 for wrong in byte 4. Only the first matching row changes, and
     * nothing changes when no row matches.
     */
    final void updateRecord()
    {
        int i = MainCanvas.questionData[subjectIndex].length / 6;
        for(int j = 0; j < i; j++)
            if(MainCanvas.getQuestionId(j, subjectIndex) == id)
            {
                MainCanvas.questionData[subjectIndex][j * 6 + 4] = (byte)(right ? 2 : 1);
                return;
            }

    }

    /**
     * pickedGroup is the group list that reset accepts regardless of its threshold when testMode
     * is 2.
     */
    static int pickedGroup;
    /**
     * right is the outcome of the last answer; it is shared by every instance and cleared by
     * reset.
     */
    static boolean right;
    /**
     * showCursor is turned off by reset and turned back on when the slide-in ends, so no focus is
     * drawn during the slide.
     */
    static boolean showCursor;
    /**
     * fixedMode tells type 3 which column has focus; it is set true by reset and toggled on each
     * confirm.
     */
    static boolean fixedMode;
    /**
     * bgOffset is either 0 or 29, from the text line count, and every vertical layout value is
     * shifted by it.
     */
    static int bgOffset;
    /**
     * showConfirmButton is set only by the sprite-grid layout of types 0 and 1, and it lets the
     * vertical keys in handleKeys move focus by two.
     */
    static boolean showConfirmButton;
    static byte iconAnim[] = new byte[3];
    /**
     * Scratch for MainCanvas.measureText results: [0] the line count, [1] the widest line.
     */
    static byte textSize[] = new byte[2];
    /**
     * resultState holds the result phase for the current paint: 0 while choosing, 1 for marking, 2
     * for showing results and 3 for the solution.
     */
    static int resultState;
    /**
     * random is one generator shared by every randomBetween call.
     */
    public static Random random = new Random();
    /**
     * startMs is one timestamp used in turn by the slide-in and the text auto-scroll.
     */
    static long startMs;
    /**
     * slideOffset is subtracted from every slot x, so slots slide in from the right until it
     * reaches 0.
     */
    static int slideOffset;
    /**
     * listOffset is the type 2 scroll position: 0 or negative, in steps of 13.
     */
    static int listOffset;
    /**
     * cursorX and cursorY hold where the focus or result mark was last drawn.
     */
    int cursorX;
    int cursorY;
    int id;
    int subjectIndex;
    /**
     * textIndex indexes subjectStrings; a negative value means there is no question text.
     */
    short textIndex;
    /**
     * qType picks the question style: 0 single choice, 1 ordering, 2 picture, 3 matching.
     */
    byte qType;
    /**
     * overlayIndex indexes spriteSheets for the badge or scene, or is -1 when none was loaded.
     */
    int overlayIndex;
    int overlayGroup;
    int iconIndex;
    int iconGroup;
    int iconX;
    int iconY;
    /**
     * groups holds the alternative choice lists, each with a threshold byte first, or is null when
     * the record has none.
     */
    byte groups[][];
    byte answerIds[];
    /**
     * pickedIds holds the player's picks, with -1 for empty entries; type 3 stores them as
     * fixed/free pairs.
     */
    byte pickedIds[];
    /**
     * answerCount is how many entries of pickedIds are in use.
     */
    int answerCount;
    boolean isShuffleAble;
    /**
     * chosenIndex is the slot the player confirmed, kept so that results can mark it after
     * fixedIndex moves to the answer.
     */
    int chosenIndex;
    /**
     * fixedIndex and freeIndex are the focused slots in the fixed and free columns.
     */
    int fixedIndex = 0;
    int freeIndex = 0;
    int overlayX;
    int overlayY;
    int overlayRightGroup;
    short answerTextIds[];
    /**
     * choiceTypes holds a type per choice id: 0 puts the choice in the fixed column and any other
     * value in the free column.
     */
    byte choiceTypes[];
    byte imageIds[];
    byte imageAnims[][];
    byte choiceX[];
    byte choiceY[];
    /**
     * labelState holds a 3-byte label animation state per fixed slot; freeLabelState does the same
     * for free slots.
     */
    byte labelState[][];
    byte freeLabelState[][];
    byte freeTextSize[][];
    /**
     * fixedChoices and freeChoices hold choice ids in display order, after shuffling.
     */
    byte fixedChoices[];
    int fixedChoicesNum;
    /**
     * slotX and slotY hold per-slot positions in bytes, read back with & 255 so that values up to
     * 255 fit.
     */
    byte slotX[];
    byte slotY[];
    byte fixedTextSize[][];
    byte freeChoices[];
    int freeChoicesNum;
    int groupIndex;
    /**
     * state is the input phase: 0 header only, 1 slide-in, 2 input, 3 confirm.
     */
    int state;
    /**
     * textLines and textScroll hold the question text's line count and its scroll in pixels, which
     * reaches at most textLines * 13 - 81.
     */
    int textLines;
    int textScroll;
}
