import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;

public final class GameCanvas extends FullCanvas implements Runnable
{
	private static short [][] spriteData;
	private static short [][] frameData = new short [323][];
	private static int phase = 0;
	private static int frameStep = 1;
	private static int soundId;
	private static Font font = Font.getFont(64, 0, 16);
	private static int accumulatedTime;
	private static int frameDelta;
	private static int blinkTimer;
	private static int averageFrameTime;
	private static byte [] achievementFlags;
	private static short [] indexTable;
	private static int [] dataOffsets;
	private static boolean alternateMode;
	private static boolean firstRun = true;
	private static long lastFrameTime;
	private static String [] strings = new String [148];
	private static boolean [] unlockedFlags = new boolean [80];
	private static boolean [] choiceValid = new boolean [20];
	private static int [] itemIndexes = new int [20];
	private static int cursorX;
	private static int cursorBank;
	private static int columnCount;
	private static int gridRow;
	private static int comboCount;
	private static int dialogScroll;
	private static int hitCount;
	private static int focusIndex;
	private static int layoutCount;
	private static short [] layoutOffsets = new short [210];
	private static short [] cellRuns = new short [16];
	private static short [] backBuffer = new short [210];
	private static int cellWidth;
	private static int activeSlot2;
	private static int [] heightTable;
	private static int activeIndex;
	private static int comboBonus;
	private static int lastMatch;
	private static int doorIndex;
	private static String doorName;
	private static int flashTimer;
	private static int alarmTimer;
	private static int bonusPoints;
	private static int jumpPower;
	private static int comboTimer2;
	private static int bonusAccum;
	private static int energy;
	private static int actionCount;
	private static int bounceIndex;
	private static int [] cellGrid;
	private static int [] cellAges;
	private static int [] cellFlags;
	private static boolean [] achievementUnlocked;
	private static int [] nextPieces;
	private static int [] despawnTable;
	private static int [] colorPool;
	private static int bombs;
	private static int bagSize;
	private static int difficulty;
	private static int gridPos;
	private static int bossSpeed;
	private static int bossRange;
	private static int bossCount;
	private static int screenId;
	private static boolean hasSecondRow;
	private static boolean fromLoad;
	private static int cameraX;
	private static int bannerY;
	private static int bannerX;
	private static boolean blinkEnabled;
	private static int alarmThreshold;
	private static boolean bonusStage;
	private static boolean locked;
	private static int pendingSpeed;
	private static int lastShownScore;
	private static int [] hits;
	private static byte lastCellIndex;
	private static int backgroundColor;
	private static int bgColorCur;
	private static int scrollX;
	private static int noteOffset;
	private static int channelTimer;
	private static int channelState;
	private static int brightness;
	private static int anchorX2;
	private static int anchorY2;
	private static int cursorBlink;
	private static int bottomEdge;
	private static int alertLevel;
	private static int [] ballPositions;
	private static int ballsLeft;
	private static boolean hudVisible;
	// Switches to the given screen state and runs its entry actions.
	private static void changeState(final int screen)
	{
		screenId = screen;
		Object placeholder = null;
switch(screen){
case 21:
bannerX = 512;
				break;
case 22:
{
doorName = formatNumberSeparated(bonusPoints, strings[22]);
initMotion(channelState, brightness, cursorBlink - textWidth(3, bonusPoints + ""), bottomEdge - getFontHeight(3)/2, 0);
break;
}
case 13:
{
if(fromLoad)break;
tallyPoints(true);
if(bounceIndex == 60)
{
changeState(15);
break;
}
// Every tenth level opens door 1 to 4, and level 60 ends the run. A door only raises
// achievementFlags[10] and shows its dialog the first time it is reached.
if(bounceIndex % 10 == 0)
{
final int door = ((10 == bounceIndex) ? (1) : ((20 == bounceIndex) ? (2) : ((30 == bounceIndex) ? (3) : ((40 == bounceIndex) ? (4) : (0)))));
if(door != 0)
{
doorIndex = door;
if(door > achievementFlags[10])
{
achievementFlags[10] = (byte)doorIndex;
changeState(17);
setHeaderText(strings[146]);
openDialog(replacePlaceholder(strings[124], strings[125 + (doorIndex - 1)], 1));
break;
}
}
selectNextState(17);
break;
}
selectNextState(13);
break;
}
case 14:
changeState(3);
break;
case 1:
noteOffset = 0;
break;
case 19:
bannerX = 0;
bannerY = 0;
break;
case 11:
{
tallyPoints(true);
final int score = comboTimer2;
int table = 0;
// Games started from a save go to score table 0 and new games go to table 1.
if(!fromLoad)table = 1;
if(findScoreRank(table, score) != -1)
{
activeSlot2 = table;
insertScore(table, combineText(strings[56], ""), score, 0, 0, null);
}
if(!hasSecondRow)
{
comboTimer2 = 0;
resetLevel();
screenId = 0;
commitPending();
break;
}
if(!fromLoad)clearSavedGame();
returnToMenu();
break;
}
case 23:
{
tallyPoints(true);
// The score scales with difficulty, so difficulty 2 multiplies it by 50.
jumpPower = jumpPower * 25 * difficulty;
if(bounceIndex % 10 == 0)
{
stopAllSounds();
bonusStage = true;
playSound(7, 1, 1);
setHeaderText(strings[131]);
}else{
playSound(4, 1, 1);
setHeaderText(strings[129]);
}
openDialog("");
hudVisible = true;
if(bounceIndex == 60)
{
alertLevel = 1;
applyTheme(4);
}
break;
}
case 10:
{
setHeaderText(strings[114]);
openDialog(strings[136 + bossCount - 1]);
break;
}
case 20:
{
initMotion(anchorX2, anchorY2, channelState + (textWidth(3, bonusPoints + "") >> 1), brightness + 15, 36 + (difficulty - 1));
if(bounceIndex == 60)
{
alertLevel = 2;
break;
}
break;
}
case 3:
if(!fromLoad)
{
setHeaderText(replacePlaceholder(replacePlaceholder(strings[115], ((bounceIndex - 1) % 10 + 1) + "", 1), ((bounceIndex - 1) / 10 + 1) + "", 2));
openDialog(replacePlaceholder(strings[136 + bossCount - 1], bounceIndex + "", 2));
break;
}
String text = strings[138];
if(achievementFlags[10] > 0){
// Each unlocked door fills slot 1 with its name and slot 2 with a separator for the next entry.
// The last slot is closed with an empty string.
for(int i = 0; i < 4; i++){
if(achievementFlags[10] < i + 1){
text = replacePlaceholder(text, "", 2);
break;
}else{
text = replacePlaceholder(
replacePlaceholder(text, strings[143], 2), 
strings[i + 108], 1);
}
if(i == 3){
text = replacePlaceholder(text, "", 2);
}
}
}else{
text = replacePlaceholder(text, strings[144], 2);
}
setHeaderText(strings[146]);
openDialog(text);
break;
case 2:
// The theme changes when the level crosses a tens boundary. At level 10, (9 / 10) % 3 is 0 and (10
// / 10) % 3 is 1.
if((bounceIndex - 1) / 10 % 3 + 1 != (bounceIndex / 10 % 3 + 1))applyTheme(6);
scrollX -= 2 * 64 * frameDelta;
noteOffset = 128 + 14 * (cameraX + 1) - 2 + (scrollX >> 10);
resetLevel();
break;
case 18:
break;
case 4:
case 5:
case 6:
int temp = 0;
// Screens 4 to 6 show their dialog only once, because the flag at the screen's own index records
// it. On later visits they go straight to the next state.
if(achievementFlags[screen + 4 - 4] == 1)temp = 1;else achievementFlags[screen + 4 - 4] = 1;
if(temp != 0){
selectNextState(screen);
break;
}
setHeaderText(strings[139]);
text = strings[140 + (screen - 4)];
placeholder = null;
openDialog(text);
break;
case 12:
if(fromLoad){
hasSecondRow = true;
openDialog(strings[133]);
applyTheme(5);
break;
}
hasSecondRow = false;
openDialog(strings[132]);
break;
case 28:
{
text = strings[119 + activeIndex];
// For example, activeIndex 0 matches a stored value of 2.
if(achievementFlags[11] == 1 << (activeIndex + 1)){
text = replacePlaceholder(strings[118], text, 1);
}
setHeaderText(strings[139]);
openDialog(text);
break;
}
case 26:
{
randomInt();
comboBonus = 0;
lastMatch = 0;
break;
}
case 15:
hasSecondRow = true;
startLevelDialog(false);
break;
}
}
// Picks the state that follows the given one when it finishes.
private static void selectNextState(final int id)
{
if(id == 0)
{
return;
}
switch(id)
{
case 13:
{
if(bossCount == 1)
{
changeState(2);
}else{
changeState(1);
}
break;
}
case 14:
changeState(screenId = bossCount + 4 - 1);
break;
case 3:
screenId = 0;
commitPending();
break;
case 18:
changeState(13);
break;
case 24:
changeState(18);
break;
case 21:
bannerX = 0;
changeState(22);
break;
case 1:
changeState(2);
break;
case 28:
screenId = 0;
break;
case 15:
changeState(11);
break;
case 23:
break;
case 12:
changeState(11);
break;
case 2:
scrollX = 0;
noteOffset = 0;
// The first level of each set of ten passes through state 14 before play. State 14 picks state
// bossCount + 3.
if((bounceIndex - 1) % 10 + 1 == 1)
{
changeState(14);
}else{
changeState(screenId = bossCount + 4 - 1);
}
break;
case 26:
changeState(13);
break;
case 10:
screenId = 0;
break;
case 17:
selectNextState(13);
break;
case 4:
case 5:
case 6:
changeState(3);
break;
default:
break;
}
}
private static void moveLeft()
{
if(!isBlocked(gridPos - 1))
{
gridPos--;
// Each step left or right shifts bossSpeed by 32000 in the opposite sense.
bossSpeed += 32000;
}
}
private static void moveRight()
{
if(!isBlocked(gridPos + 1))
{
gridPos++;
bossSpeed -= 32000;
}
}
private static void swapLanes()
{
int tmp;
tmp = nextPieces[1];
nextPieces[1] = nextPieces[2];
nextPieces[2] = tmp;
despawnTable[1] = 300;
despawnTable[2] = -300;
}
private static void reverseDirection()
{
int tmp;
// The direction flips and the position moves one row. If the new spot is blocked, both are undone
// and the queue stays as it was.
bossRange = -bossRange;
if(bossRange == -1)
{
gridPos += 16;
}else{
gridPos -= 16;
}
if(isBlocked(gridPos))
{
bossRange = -bossRange;
if(bossRange == -1)
{
gridPos += 16;
}else{
gridPos -= 16;
}
}else{
tmp = nextPieces[0];
if(bossRange == -1)
{
nextPieces[0] = nextPieces[2];
nextPieces[2] = tmp;
despawnTable[0] = 150;
despawnTable[4] = 150;
despawnTable[2] = -150;
}else{
nextPieces[0] = nextPieces[1];
nextPieces[1] = tmp;
despawnTable[0] = -150;
despawnTable[5] = -150;
despawnTable[1] = 150;
}
}
}
private static boolean unlockBonus(final int index, int value)
{
if(achievementFlags[index] == 0)
{
if(index == 30 || index == 31)
{
// Indices 30 and 31 arrive in milliseconds and are tested in minutes, so 120000 becomes 2.
value = value / 1000 / 60;
}
boolean ok = true;
// From index 22 on, except 34, the value must reach heightTable[index - 22]. A flag that is
// already set makes this return false, so each bonus is granted once.
if(index > 21 && index != 34 && heightTable[index - 22] > value)ok = false;
if(ok || index == 34)
{
achievementUnlocked[index - 16] = true;
achievementFlags[index] = 1;
saveOptions();
bombs++;
return true;
}
}
return false;
}
// Moves pending points into the counters step by step, or all at once when instant.
private static void tallyPoints(final boolean instant)
{
int step;
// While blinking is on, pending points are dropped without being counted.
if(blinkEnabled)actionCount = 0;
if(actionCount > 0)
{
pendingSpeed -= frameDelta;
// The points move out over a countdown of 5 units per point. For example, 10 points with 40 units
// left gives a step of (50 - 40) / 5 = 2.
step = (actionCount * 5 - pendingSpeed) / 5;
// A finished countdown, a countdown longer than the points need, or an instant tally moves
// everything at once and resets the countdown.
if(actionCount < step || actionCount * 5 < pendingSpeed || instant)
{
step = actionCount;
pendingSpeed = 0;
}
actionCount -= step;
comboTimer2 += step;
energy += step;
bonusAccum += step;
}
}
private static boolean collapseGroups()
{
int i;
int j;
int k;
int tmp;
boolean out;
for(i = 0; i < 8; i++)
{
hits[i] = 0;
}
for(i = 0; i < 240; i++)
{
if(cellGrid[i] > 0 && cellGrid[i] < 33)
{
hits[(cellGrid[i] - 1) % 8]++;
}else{
if(cellGrid[i] > 1000)
{
hits[(cellGrid[i] - 1 - 1000) % 8]++;
}
}
}
bagSize = 8;
for(i = 0; i < 8; i++)
{
if(colorPool[i] == 0)
{
bagSize = i;
break;
}
}
out = false;
for(i = 0; i < 8; i++)
{
for(j = 0; j < 8; j++)
{
if(colorPool[j] == i + 1 && hits[i] == 0)
{
bagSize--;
tmp = colorPool[j];
colorPool[j] = colorPool[bagSize];
colorPool[bagSize] = 0;
if(bagSize > 0)
{
for(k = 3; k < 6; k++)
{
if(nextPieces[k] < 33)
{
if((nextPieces[k] - 1) % 8 == tmp - 1)
{
nextPieces[k] = 0;
}
}
}
// Stepping i back makes the outer loop test the same colour again, so every pool slot holding it
// is removed. The emptied slot takes the last live entry, and bagSize shrinks by one.
i--;
j = 8;
}else{
break;
}
}
}
}
if(bagSize > 0)
{
for(i = 3; i < 6; i++)
if(nextPieces[i] == 0)
{
nextPieces[i] = colorPool[randomInt() % bagSize];
}
}else{
for(i = 3; i < 6; i++)
{
nextPieces[i] = 0;
}
}
// With two colours or fewer left, cells 25 to 32 are negated and given age -400. A true return
// reports that this happened.
if(bagSize <= 2)
{
for(i = 0; i < 240; i++)
{
if(cellGrid[i] >= 25 && cellGrid[i] < 33)
{
cellGrid[i] = -cellGrid[i];
cellAges[i] = -400;
out = true;
}
}
}
return out;
}
// True when the cell is outside the play area or its neighbourhood is occupied;
// the wall markers along the grid edges are rebuilt around the test.
private static boolean isBlocked(final int cell)
{
int j;
int i;
if((cell & 0xF) > 14)return true;
if((cell & 0xF) < 2)return true;
for(i = 0; i < 240; i += 16)
{
cellGrid[i] = 0;
if((cell & 0xF) < 8 && i + 16 + 1 < 240 && cellGrid[i + 16 + 1] == 100)
{
cellGrid[i] = 100;
}
if((cell & 0xF) == 14 && i + 16 + 1 < 240 && cellGrid[i + 16 - 1] == 100)
{
cellGrid[i] = 100;
}
}
for(i = 16; i < 240; i += 32)
{
for(j = 8; j >= 0; j--)
{
if(cellGrid[i + j] == 100)
{
if(isCheckerCell(i + j))
{
cellGrid[i + j] = 0;
}
if(i + j + 16 + 1 < 240 && cellGrid[i + j + 16 + 1] == 100)
{
cellGrid[i + j] = 100;
}
break;
}
}
}
boolean blocked = false;
// bossRange is ±1 and picks whether the row below or the row above is tested next to the cell
// itself.
if(cell + 16 + 1 >= 240
		|| cellGrid[cell] != 0
		|| cellGrid[(cell + 1)] != 0
		|| cellGrid[(cell - 1)] != 0
		|| cellGrid[(cell + bossRange * 15)] != 0
		|| cellGrid[(cell + bossRange * 17)] != 0
		|| cellGrid[(cell + (bossRange << 4))] != 0
		|| cellGrid[(cell + bossRange * 14)] != 0
		|| (cell + bossRange * 18 < 240 && cellGrid[(cell + bossRange * 18)] != 0))
{
blocked = true;
}
for(i = 16; i < 240; i += 32)
{
cellGrid[i] = 100;
}
for(i = 16; i < 240; i += 32)
{
for(j = 8; j >= 0; j--)
{
if(cellGrid[i + j] == 100)
{
if(isCheckerCell(i + j + 1))
{
cellGrid[i + j + 1] = 100;
}
break;
}
}
}
return blocked;
}
// Counts the group of matching cells linked to this one, marking visited cells by negating them.
private static int countConnected(final int cell, final int colour)
{
int p = 1;
cellGrid[cell] = -cellGrid[cell];
final int mod = colour % 8;
if(cellKind(cellGrid[cell]) == 36 && (lastCellIndex = (byte)mod) == 0)
{
lastCellIndex = 8;
}
int n;
if((cell & 0xF) > 1 && ((((n = cellGrid[(cell - 2)]) % 8 == mod) && n > 0 && n < 33) || (n >= 33 && n < 37)))
{
p += countConnected(cell - 2, mod);
}
if((cell & 0xF) < 14 && ((((n = cellGrid[(cell + 2)]) % 8 == mod) && n > 0 && n < 33) || (n >= 33 && n < 37)))
{
p += countConnected(cell + 2, mod);
}
if((cell & 0xF) > 0 && cell > 17 && ((((n = cellGrid[(cell - 1 - 16)]) % 8 == mod) && n > 0 && n < 33) || (n >= 33 && n < 37)))
{
p += countConnected(cell - 1 - 16, mod);
}
if((cell & 0xF) < 15 && cell > 15 && ((((n = cellGrid[(cell + 1 - 16)]) % 8 == mod) && n > 0 && n < 33) || (n >= 33 && n < 37)))
{
p += countConnected(cell + 1 - 16, mod);
}
if((cell & 0xF) > 0 && cell < 225 && ((((n = cellGrid[(cell - 1 + 16)]) % 8 == mod) && n > 0 && n < 33) || (n >= 33 && n < 37)))
{
p += countConnected(cell - 1 + 16, mod);
}
if((cell & 0xF) < 15 && cell < 223 && ((((n = cellGrid[(cell + 1 + 16)]) % 8 == mod) && n > 0 && n < 33) || (n >= 33 && n < 37)))
{
p += countConnected(cell + 1 + 16, mod);
}
return p;
}
// Checks whether the cell may move one step in the given direction onto a free spot.
private static boolean tryMoveCell(final int cell, final int direction)
{
int target = 0;
switch(direction)
{
case 0:
target = cell + 16;
break;
case 1:
if((cell & 0xF) == 15)return false;
target = cell + 1;
break;
case -1:
if((cell & 0xF) == 0)return false;
target = cell - 1;
break;
case 2:
if((cell & 0xF) == 15)return false;
target = cell + 1 + 16;
break;
case -2:
if((cell & 0xF) == 0)return false;
target = cell - 1 + 16;
break;
default:
}
if(target >= 240)return false;
if(cellGrid[target] != 0)return false;
// The source cell is cleared for a moment so it does not count as a neighbour of its own target,
// then put back.
final int saved = cellGrid[cell];
cellGrid[cell] = 0;
boolean free = true;
if((target & 0xF) > 0 && cellGrid[target - 1] != 0)
{
free = false;
}
if((target & 0xF) < 15 && cellGrid[target + 1] != 0)
{
free = false;
}
cellGrid[cell] = saved;
return free;
}
private static void moveCell(final int cell, final int direction)
{
int dx;
int dy;
int to;
locked = true;
to = 0;
dy = 0;
dx = 0;
switch(direction)
{
case 0:
to = cell + 16;
dy = 1;
break;
case 1:
to = cell + 1;
dx = -1;
break;
case -1:
to = cell - 1;
dx = 1;
break;
case 2:
to = cell + 1 + 16;
dx = -1;
dy = 1;
break;
case -2:
to = cell - 1 + 16;
dx = 1;
dy = 1;
break;
default:
return;
}
// The moved cell keeps the offset of one step (150 down, 112 sideways) so it is drawn from its old
// place.
cellGrid[to] = cellGrid[cell];
cellAges[to] = cellAges[cell] + dy * 150;
cellFlags[to] = cellFlags[cell] + dx * 112;
cellGrid[cell] = 0;
cellAges[cell] = 0;
cellFlags[cell] = 0;
}
private static boolean isCheckerCell(final int cell)
{
return !((((cell >> 4) & 1) == 0 && (cell & 1) == 0) || (((cell >> 4) & 1) == 1 && (cell & 1) == 1));
}
private static void applyPalette()
{
// The palette cycles every ten levels: levels 1 to 10 give case 1, levels 11 to 20 give case 2,
// and levels 21 to 30 give case 0.
switch(((bounceIndex - 1) / 10 % 3 + 1) % 3)
{
case 1:
backgroundColor = 0xFFF98B;
bgColorCur = 0xF36000;
break;
case 2:
backgroundColor = 0xFDD352;
bgColorCur = 0xFFBEAB;
break;
case 0:
backgroundColor = 0xC7FE4D;
bgColorCur = 0x4E9C07;
break;
default:
}
}
private static boolean isBlinkOn()
{
boolean on = false;
if(isFlickerOn())if(blinkEnabled)on = true;
return on;
}
private static void drawProgressBar()
{
if(15 == screenId)return;
if(channelTimer >= 50)
{
if(isAlarmOn())
{
drawSprite(28, 10 + 45, 6, 24, 0);
}else{
drawSprite(27, 10 + 45, 6, 24, 0);
}
}else if(isBlinkOn())
{
drawSprite(29, 10 + 45, 6, 24, 0);
}else{
drawSprite(26, 10 + 45, 6, 24, 0);
}
for(int i = 0; i < 10; i++)
{
if(isBlinkOn())
{
drawSprite(33, i * 5, 6, 20, 0);
}else{
drawSprite(30, i * 5, 6, 20, 0);
}
}
if(isBlinkOn())
{
drawSprite(33, 50, 6, 24, 0);
}else{
drawSprite(30, 50, 6, 24, 0);
}
// One segment is drawn per 5 units, then a cap at the exact value. For example, 23 draws 4
// segments with the cap at x = 23.
for(int i = 0; i < channelTimer / 5; i++)
{
if(isAlarmOn())
{
drawSprite(32, i * 5, 6, 20, 0);
}else{
drawSprite(31, i * 5, 6, 20, 0);
}
}
if(isAlarmOn())
{
drawSprite(32, channelTimer, 6, 24, 0);
}else{
drawSprite(31, channelTimer, 6, 24, 0);
}
}
private static void drawSprites2()
{
final int phaseIndex = ((bounceIndex - 1) / 10 % 3 + 1) % 3;
int offsetY = 0;
if(screenId == 2)
{
offsetY = 128 + 14 * (cameraX + 1) - 2;
}
for(int i = 0; i < ballsLeft * 3; i += 3)
{
drawSprite(ballPositions[i + 2] + phaseIndex, ballPositions[i] >> 9, ballPositions[i + 1] + offsetY, 20, 0);
}
}
private static boolean isAlarmOn()
{
if(alarmTimer > 0 && accumulatedTime >= alarmThreshold && alarmThreshold != 0)
{
boolean on = false;
// The alarm is on for the second half of each 200-unit period.
if(accumulatedTime % 200 > 100)on = true;
return on;
}
return false;
}
private static boolean isFlickerOn()
{
// A pending score display takes priority over the flash timer. The timer is on for 127 of every
// 256 ticks.
if(lastShownScore > 0)
{
boolean on = false;
if(lastShownScore % 200 > 100)on = true;
return on;
}
if(flashTimer > 0)
{
boolean on = false;
if((flashTimer & 0xFF) > 128)on = true;
return on;
}
return false;
}
}
