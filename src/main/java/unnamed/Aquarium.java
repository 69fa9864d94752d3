/*
 * Simulates and draws an aquarium of up to 20 fish, their food and rising bubbles, in fixed point:
 * positions are in 1/256 pixel and levels run up to 0x40000. Per-fish state lives in parallel
 * arrays indexed by slot, where a fishEnergy of -1 marks a free slot and minSlot..maxSlot bound
 * the loops over slots. update runs a set of millisecond timers, drains and refills oxygen, water
 * health and each fish's hunger, moves food and fish, and calls steerFish for each swimming fish
 * through shared working fields. handleInput drives the feeder box, whose drops fill a ring of
 * food blocks, and scrolls the tile map. render draws everything, rotated in preview mode. save
 * writes the tank, load reads it back, and restore also advances it by the seconds elapsed since
 * saving.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

public final class Aquarium
{
	/**
	 * Shared by every instance. Positive ranges are made with & 0x7fffffff before %, while a bare
	 * % gives a signed jitter, for example -149..149 for % 150.
	 */
	private static final Random random = new Random();

	/**
	 * Used only outside preview mode and left null in preview, so each tile map call sits behind a
	 * !preview check.
	 */
	public TileMap tileMap = null;
	
	/**
	 * Millisecond timestamp, refreshed once at the start of update; dispenseFood, steerFish and
	 * render compare against this cached value rather than reading the clock again.
	 */
	private long now;
    // ----------status----------
	public int ecology;
	/**
	 * Fixed point with 0x40000 as full. On each ecology tick ecology becomes min(oxygen,
	 * aquaHealth), which then scales the hunger drain and the rating.
	 */
	public int aquaHealth = 0x40000;
	/**
	 * Changed once a second by (effective level * 5 - fishCount) * 4 and kept within
	 * 0x800..0x40000; below 0x30000 fish may head for the surface.
	 */
	public int oxygen = 0x40000;
	
	/**
	 * Sets the bubble count and the oxygen gain. Levels below 4 count one less in the oxygen
	 * formula, so level 2 gives 5, level 3 gives 10 and level 4 gives 20 before fish are
	 * subtracted.
	 */
	public int level = 2;
    
    
    // ----------bubble effect----------
	private int bubbleX[] = null;
	/**
	 * Bubble positions and speeds in 1/256 pixel. A bubble whose y reaches 0 or less is respawned
	 * at the emitter near (166, 183) pixels.
	 */
	private int bubbleY[] = null;
	private int bubbleSpeedX[] = null;
	private int bubbleSpeedY[] = null;
	/**
	 * Uses the field default level of 2, so there are 30 bubbles until setLevel changes it.
	 */
	private int bubbleCount = 15 * level;
	/**
	 * True only during the update in which the 500 ms flip timer fires; each bubble then has about
	 * an even chance of reversing its horizontal drift.
	 */
	private boolean bubbleFlipDir = false;
	/**
	 * Loaded in the constructor; render picks one by height: small near the bottom, middle in
	 * between, big near the top.
	 */
	private static Image smallBubbleImage = null;
	private static Image middleBubbleImage = null;
	private static Image bigBubbleImage = null;
	
	// ----------fish sprite properties----------
	public int fishCount = 0;	
	/**
	 * One sprite per slot, created by initFish. It stays allocated after removal, and the free
	 * slot is skipped because fishEnergy marks it.
	 */
	public AnimatedSprite[] fish = null;
	/**
	 * Turn state. The low four bits count down from turnFrame. Bit 32 picks the facing to end in:
	 * clear gives transform 0, set gives transform 2. Bit 256 marks a wall bounce, which keeps the
	 * velocity when the turn ends. A value of 0 means the fish is not turning.
	 */
	private int fishStatus[] = null;
	
	/**
	 * turnFrame is the length of a turn countdown and idleFrame the sprite frame shown during it;
	 * the constructor may lower idleFrame.
	 */
	private static byte turnFrame = 3;
	private static byte idleFrame = 9;
	
	/**
	 * Each frame appears twice, so nextFrame holds each pose for two steps. walkFrames is the
	 * level pose; leftFrames is used while rising or near the top, and rightFrames while sinking
	 * or near the bottom.
	 */
	public static final byte[] walkFrames = {0, 0, 1, 1, 2, 2, 1, 1};
	
	private static final byte[] leftFrames = {3, 3, 4, 4, 5, 5, 4, 4};
	private static byte[] rightFrames = {6, 6, 7, 7, 8, 8, 7, 7};
	/**
	 * Stands in for rightFrames when Config.graphLim255 is set, using only frames 6 and 7.
	 */
	private static final byte[] altFrames =	{6, 6, 6, 6, 7, 7, 7, 7};
	
	/**
	 * Time each update timer last fired. These are static, so all instances share them.
	 */
	private static long lastHeartTick;
	private static long lastFastTick;
	private static long lastSwimTick;
	private static long lastSlowTick;
	private static long lastSpriteTick;
	private static long lastWobbleTick;
	private static long lastPulseTick;
	private static long lastFlipTick;
	private static long lastDecayTick;
	private static long lastEcologyTick;

	// ----------fish physics properties----------
	private int fishX[] = null;
	/**
	 * fishX/fishY is the sprite origin and fishBodyX/fishBodyY a body point derived from it with
	 * the frameOffset and frameBase tables, all in 1/256 pixel. Wall checks and target distances
	 * use the body point; neighbour distances and drawing use the origin.
	 */
	private int fishY[] = null;
	private int fishBodyX[] = null;
	private int fishBodyY[] = null;
	/**
	 * Velocity in 1/256 pixel per 1024 ms. update moves a fish by vel * elapsedMs >> 10, so 4096
	 * is about 16 pixels a second.
	 */
	private int fishVelX[] = null;
	private int fishVelY[] = null;
	/**
	 * Behaviour goal. The target slot (a fish or food index) is in the upper 16 bits and the kind
	 * in the low 4 bits: 0 wander, 1 rise to the top, 2 chase, 3 eat, 4 go and rest, 5 interact
	 * with a nearby fish.
	 */
	private int fishMode[] = null;
	/**
	 * Wander, rest or surfacing destination, used when the goal is not eating, chasing or
	 * interacting.
	 */
	private int fishTargetX[] = null;
	private int fishTargetY[] = null;
	/**
	 * Time of the last applied step on each axis. It only advances when a step is non-zero, so
	 * slow velocities build up elapsed time until they move at least one unit.
	 */
	private long fishLastMoveX[] = null;
	private long fishLastMoveY[] = null;
	/**
	 * Index into the ten-entry per-type tables below.
	 */
	public byte fishType[] = null;
	/**
	 * Set while a fish flees, chases or eats in open water. Alert fish also step animation, turns
	 * and tilts on the faster timers.
	 */
	private boolean fishAlert[] = null;
	/**
	 * -1 marks a free slot and 0 a dead fish still floating up. A positive value marks a living
	 * fish and equals min(hunger, fullness).
	 */
	public int fishEnergy[] = null;
	/**
	 * Reserve that drains once a second and also sets swimming speed, which is hunger >> 6 or
	 * more. 0x40000 is full, and resting refills it.
	 */
	public int fishHunger[] = null;
	/**
	 * Starts at 25..49 when a chase begins and falls by the hunger drain each second; the chase
	 * stops once it is no longer positive.
	 */
	private int fishChaseTimer[] = null;
	/**
	 * Rises by 2048 for each particle eaten and falls by 1 each second. Below 0x34800 the fish
	 * starts looking for food.
	 */
	public int fishFullness[] = null;
	/**
	 * Counted once per ecology tick and by offline seconds in restore. It is compared with
	 * fishGrowAge and fishOldAge, and computeRating sums it in whole days.
	 */
	public int fishAge[] = null;
	/**
	 * Feeding hysteresis: set when fullness drops under 0x34800, and cleared only once no food
	 * remains and fullness is back at or above that value.
	 */
	private boolean fishFeeding[] = null;
	
	/**
	 * Wander box in pixels for each fish; initFish sets x to 0..319 and y to 30..239.
	 */
	private int wanderMinX[] = null;
	private int wanderMinY[] = null;
	private int wanderRangeX[] = null;
	private int wanderRangeY[] = null;
	
	/**
	 * Power shift per type: a weight of 1 doubles a fish's energy when steerFish weighs an
	 * encounter.
	 */
	private static final byte[] fishWeight = {0, 0, 0, 1, 0, 0, 1, 1, 1, 1};
	/**
	 * Lifespan per type in age units. initFish takes one third as grown age and two thirds as old
	 * age, e.g. 28000000 gives 9333333 and 18666666.
	 */
	private static final int[] fishLifespans = {28000000, 30000000, 31536000, 28000000, 23000000, 24000000, 29000000, 19000000, 20000000, 21000000};
	private int fishGrowAge[] = null;
	private int fishOldAge[] = null;

	/**
	 * Per-type pixel offsets inside the sprite cell. frameBase* is the sprite origin and
	 * frameOffset* the body point, with separate Y values for the level, leftFrames and
	 * rightFrames poses. The body point is the origin position plus (offset - base) << 8.
	 */
	private static final byte frameOffsetX[] = {25, 18, 19, 19, 23, 39, 18, 19, 51, 68};
	private static final byte frameOffsetY[] = {8, 7, 5, 6, 6, 12, 3, 4, 33, 27};
	private static final byte frameOffsetYLeft[] = {5, 5, 2, 2, 2, 7, 1, 3, 25, 19};
	private static final byte frameOffsetYRight[] = {10, 10, 6, 7, 10, 17, 6, 5, 41, 31};
	
	private static final byte frameBaseX[] = {19, 13, 14, 15, 19, 27, 12, 14, 39, 45};
	/**
	 * Entries written with a leading zero, such as 06, are octal literals with the same values as
	 * 6 and 7.
	 */
	private static final byte frameBaseY[] = {10, 10, 06, 07, 07, 17, 4, 05, 31, 19};
	private static final byte frameBaseYLeft[] = {8, 8, 5, 5, 4, 16, 4, 4, 26, 18};
	private static final byte frameBaseYRight[] = {11, 10, 07, 8, 10, 18, 5, 6, 36, 19};

	/**
	 * Cell width and height per type, passed to AnimatedSprite.
	 */
	public static final byte spriteWidths[] = {26, 19, 20, 20, 24, 41, 19, 20, 52, 69};
	public static final byte spriteHeights[] = {14, 15, 10, 10, 11, 23, 7, 8, 47, 41};
	
    /**
     * Price and image resource name per type, indexed like fishType.
     */
    public static final short[] fishPrices = {100, 50, 30, 110, 130, 120, 80, 120, 140, 180};
    public static final String[] fishImageNames = { "cloun", "cardinal", "chromis", "damselfish", "dispar", "lo", "pseudochromis", "pseudochromis2", "tang_yellow", "tang"};
    
	/**
	 * Animation state that picks the branch in update: 0 swim, 1 idle, 4 resting in place, 5 dead.
	 */
	private int fishAction[] = null;
	
	// ----------food particle physics----------
	public int foodCount;
	/**
	 * Food lives in 30 blocks of 8 entries. The first entry of a block is an anchor that holds the
	 * drop centre, and the other seven are particles. A foodY of 0 marks an eaten particle.
	 * foodTimer is the fall speed per update and becomes 0 once the particle lands.
	 */
	private int foodX[] = null;
	private int foodY[] = null;
	private int foodSpeedX[] = null;
	private int foodTimer[] = null;
	/**
	 * Uneaten particles in each block. Empty blocks are passed over by the food search and by the
	 * block walks in update and render.
	 */
	private int foodBlockCount[] = null;
	/**
	 * Start of the next block to fill; it wraps to 0 after 240, so old blocks are reused.
	 */
	private int foodCursor;
	/**
	 * One past the highest block in use. Food loops stop here, and it shrinks by 8 when the top
	 * block is emptied by eating.
	 */
	private int foodLimit;
	
	// ----------feeder box----------
	public boolean feeding = false;
	/**
	 * Box centre x in screen pixels and its vertical offset, which is 2 for a short time after a
	 * drop and 0 otherwise.
	 */
	private int boxX;
	private int boxY;
	/**
	 * Drops need more than 400 ms between them, and render lifts the box 133 ms after the last
	 * one.
	 */
	private long lastDropTime;
	public static boolean boxDropping = false;
	static Image foodImage = null;
	public static Image boxImage = null;
	/**
	 * Half the box image width, used to keep the whole box on screen.
	 */
	private static int boxHalfWidth;

	/**
	 * Food left to drop; each drop takes 7.
	 */
	public int foodStock = 350;

    // ---------- temporary state holders ----------
    private int targetIndex;
    /**
     * Working values for the fish being processed. update fills targetIndex, actionKind,
     * targetX/Y, minEnergy, currentType, currentSlot, nearBottom and nearTop before calling
     * steerFish. steerFish writes headingToTarget and lastVelX/lastVelY back for the turn checks
     * that follow.
     */
    private int actionKind;
    private int targetX;
    private int targetY;
    private int minEnergy;
    private int currentType;
    private int currentSlot;
    private boolean nearBottom;
    private boolean nearTop;
    private int lastVelX;
    private int lastVelY;
    private boolean headingToTarget;
    private AnimatedSprite currentFish;
    
    // ---------- slot bounds ----------
    public int maxSlot = 0;
    /**
     * Inclusive range of slots that may hold fish. The per-fish loops scan only this range, so
     * addFish and removeFish keep it covering every occupied slot.
     */
    public int minSlot = 0;
    
    /**
     * Static image drawn in preview mode in place of the tile map.
     */
    public static Image backgroundImage = null;
    /**
     * Preview draws the tank turned a quarter turn, with screen x = 240 - y and screen y = x, and
     * moves the box with the up and down keys.
     */
    public boolean preview = false;
    
    /**
     * Hold counters that grow by one per handleInput call while a scroll key stays down, so
     * scrolling speeds up; all reset when no scroll key is pressed.
     */
    private int rightKeyTicks = 0;
    private int leftKeyTicks = 0;
    private int upKeyTicks = 0;
    private int downKeyTicks = 0;
    
    /**
     * Aquarium constructor.
     */
    public Aquarium(boolean preview) {
        // Swaps the tilt sequence and lowers the idle frame when Config.graphLim255 is set; both
        // are static fields.
        if (Config.graphLim255) {
        	rightFrames = altFrames;
            idleFrame--;
        }
        
        this.preview = preview;
        if (preview) {
        	backgroundImage = Midlet.getImage("aquarium");
        } else {
            tileMap = new TileMap(16, 0, 0, Config.screenWidth, Config.screenHeight);
            tileMap.loadMap("/res/aqua_map.dat", Midlet.getImage("aqua_ts"), 20, 15);
        }
        
        // Every per-fish array has 20 entries, matching the limit checked in addFish.
        fish = new AnimatedSprite[20];
        fishStatus = new int[20];
        fishX = new int[20];
        fishY = new int[20];
        fishBodyX = new int[20];
        fishBodyY = new int[20];
        fishVelX = new int[20];
        fishVelY = new int[20];
        fishAlert = new boolean[20];
        fishTargetX = new int[20];
        fishTargetY = new int[20];
        fishAction = new int[20];
        fishMode = new int[20];
        fishLastMoveX = new long[20];
        fishLastMoveY = new long[20];
        wanderMinX = new int[20];
        wanderMinY = new int[20];
        wanderRangeX = new int[20];
        wanderRangeY = new int[20];
        fishType = new byte[20];
        fishEnergy = new int[20];
        // Every slot starts free.
        for (int i = 0; i < 20; i++) {
        	fishEnergy[i] = -1;
        }
        fishAge = new int[20];
        fishHunger = new int[20];
        fishChaseTimer = new int[20];
        fishFullness = new int[20];
        fishGrowAge = new int[20];
        fishOldAge = new int[20];
        fishFeeding = new boolean[20];
        // 240 food entries form 30 blocks of 8, one count per block in foodBlockCount.
        foodX = new int[240];
        foodY = new int[240];
        foodSpeedX = new int[240];
        foodTimer = new int[240];
        foodBlockCount = new int[30];
        // 60 bubble entries allow up to level 4 at 15 bubbles per level.
        bubbleX = new int[60];
        bubbleY = new int[60];
        bubbleSpeedX = new int[60];
        bubbleSpeedY = new int[60];
        // Spreads the first bubbles: x within about 10 pixels of 166, y anywhere in 0..182 pixels,
        // rising at 200..399 units and drifting up to 149 units either way.
        int i = bubbleCount;
        while (--i >= 0) {
            bubbleX[i] = 0xA600 + (random.nextInt() % 0xA00);
            bubbleY[i] = (random.nextInt() & 0x7fffffff) % 0xB700;
            bubbleSpeedX[i] = random.nextInt() % 150;
            bubbleSpeedY[i] = -200 - ((random.nextInt() & 0x7fffffff) % 200);
        }
        boxImage = Midlet.getImage("box");
        boxHalfWidth = boxImage.getWidth() >> 1;
        foodImage = Midlet.getImage("food");
        // Gives initFish a current time for the move clocks of fish added before the first update.
        now = System.currentTimeMillis();
        bigBubbleImage = Midlet.getImage("bubble_big");
        middleBubbleImage = Midlet.getImage("bubble_middle");
        smallBubbleImage = Midlet.getImage("bubble_small");
    }
    
    // -------------------------------------------------------------------------
    // initFish – sets up one fish: creates sprite, sets position, target, etc.
    // -------------------------------------------------------------------------
    private void initFish(int idx, byte type) {
        // Builds a fresh sprite and motion state for the slot. Hunger, fullness, age and energy
        // are left to the caller, so load and restore can keep their saved values.
        currentFish = new AnimatedSprite(Midlet.getImage(fishImageNames[type]),
        			spriteWidths[type], spriteHeights[type]);
        currentFish.mirrored = preview;
        fish[idx] = currentFish;
        fishType[idx] = type;
        currentFish.originX = frameBaseX[type];
        currentFish.originY = frameBaseY[type];
        currentFish.sequence = walkFrames;
        fishVelX[idx] = 1;
        fishVelY[idx] = 1;
        fishGrowAge[idx] = fishLifespans[type] / 3;
        fishOldAge[idx] = (fishLifespans[type] * 2) / 3;
        wanderMinX[idx] = 0;
        wanderMinY[idx] = 30;
        wanderRangeX[idx] = 320;
        wanderRangeY[idx] = 210;
        // The shift applies after the addition, so this is (70 + 0..249) << 8, a start x of
        // 70..319 pixels; y gets 40..239 the same way.
        fishX[idx] = 70 + ((random.nextInt() & 0x7fffffff) % 250) << 8;
        fishY[idx] = 40 + ((random.nextInt() & 0x7fffffff) % 200) << 8;
        // The body point starts from the level-pose offsets because the sequence is walkFrames.
        fishBodyX[idx] = fishX[idx] + ((frameOffsetX[type] - frameBaseX[type]) << 8);
        fishBodyY[idx] = fishY[idx] + ((frameOffsetY[type] - frameBaseY[type]) << 8);
        fishTargetX[idx] = 70 + ((random.nextInt() & 0x7fffffff) % 250) << 8;
        fishTargetY[idx] = 40 + ((random.nextInt() & 0x7fffffff) % 195) << 8;
        // Starting both move clocks now keeps the first step from covering the whole time since 0.
        fishLastMoveX[idx] = now;
        fishLastMoveY[idx] = now;
    }
    
	// -------------------------------------------------------------------------
	// addFish – adds a new fish of the given type to the aquarium
	// -------------------------------------------------------------------------
    public final boolean addFish(byte type) {
        // The tank is full at 20 fish.
        if (fishCount == 20) {
            return false;
        }
        int idx = -1;
        // Finds the lowest free slot; a fishCount below 20 means one exists.
        while (fishEnergy[++idx] >= 0){}
        // Widens the scanned range. For example, with the range at 0..0 and slot 0 taken, the next
        // fish goes to slot 1 and maxSlot becomes 1.
        if (idx > maxSlot) {
        	maxSlot = idx;
        } else if (idx < minSlot) {
        	minSlot = idx;
        }
        
        initFish(idx, type);
        // Hunger and fullness start between half and just under full, 0x20000..0x3FFFF.
        fishHunger[idx] = 0x20000 + ((random.nextInt() & 0x7fffffff) % 0x20000);
        fishFullness[idx] = 0x20000 + ((random.nextInt() & 0x7fffffff) % 0x20000);
        // Energy 1 marks the slot as alive until the next update recomputes it as min(hunger,
        // fullness).
        fishEnergy[idx] = 1;
        fishCount++;
		return true;
    }
	
    // -------------------------------------------------------------------------
    // removeFish – removes the fish in the given slot from the aquarium
    // -------------------------------------------------------------------------
    public final boolean removeFish(int idx) {
    	// Rejects slots out of range or already free.
    	if (idx < 0 || idx > 19 || fishEnergy[idx] < 0) {
    		return false;
    	}
        // Pulls in whichever end of the range held the fish, walking to the next slot still in
        // use. The slot is still marked as used at this point, so the walk starts one step past
        // it.
        if (idx == maxSlot) { 
            if (maxSlot == minSlot) {
                maxSlot = minSlot = 0;
            } else {
        		while (fishEnergy[--maxSlot] < 0){}
            }
        } else if (idx == minSlot) {
        	while (fishEnergy[++minSlot] < 0){}
        }
        // Clearing action and mode keeps a later fish in this slot from inheriting a dead, resting
        // or chase state, since initFish does not reset them.
        fishAge[idx] = fishAction[idx] = fishMode[idx] = 0;
        fishEnergy[idx] = -1;
        fishCount--;
        return true;
    }

    /**
     * Empties the tank before load or restore. It frees the scanned slots, zeroes the counters and
     * stock, and clears food y up to foodLimit so no old particle counts as uneaten.
     */
    private void reset() {
    	for (int i=minSlot; i<=maxSlot; i++) {
            fishAge[i] = 0;
            fishAction[i] = 0;
            fishMode[i] = 0;
            fishEnergy[i] = -1;
    	}
    	fishCount = 0;
    	maxSlot = 0;
    	minSlot = 0;
    	
    	foodCursor = 0;
    	if (foodCount != 0) {
    		for (int i = foodBlockCount.length; --i >= 0; ) {
        		foodBlockCount[i] = 0;
        	}
        	int t = foodLimit;
        	while (--t >= 0) {
        		foodY[t] = 0;
        	}
        	foodCount = 0;
        	foodLimit = 0;
    	}
    	foodStock = 0;
    }
	
    // -------------------------------------------------------------------------
    // startFeeding – activates the feeder box above the aquarium
    // -------------------------------------------------------------------------
    public final void startFeeding() {
		// Centres the box horizontally; preview uses the screen height as width because its view
		// is turned. The map is scrolled back to the top so the box is visible.
		feeding = true;
        boxX = (preview ? Config.screenHeight : Config.screenWidth)  >> 1;
        boxY = 0;
        if (!preview) {
        	int t = tileMap.getViewY();
            if (t != 0) {
        		tileMap.scroll(0 , -t);
            }
        }
    }
    
	/**
	 * Snaps the view back to the top, then moves the box by dx while half its width stays clear of
	 * the screen edges. Once the box reaches an edge, the map scrolls by dx instead.
	 */
	private void moveBox(int dx) {
        if (!preview) {
        	int t = tileMap.getViewY();
            if (t != 0) {
        		tileMap.scroll(0 , -t);
            }
        }
		if ((dx < 0 && boxX - boxHalfWidth > 0) || (dx > 0 && boxX + boxHalfWidth < (preview ? Config.screenHeight : Config.screenWidth))) {
			boxX+=dx;
		} else {
            if (!preview) {
            	tileMap.scroll(dx , 0);
            }
		}
	}
	
    // -------------------------------------------------------------------------
    // dispenseFood – drops food particles from the feeder box
    // -------------------------------------------------------------------------
	private void dispenseFood() {
		// Drops a cluster only while stock remains and more than 400 ms have passed since the last
		// drop.
		if (foodStock>0 && now - lastDropTime >  400) {
			lastDropTime = now;
			boxDropping = true;
			// Dips the box; render lifts it again 133 ms later.
			boxY = 2;
            if (!preview) {
            	int t = tileMap.getViewY();
                if (t != 0) {
            		tileMap.scroll(0 , -t);
                }
            }
			// Wraps the ring of 30 blocks back to the first.
			if (foodCursor >= foodX.length) {
				System.out.println("zero marker");
				foodCursor = 0;
			}
			int blockIdx = foodCursor >> 3;
			// Reusing a block throws away its uneaten particles: each one lowers foodCount and
			// costs aquaHealth 64, so 3 leftovers take 192.
			if (foodBlockCount[blockIdx] != 0) {
				int count = foodBlockCount[blockIdx];
				foodCount -= count;
				aquaHealth -= (count<<6); //*64
			}
			// The anchor x is the box centre in map pixels with -2..2 pixels of jitter; the shift
			// applies to the whole sum.
			foodX[foodCursor] = boxX + (!preview ? tileMap.getViewX() : 0) + (random.nextInt() % 3) << 8;
			foodBlockCount[blockIdx] = 7;
			// Fills the seven particles after the anchor.
			for (int next = foodCursor + 8, i = foodCursor; ++i < next;) {
				// Particles spread up to 9 pixels either side of the anchor and start 17..19
				// pixels down.
				foodX[i] = foodX[foodCursor] + ((random.nextInt() % 10) << 8);
				foodY[i] = (17 + ((random.nextInt() & 0x7fffffff) % 3)) << 8;
				// Keeps particles inside the 0..320 pixel width.
				if (foodX[i] <= 0) {
					foodX[i] = (((random.nextInt()&0x7FFFFFFF) % 10)) << 8;
				} else if (foodX[i] >= (320 << 8)) {
					foodX[i] = (320-((random.nextInt()&0x7FFFFFFF) % 10)) << 8;
				}
				
				// Horizontal speed is 1/32 of the offset from the anchor and shrinks by one per
				// update, so the cluster fans out. For example, a particle 8 pixels out starts at
				// 64 units.
				foodSpeedX[i] = (foodX[i] - foodX[foodCursor]) >> 5;
				// Fall speed of 36..71 units per update.
				foodTimer[i] = 36 + ((random.nextInt() & 0x7fffffff) % 36);
			}
			foodCursor += 8;
			foodCount+=7;
			foodStock-=7;
			// foodLimit grows to cover the block just written.
			if (foodLimit < foodCursor) {
				foodLimit = foodCursor;
			}
		}
	}
	
    // -------------------------------------------------------------------------
    // update – main aquarium simulation tick
    // -------------------------------------------------------------------------
    public final void update() {
        // Reads the clock once so every timer and step in this call agrees.
        now = System.currentTimeMillis();
        // Each flag below is true for only one update per interval. The intervals run from 20 ms
        // for turn steps to 1000 ms for the ecology tick.
        boolean motionTick = false;
        boolean swimTick = false;
        boolean heartTick = false;
        boolean updateSprites = false;
        boolean turnTick = false;
        boolean wobbleTick = false;
        boolean brainTick = false;
        boolean ecologyTick = false;

        // ---- timing controls ----
		if (now - lastFastTick > 50) {
			motionTick = true;
			lastFastTick = now;
		}
        if (now - lastSwimTick > 70) {
            swimTick = true;
            lastSwimTick = now;
        }
        if (now - lastHeartTick > 280) {
            heartTick = true;
            lastHeartTick = now;
        }
        if (now - lastSpriteTick > 20) {
            updateSprites = true;
            lastSpriteTick = now;
        }  
        if (now - lastSlowTick > 200) {
        	turnTick = true;
        	lastSlowTick = now;
        }
        if (now - lastWobbleTick > 300) {
        	wobbleTick = true;
        	lastWobbleTick = now;
        }
        if (now - lastPulseTick > 500) {
        	brainTick = true;
        	lastPulseTick = now;
        }
        // flip every half a second
        if (now - lastFlipTick > 500) {
            bubbleFlipDir = true;
            lastFlipTick = now;
        } else {
            bubbleFlipDir = false;
        }
        
        // Water health falls by the fish count every 32 s; a value that went negative is raised to
        // 0 on the next 32 s tick.
        if (now - lastDecayTick > 32000) {
        	lastDecayTick = now;
        	if (aquaHealth > 0) {
        		aquaHealth-=fishCount;
        	} else if (aquaHealth != 0) {
        		aquaHealth = 0;
        	}
        }
        
        if (now - lastEcologyTick >= 1000) {
        	ecologyTick = true;
        	lastEcologyTick = now;
        	
        	// For example, level 2 with 3 fish gives (5 - 3) * 4 = +8 a second, while 8 fish give
        	// -12.
        	oxygen+=((level - (level < 4 ? 1 : 0)) * 5 - fishCount) << 2;
        	if (oxygen > 0x40000) {
        		oxygen = 0x40000;
        	} else if (oxygen < 0x800) {
        		oxygen = 0x800;
        	}
        	
        	// ecology is the weaker of oxygen and water health.
        	ecology = Math.min(oxygen, aquaHealth);
        }

        // ---- bubble system ----
        int i = bubbleCount;
        // Bubbles that reach the top respawn at the emitter with new speeds.
        while (--i >= 0) {
        	if (bubbleY[i] <= 0) {
        		bubbleX[i] = 0xA600;
        		bubbleY[i] = 0xB700;
        		bubbleSpeedX[i] = random.nextInt() % 150;
        		bubbleSpeedY[i] = -200 - ((random.nextInt() & 0x7fffffff) % 200);
        	}
        	
            // On a flip tick, a bubble reverses its drift when the random number is odd.
            if (bubbleFlipDir && random.nextInt() % 2 != 0) {
                bubbleSpeedX[i] = -bubbleSpeedX[i];
            }

        	bubbleX[i] += bubbleSpeedX[i];
        	bubbleY[i] += bubbleSpeedY[i];

        	// Horizontal drift decays by one unit per update toward 0; render adds the upward
        	// acceleration.
        	if (bubbleSpeedX[i] != 0) {
        		if (bubbleSpeedX[i] > 0) {
        			bubbleSpeedX[i]--;
        		} else {
        			bubbleSpeedX[i]++;
        		}
        	}
        }
        // ---- food physics ----
		if (foodCount != 0) {
			// Walks the food from the top block down. t tracks the anchor of the current block;
			// the anchor itself only sinks 0x24 per update toward 225 pixels, and when the block
			// below is empty the walk skips it.
			int t = foodLimit - 8;
			for (int i1 = foodLimit;i1>0;) {
				if (--i1 == t) {
					if (foodY[i1] < 0xE100) {							
						foodY[i1] += 0x24;
					}
					if (i1 > 0) {
						t = i1 - 8;
						if (foodBlockCount[t >> 3] == 0) {
							t-=8;
							i1-=8;
						}
					}
					continue;
				}
				// Skips particles that are eaten, landed or below 235 pixels.
				if (foodY[i1] == 0 || foodTimer[i1] == 0 || foodY[i1] >= 0xEB00) {
					continue;
				}
				
                int speedX = foodSpeedX[i1];
                if (speedX != 0) {
                	foodX[i1] += speedX;
					// A particle that leaves 0..320 pixels is put back just inside and its drift
					// reversed.
					if (foodX[i1] <= 0 || foodX[i1] >= 0x14000) {
						foodX[i1] = speedX > 0 ? 0x13F00 : 0x100;
						speedX = foodSpeedX[i1] = -foodSpeedX[i1];
					}
					// Drift then loses one unit toward 0.
					foodSpeedX[i1] = speedX > 0 ? (speedX-1) : (speedX+1);
					
				}
				foodY[i1] += foodTimer[i1];
				// Past 225 pixels a particle stops once it is below a jittered floor, so it lands
				// between 226 and 234 pixels; a foodTimer of 0 marks it as landed.
				if (foodY[i1] >= 0xE100 && foodY[i1] >= ((230 + random.nextInt() % 5) << 8)) {
					foodTimer[i1] = 0;
				}
			}
		}

        // ---- fish physics ----
        for (currentSlot = minSlot; currentSlot <= maxSlot; currentSlot++) {
            // Free slots are skipped; dead fish (energy 0) still run the dead branch below.
            if (fishEnergy[currentSlot] < 0) {
            	continue;
            }
            currentFish = fish[currentSlot];
            currentType = fishType[currentSlot];
            
            if (fishEnergy[currentSlot] > 0) {	// get hungry and dies
            	// Once a second, age grows and hunger drains by 10 plus (|vx| + |vy|) >> 10, so
            	// velocity (2560, 0) costs 12. A resting fish instead gains 100 and starts
            	// swimming when full.
            	if (ecologyTick) {
	            	fishAge[currentSlot]++;
	
	            	int tmp = 10 + (Math.abs(fishVelX[currentSlot]) + Math.abs(fishVelY[currentSlot])>>10);
	            	if (fishAction[currentSlot] != 4) {
	            		fishHunger[currentSlot] -= tmp;
	            		
	            		if (fishChaseTimer[currentSlot] > 0) {
	            			fishChaseTimer[currentSlot]-= tmp;
	            		}
					} else {
			            fishHunger[currentSlot] += 100;
			            if (fishHunger[currentSlot] >= 0x40000) {
			            	fishAction[currentSlot] = 0;
			            	fishLastMoveX[currentSlot] = fishLastMoveY[currentSlot] = now;
			            }
	            	}
		            fishHunger[currentSlot] -= (0x40000 - ecology) >> 15;  // (1-ecology) / 32768
		            // Past old age the extra age is drained too, so the decline speeds up each
		            // second.
		            if (fishAge[currentSlot] > fishOldAge[currentSlot]) {
		            	fishHunger[currentSlot] -= fishAge[currentSlot] -fishOldAge[currentSlot];
		            }
		            // Hunger has a floor of 0, so energy reaches 0 and does not go negative.
		            if (fishHunger[currentSlot] < 0) {
		            	fishHunger[currentSlot] = 0;
		            }
		            fishFullness[currentSlot]--;
            	}
	            // Energy is recomputed on every update, not only on ecology ticks; at 0 the fish
	            // is marked dead.
	            fishEnergy[currentSlot] = Math.min(fishHunger[currentSlot], fishFullness[currentSlot]);
	            minEnergy = fishEnergy[currentSlot];
	            if (minEnergy <= 0) {
	            	fishEnergy[currentSlot] = 0;
	            	fishAction[currentSlot] = 5;
	            }
            }

            // ----- movement -----
            switch (fishAction[currentSlot]) {
                case 5:	// dead...
                    System.out.println(fishEnergy[currentSlot]);
                    // Dying runs over three updates. The fish first returns to the level pose,
                    // then flips upside down and gets a rise of 2..4 pixels a second, then floats
                    // up until its origin reaches the top, where its slot is freed.
                    if (currentFish.sequence != walkFrames) {
                        currentFish.originY = frameBaseY[currentType];
                        fishBodyY[currentSlot] = fishY[currentSlot] + ((frameOffsetY[currentType] - frameBaseY[currentType]) << 8);
                        currentFish.sequence = walkFrames;
                    } else if (currentFish.transform != 1) {
                        currentFish.transform = 1;
                        // Flipping mirrors the origin inside the cell, and the position moves by
                        // the same amount so the fish stays in place on screen.
                        currentFish.originY = (short) (currentFish.cellHeight - currentFish.originY - 1);
                        fishY[currentSlot] += (currentFish.originY - frameBaseY[currentType]) << 8;
                        
                        // Operator order makes this (-2 - 0..2) << 8.
                        fishVelY[currentSlot] = -2 - ((random.nextInt() & 0x7fffffff) % 3) << 8;
                    } else {
                        if (fishY[currentSlot] > 0) {
                            int t = (int)(now - fishLastMoveY[currentSlot]);
                            if ((t = (fishVelY[currentSlot] * t) >> 10) != 0) {
                                fishLastMoveY[currentSlot] = now;
                                fishY[currentSlot] += t;
                            }
                        } else {
                            removeFish(currentSlot);
                        }
                    }
                    break;
                case 1:	// idle
                    // After 5 s of idling the fish swims again with fresh move clocks and a wander
                    // goal.
                    if (now - fishLastMoveX[currentSlot] > 5000) {
                        fishLastMoveX[currentSlot] = fishLastMoveY[currentSlot] = now;
                        fishAction[currentSlot] = 0;
                        fishMode[currentSlot] = 0;
                    } else if (swimTick)
                        currentFish.nextFrame();
                    break;
                case 4:
                    // A resting fish bobs by up to about 0.6 pixels once a second and animates on
                    // the 280 ms timer; the hunger refill above ends the rest.
                    if (ecologyTick) {
                        fishY[currentSlot] += random.nextInt() % 160;
                    }
                    if (currentFish.sequence != walkFrames) {
                        currentFish.originY = frameBaseY[currentType];
                        fishBodyY[currentSlot] = fishY[currentSlot] + ((frameOffsetY[currentType] - frameBaseY[currentType]) << 8);
                        currentFish.sequence = walkFrames;
                    }
                    if (heartTick) {
                        currentFish.nextFrame();
                    }
                    break;
                case 0:	// swim
                    {
                        // Each axis steps by vel * elapsed >> 10; for example, vel 512 after 100
                        // ms moves 50 units, about 0.2 pixels.
                        int gapTime = (int)(now - fishLastMoveX[currentSlot]);
                        int moveX = (fishVelX[currentSlot] * gapTime) >> 10;
                        if (moveX != 0) {
                            fishLastMoveX[currentSlot] = now;
                            fishX[currentSlot] += moveX;
                            fishBodyX[currentSlot] += moveX;
                        }
                        gapTime = (int)(now - fishLastMoveY[currentSlot]);
                        int moveY = (fishVelY[currentSlot] * gapTime) >> 10;
                        if (moveY != 0) {
                            fishLastMoveY[currentSlot] = now;
                            fishY[currentSlot] += moveY;
                            fishBodyY[currentSlot] += moveY;
                        }
                    }
                    
                    // Side walls are checked only when not already turning, so a bounce starts one
                    // turn. That turn carries the 256 flag and keeps the reversed velocity.
                    if (fishStatus[currentSlot] == 0 && (fishBodyX[currentSlot] < 0 || fishBodyX[currentSlot] > 0x14000)) {
                        fishVelX[currentSlot] = -fishVelX[currentSlot];
                        
                        if (fishBodyX[currentSlot] < 0) {
                            fishX[currentSlot] += -fishBodyX[currentSlot];
                            fishBodyX[currentSlot] = 0;
                            fishStatus[currentSlot] = 256 | turnFrame;
                        } else {
                            fishX[currentSlot] -= fishBodyX[currentSlot] - 0x14000;
                            fishBodyX[currentSlot] = 0x14000;
                            fishStatus[currentSlot] = (256 + 32) | turnFrame;
                        }
                    }
                    // Top and bottom walls at 0 and 235 pixels reverse vertical speed without a
                    // turn; the origin moves with the clamped body point.
                    if (fishBodyY[currentSlot] < 0 || fishBodyY[currentSlot] > 0xEB00) {
                        fishVelY[currentSlot] = -fishVelY[currentSlot];
                        if (fishBodyY[currentSlot] < 0) {
                            fishY[currentSlot] += -fishBodyY[currentSlot];
                            fishBodyY[currentSlot] = 0;
                        } else {
                            fishY[currentSlot] -= fishBodyY[currentSlot] - 0xEB00;
                            fishBodyY[currentSlot] = 0xEB00;
                        }
                    }
                    // behaviour: mode keeps the target slot in the upper 16 bits and the action in the low 4 bits
                    int t = fishMode[currentSlot];
                    targetIndex = t >> 16;
                    actionKind = t & 15;
                    
                    // tol is the separation in pixels that ends an interaction: 100 when the other
                    // fish is chasing, 50 otherwise.
                    int tol = 0;

                    if (actionKind == 3) {	// eat
                        // If another fish already ate the chosen particle, the fish aims at its
                        // own body point, so it counts as arrived and picks a new goal.
                        if (foodY[targetIndex] != 0) {
                            targetX = foodX[targetIndex];
                            targetY = foodY[targetIndex];
                        } else {
                            targetX = fishBodyX[currentSlot];
                            targetY = fishBodyY[currentSlot];
                        }
                    } else if (actionKind == 5) { // evaluate action to interact
                        targetX = fishX[targetIndex];
                        targetY = fishY[targetIndex];
                        
                        if ((fishMode[targetIndex] & 15) == 2) {
                            tol = 100;
                        } else {
                            tol = 50;
                        }
                    } else if (actionKind == 2) { // chase
                        // A chase ends when its timer runs out; aiming at itself makes the fish
                        // count as arrived, so a new goal is picked.
                        if (fishChaseTimer[currentSlot] > 0) {
                            targetX = fishX[targetIndex];
                            targetY = fishY[targetIndex];
                        } else {
                            System.out.println("Stop pursuit");
                            targetX = fishBodyX[currentSlot];
                            targetY = fishBodyY[currentSlot];
                            actionKind = 0;
                        }
                    } else {
                        targetX = fishTargetX[currentSlot];
                        targetY = fishTargetY[currentSlot];
                    }
                    // Arrival test. An interacting fish must be farther than tol from the other
                    // fish; any other fish needs its body point within 4 pixels of the target on
                    // both axes.
                    boolean limitTar = actionKind == 5 ?  Math.max(Math.abs(fishX[currentSlot] - targetX), Math.abs(fishY[currentSlot] - targetY)) > (tol<<8) : (Math.abs(targetX - fishBodyX[currentSlot]) <= 0x400 && Math.abs(targetY - fishBodyY[currentSlot]) <= 0x400);

                    // Both branches of this condition come to the value of limitTar.
                    if (actionKind !=5 ? limitTar : (Math.max(Math.abs(fishX[currentSlot] - targetX), Math.abs(fishY[currentSlot] - targetY)) > (tol<<8))) {
                        // Eating clears the particle and adds 2048 fullness. When the particle's
                        // block empties and it is the top block, foodLimit drops by one block.
                        if (actionKind == 3 && foodY[targetIndex] != 0) {
                            foodY[targetIndex] = 0;
                            int block = targetIndex >> 3;
                            if (--foodBlockCount[block] == 0 && (((block+1) << 3) == foodLimit)) {
                                foodLimit-=8;
                            }
                            foodCount--;
                            fishFullness[currentSlot] += 2048;
                        } else if (actionKind == 2) { // chase
                            // A hit costs the target 2048 hunger and pushes it by a quarter of the
                            // chaser's vertical speed.
                            fishHunger[targetIndex] -= 2048;
                            fishVelY[targetIndex] += fishVelY[currentSlot] >> 2;
                            System.out.println("Hit");
                        } else if (actionKind == 4) { // rest
                            // Reaching a rest spot switches the fish to resting and skips steering
                            // and animation for this update.
                            fishAction[currentSlot] = 4;
                            break;
                        }

                        if (!fishFeeding[currentSlot] && fishFullness[currentSlot] < 0x34800) { // feed pattern
                            fishFeeding[currentSlot] = true;
                        } else if (foodCount == 0 && fishFullness[currentSlot] >= 0x34800) {
                            fishFeeding[currentSlot] = false;
                        }

                        // choose the next mode...
                        if (foodCount != 0 && fishFeeding[currentSlot] && fishFullness[currentSlot] < 0x40000) {
                            // choose nearest
                            int far = 0;
                            int nearest = 0;
                            // Picks the non-empty block whose anchor is nearest by the larger of
                            // the x and y distances. It then takes a random particle 1..7 in that
                            // block, moving forward to the first uneaten one if that particle is
                            // gone.
                            for (int i6 = foodLimit;(i6-=8) >= 0;) {
                                t = Math.max(Math.abs(foodX[i6] - fishBodyX[currentSlot]), Math.abs(foodY[i6] - fishBodyY[currentSlot]));
                                if (foodBlockCount[i6 >> 3] != 0 && (t < far || far == 0)) {
                                    far = t;
                                    nearest = i6;
                                }
                            }
                            targetIndex = nearest + ((random.nextInt() & 0x7fffffff) % 7) + 1;
                            if (foodY[targetIndex] == 0) {
                                targetIndex = nearest;
                                while (foodY[++targetIndex] == 0){}
                            }
                            fishMode[currentSlot] = (targetIndex << 16) | 3;
                            targetX = foodX[targetIndex];
                            targetY = foodY[targetIndex];
                            actionKind = 3;
                        } else  {
                            boolean wander = false;
                            // Low oxygen sends the fish to the surface (y 0, mode 1) through
                            // chained rolls of about 1/2 below 0x10000, 1/3 below 0x20000 and 1/5
                            // below 0x30000. Below 0x10000 the three rolls together succeed about
                            // 73% of the time.
                            if ((oxygen < 0x10000 && random.nextInt() % 2 != 0) || (oxygen < 0x20000 && random.nextInt() % 3 == 0) || (oxygen < 0x30000 && random.nextInt() % 5 == 0)) {
                                fishTargetX[currentSlot] = wanderMinX[currentSlot] + (((random.nextInt() & 0x7fffffff) % wanderRangeX[currentSlot])) << 8;
                                fishTargetY[currentSlot] = 0;
                                fishMode[currentSlot] = 1;
                            } else {
                                fishTargetX[currentSlot] = wanderMinX[currentSlot] + (((random.nextInt() & 0x7fffffff) % wanderRangeX[currentSlot])) << 8;
                                fishTargetY[currentSlot] = wanderMinY[currentSlot] + (((random.nextInt() & 0x7fffffff) % wanderRangeY[currentSlot])) << 8;
                                // A fish with less than a third of full hunger (0x15555) picks a
                                // rest spot; the others wander.
                                if (fishHunger[currentSlot] < 0x15555) {
                                    fishMode[currentSlot] = 4;
                                } else {
                                    fishMode[currentSlot] = 0;
                                    wander = true;
                                }
                            }
                            
                            targetX = fishTargetX[currentSlot];
                            targetY = fishTargetY[currentSlot];
                            
                            // Rest and surfacing goals keep their mode as the working kind.
                            actionKind = wander ? 0 : fishMode[currentSlot];
                        }
                    }
                    headingToTarget = false;
                    // Edge bands are below 225 pixels and above 10 pixels, measured at the body
                    // point.
                    nearBottom = fishBodyY[currentSlot] > 0xE100;
                    nearTop = fishBodyY[currentSlot] < 0xA00;
                    lastVelX = fishVelX[currentSlot];
                    lastVelY = fishVelY[currentSlot];
                    // steerFish sees the goal chosen above and may replace the velocity and the
                    // modes.
                    steerFish();
                    // While a turn runs, the turn animation replaces the rest of this update. Each
                    // step lowers the counter and shows the idle frame; at 1 the origin and
                    // transform flip, and at 0 the turn ends. A finished turn without the wall
                    // flag stops the fish unless it is interacting.
                    if (fishStatus[currentSlot] != 0) {
                        if ((fishAlert[currentSlot] && updateSprites) || turnTick) {
                            byte tmp = (byte)(--fishStatus[currentSlot] & 15);
                            if (tmp == 0){
                                currentFish.frameIndex = 0;
                                if (fishStatus[currentSlot] >> 8 == 0 && actionKind != 5) {
                                    fishVelX[currentSlot] = 0;
                                    fishVelY[currentSlot] = 0;
                                }
                                fishStatus[currentSlot] = 0;
                                break;
                            }
                            if (tmp == 1) {
                                short offX = currentFish.originX;
                                // Mirrors the x origin inside the cell and moves the position by
                                // the same amount, then places the body point on the side the fish
                                // now faces.
                                currentFish.originX = (short) (currentFish.cellWidth - currentFish.originX - 2);
                                fishX[currentSlot] += (currentFish.originX - offX) << 8;
                                if (((fishStatus[currentSlot] >> 4) & 15) == 0) {
                                    currentFish.transform = 0;
                                    fishBodyX[currentSlot] = fishX[currentSlot] + ((frameOffsetX[currentType] - frameBaseX[currentType]) << 8);
                                } else {
                                    currentFish.transform = 2;
                                    fishBodyX[currentSlot] = fishX[currentSlot] - ((frameOffsetX[currentType] - frameBaseX[currentType]) << 8);
                                }
                                
                                break;
                            }
                            // The middle steps of a turn show the idle frame.
                            currentFish.frameIndex = idleFrame;
                        }
                        
                        break;
                    }
                    // A turn starts when the velocity sign disagrees with the facing: transform 0
                    // goes with positive x speed and transform 2 with negative.
                    if (!headingToTarget) {
                        if (lastVelX > 0 && currentFish.transform != 0) {
                            fishStatus[currentSlot] = turnFrame;
                        } else if (lastVelX < 0 && currentFish.transform != 2){
                            fishStatus[currentSlot] = (32 | turnFrame);
                        }
                    }

                    // An interacting fish near an edge is pushed back toward open water by hunger
                    // / 64.
                    if (actionKind == 5) {
                        if (nearBottom) {
                            fishVelY[currentSlot] -= (fishHunger[currentSlot] >> 6);
                        } else if (nearTop) {
                            fishVelY[currentSlot] += (fishHunger[currentSlot] >> 6);
                        }
                    }

                    if ((nearBottom || nearTop) && actionKind != 5) {
                        if (nearBottom) {
                            // A fish that reached a food or surfacing goal at an edge is kicked
                            // away: (-10..-14) << 8 at the bottom and (6..10) << 8 at the top.
                            if (limitTar && (actionKind == 3 || actionKind == 1)) {
                                fishVelY[currentSlot] = (-10 - ((random.nextInt() & 0x7fffffff) % 5)) << 8;
                            }
                            
                            // Pose and body y change together, so the body point keeps matching
                            // the sprite.
                            if (currentFish.sequence != rightFrames) {
                                currentFish.sequence = rightFrames;
                                currentFish.originY = frameBaseYRight[currentType];
                                fishBodyY[currentSlot] = fishY[currentSlot] + ((frameOffsetYRight[currentType] - frameBaseYRight[currentType]) << 8);
                            }
                        } else {
                            if (limitTar && (actionKind == 3 || actionKind == 1)) {
                                fishVelY[currentSlot] = (10 - ((random.nextInt() & 0x7fffffff) % 5)) << 8;
                            }
                            if (currentFish.sequence != leftFrames) {
                                currentFish.sequence = leftFrames;
                                currentFish.originY = frameBaseYLeft[currentType];
                                fishBodyY[currentSlot] = fishY[currentSlot] + ((frameOffsetYLeft[currentType] - frameBaseYLeft[currentType]) << 8);
                            }
                        }
                    } else if ((fishAlert[currentSlot] && wobbleTick) || brainTick) {
                        // Away from the edges, the pose follows the main axis of motion on the
                        // wobble or 500 ms timer. Mostly vertical motion tilts down or up, and
                        // mostly horizontal motion returns to level. Going from one tilt to the
                        // other passes through level first.
                        int velX = fishVelX[currentSlot];
                        int velY = fishVelY[currentSlot];

                        if (Math.abs(velY) >= Math.abs(velX)) {
                            if (currentFish.sequence == walkFrames) {
                                if (velY > 0) {
                                    currentFish.sequence = rightFrames;
                                    currentFish.originY = frameBaseYRight[currentType];
                                    fishBodyY[currentSlot] = fishY[currentSlot] + ((frameOffsetYRight[currentType] - frameBaseYRight[currentType]) << 8);
                                } else {
                                    currentFish.sequence = leftFrames;
                                    currentFish.originY = frameBaseYLeft[currentType];
                                    fishBodyY[currentSlot] = fishY[currentSlot] + ((frameOffsetYLeft[currentType] - frameBaseYLeft[currentType]) << 8);
                                }
                            } else if ((velY > 0 && currentFish.sequence == leftFrames) || (velY < 0 && currentFish.sequence == rightFrames)) {
                                currentFish.originY = frameBaseY[currentType];
                                fishBodyY[currentSlot] = fishY[currentSlot] + ((frameOffsetY[currentType] - frameBaseY[currentType]) << 8);
                                currentFish.sequence = walkFrames;
                            }
                        } else if (currentFish.sequence != walkFrames) {
                            currentFish.originY = frameBaseY[currentType];
                            fishBodyY[currentSlot] = fishY[currentSlot] + ((frameOffsetY[currentType] - frameBaseY[currentType]) << 8);
                            currentFish.sequence = walkFrames;
                        }
                    }
                    
                    // Alert fish step frames on the 50 ms timer as well as the 70 ms one.
                    if ((fishAlert[currentSlot] && motionTick) || swimTick) {
                        currentFish.nextFrame();
                    }
                    break;
            }
        }
    }
	    
    // -------------------------------------------------------------------------
    // steerFish – reacts to the nearest neighbour or steers towards the target
    // -------------------------------------------------------------------------
    private void steerFish() {
        // An interacting fish keeps the velocity set when the interaction began.
        if (actionKind == 5) {
            return;
        }
        boolean limit = false;
        int minDist = 0;
        int nearestX = 0;
        int nearestY = 0;
        int nearestIndex = -1;
        // Neighbours are searched only when the fish is not turning. The search skips the fish
        // itself, free or dead slots, its chase target and fish already interacting, and keeps the
        // nearest one within 20 pixels by the larger axis distance.
        if (fishStatus[currentSlot] == 0) {
            int d;
            int myX = fishX[currentSlot];
            int myY = fishY[currentSlot];
            for (int i = minSlot; i<=maxSlot; i++) {
                if (currentSlot == i || fishEnergy[i] <= 0 || (actionKind == 2 && targetIndex == i) ||  (fishMode[i] & 15) == 5) {
                    continue;
                }
                int dx = myX - fishX[i];
                int dy = myY - fishY[i];
                d = Math.max(Math.abs(dx), Math.abs(dy));
                if (d <= 20 << 8 && (d < minDist || minDist == 0)) {
                    limit = true;
                    minDist = d;
                    nearestX = dx;
                    nearestY = dy;
                    nearestIndex = i;
                }
            }
        }
        
        if (limit) {
            // Power is energy shifted by the type weight, minus a small penalty for fish not yet
            // grown. For example, energy 0x30000 with weight 1 gives 393216, and a type 0 fish
            // aged 1000000 loses (9333333 - 1000000) >> 16 = 127.
            int myPower = minEnergy << fishWeight[currentType];
            if (fishAge[currentSlot] <= fishGrowAge[currentSlot]) {
                myPower -= (fishGrowAge[currentSlot] - fishAge[currentSlot]) >> 16;
            }

            int theirPower = fishEnergy[nearestIndex] << fishWeight[fishType[nearestIndex]];
            if (fishAge[nearestIndex] <= fishGrowAge[nearestIndex]) {
                theirPower -= (fishGrowAge[nearestIndex] - fishAge[nearestIndex]) >> 16;
            }
            int opponent = -1;
            int victim = -1;
            boolean pickedFight = false;
            boolean pickedRun = false;
            int theirMode = fishMode[nearestIndex] & 15;
            boolean theirSafe = theirMode != 4;
            // A power gap over 5 decides the outcome. The weaker fish flees, and the stronger one
            // starts a chase if it is eating or wins a 1 in 9 roll; a resting neighbour never
            // starts one. Near-equal fish next to a non-resting neighbour may both act (1 in 9) or
            // let the stronger act (1 in 5).
            if (myPower - theirPower > 5) {
                if (actionKind == 3 || random.nextInt() % 9 == 0) {
                    opponent = currentSlot;
                    victim = nearestIndex;
                }
                pickedFight = true;
            } else if (theirPower - myPower > 5) {
                if (theirSafe && (theirMode == 3 || random.nextInt() % 9 == 0)) {
                    opponent = nearestIndex;
                    victim = currentSlot;
                }
                pickedRun = true;
            } else if (theirSafe) {
                if (random.nextInt() % 9 == 0) {
                    pickedFight = true;
                    pickedRun = true;
                } else if (random.nextInt() % 5 == 0) {
                    if (myPower > theirPower) {
                        pickedFight = true;
                    } else {
                        pickedRun = true;
                    }
                }
            }
            if (opponent >= 0) {	// the opponent starts chasing the victim
                fishMode[opponent] = (victim << 16) | 2;
                // A chase lasts 25..49 drain units, and a resting victim is woken.
                fishChaseTimer[opponent] = 25 + ((random.nextInt() & 0x7fffffff) % 25);
                
                if (fishAction[victim] == 4) {
                    fishAction[victim] = 0;
                    fishLastMoveX[victim] = fishLastMoveY[victim] = now;
                }
            }
            // Near-equal fish with no pick, or two fish at exactly the same spot (minDist 0, which
            // the flee maths divide by), just separate. Both enter interaction mode. If their
            // relative speed is under 2560 it is doubled, so velocities 1000 and 0 become 2000 and
            // -1000; identical velocities get a random 1280..2559 per axis.
            if (minDist == 0 || (!pickedFight && !pickedRun)) {
                if (theirSafe){
                    // just collision avoidance: push both fish apart
                    fishMode[currentSlot] = (nearestIndex << 16) | 5;
                    fishMode[nearestIndex] = (currentSlot << 16) | 5;

                    int b =  fishVelX[currentSlot] - fishVelX[nearestIndex];
                    int d = fishVelY[currentSlot] - fishVelY[nearestIndex];
                    int speedDiff = Math.max(Math.abs(b), Math.abs(d));
                    if (speedDiff < 2560) {
                        if (speedDiff == 0) {
                            b = 1280 + ((random.nextInt() & 0x7fffffff) % 1280);
                            d = 1280 + ((random.nextInt() & 0x7fffffff) % 1280);
                        }
                        lastVelX = fishVelX[currentSlot] += b;
                        lastVelY = fishVelY[currentSlot] += d;
                        fishVelX[nearestIndex] -= b;
                        fishVelY[nearestIndex] -= d;
                    }
                }
            } else {
                if (pickedRun) {	// this fish flees from the neighbour
                    // Flee speed is hunger / 32 plus a random part below that, along the vector
                    // away from the neighbour scaled by distance. Each axis may be reversed, and
                    // the swap below keeps the larger size horizontal, so (100, -300) becomes
                    // (300, 100).
                    int tmp = (fishHunger[currentSlot] >> 5) + ((random.nextInt() & 0x7fffffff) % (fishHunger[currentSlot] >> 5));
                    int velX = tmp * nearestX / minDist;
                    int velY = tmp * nearestY / minDist;
                    if (random.nextInt() % 2 == 0) {
                        velX = -velX;
                    }
                    if (random.nextInt() % 2 == 0) {
                        velY = -velY;
                    }
                    int tm = Math.abs(velY);	// add rotation
                    if (tm > Math.abs(velX)) {
                        int tmp1 = velX;
                        velX = velX>0 ? tm : -tm;
                        velY = tmp1;
                    }
                    lastVelX = fishVelX[currentSlot] = velX;
                    lastVelY = fishVelY[currentSlot] = velY;
                    fishMode[currentSlot] = (nearestIndex << 16) | 5;
                    fishAlert[currentSlot] = true;
                }
                if (pickedFight) {	// the neighbour flees from this fish
                    // A resting neighbour flees at hunger / 16 with no random part.
                    int tmp = theirSafe ? ((fishHunger[nearestIndex] >> 5) + ((random.nextInt() & 0x7fffffff) % (fishHunger[nearestIndex] >> 5))) : (fishHunger[nearestIndex] >> 4);
                    int velX = -tmp * nearestX / minDist;
                    int velY = -tmp * nearestY / minDist;
                    if (random.nextInt() % 2 == 0) {
                        velX = -velX;
                    }
                    if (random.nextInt() % 2 == 0) {
                        velY = -velY;
                    }
                    int tm = Math.abs(velY);	// add rotation
                    if (tm > Math.abs(velX)) {
                        int tmp1 = velX;
                        velX = velX>0 ? tm : -tm;
                        velY = tmp1;
                    }
                    fishVelX[nearestIndex] = velX;
                    fishVelY[nearestIndex] = velY;
                    fishMode[nearestIndex] = (currentSlot<<16) | 5;
                    fishAlert[nearestIndex] = true;
                }
            }
        } else { // no neighbour nearby -> destination movement
            // With no close neighbour the fish steers toward its target.
            int dx = targetX - fishBodyX[currentSlot];
            int dy = targetY - fishBodyY[currentSlot];
            int dist = Math.max(Math.abs(dx), Math.abs(dy));
            if (dist != 0) {
                // Set when the target lies within the sprite width plus 20 pixels behind the way
                // this transform swims. The fish then keeps full speed in its current direction
                // instead of turning round.
                headingToTarget = (currentFish.transform == 0 && targetX <= fishBodyX[currentSlot] && targetX >= fishBodyX[currentSlot] - (currentFish.cellWidth << 8) - 5120) ||
                    (currentFish.transform != 0 && targetX >= fishBodyX[currentSlot] && targetX <= fishBodyX[currentSlot] + (currentFish.cellWidth << 8) + 5120);
                int speedShift;
                int speed;
                // Chasers move at hunger / 16, eaters at hunger / 32 in open water or hunger / 64
                // near an edge, and others at hunger / 64. speedShift sets how quickly the
                // velocity eases toward that speed.
                if (actionKind == 2) {	// chasing to hit
                    speed =  (fishHunger[currentSlot] >> 4);
                    speedShift = 5;
                    fishAlert[currentSlot]  = true;
                } else if (actionKind == 3) {
                    if (limit || nearBottom || nearTop) {
                        speed =  (fishHunger[currentSlot] >> 6);
                        fishAlert[currentSlot]  = false;
                    } else {
                        speed = (fishHunger[currentSlot] >> 5);
                        fishAlert[currentSlot]  = true;
                    }
                    speedShift = 5;
                } else {
                    speed =  (fishHunger[currentSlot] >> 6);
                    speedShift = 6;
                    fishAlert[currentSlot]  = false;
                }

                if (headingToTarget) {
                    lastVelX = currentFish.transform == 0 ? speed : -speed;
                } else {
                    // The desired velocity is scaled by the distance on the larger axis, so that
                    // axis gets full speed. For example, speed 4096 toward (100, 50) pixels gives
                    // (4096, 2048).
                    lastVelX = (speed * dx) / dist;
                }

                // Assign vertical depending on destination.
                lastVelY = (speed * dy) / dist;
                int diffX = lastVelX - fishVelX[currentSlot];                        
                int diffY = lastVelY - fishVelY[currentSlot];                        
                // Large changes ease in by 1/32 or 1/64 of the gap per update, so a gap of 4096 at
                // shift 6 adds 64, unless a wall turn is running; small changes apply at once. A
                // fish heading to its target takes its x speed directly.
                if (Math.max(Math.abs(diffX), Math.abs(diffY)) > 1280 && fishStatus[currentSlot] >> 8 == 0) {
                    fishVelX[currentSlot] = !headingToTarget ? fishVelX[currentSlot] + (diffX >> speedShift) : lastVelX;
                    fishVelY[currentSlot] +=  (diffY >> speedShift);
                } else {
                    fishVelX[currentSlot] = lastVelX;
                    fishVelY[currentSlot] = lastVelY;
                }
            }
        }
    }
    
    // -------------------------------------------------------------------------
    // render – draws the aquarium background, bubbles, food, fish and feeder box
    // -------------------------------------------------------------------------
    public final void render(Graphics g) {
    	// Map mode draws positions relative to the scrolled view; preview draws them over the
    	// turned background.
    	int scrX = 0;
        int scrY = 0;
        if (!preview) {
        	tileMap.draw(g);
        	scrX = tileMap.getViewX();
        	scrY = tileMap.getViewY();
        } else {
        	g.drawImage(backgroundImage, 0, 0, 0);
        }
        g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
    	int i = bubbleCount;
		Image image;
        int tmpY;
    	while (--i >= 0) {
    		// Bubbles speed up as they rise and change image by height: below 137 pixels they are
    		// small and gain 15 upward each call, from 61 to 137 they are middle and gain 2, and
    		// above 61 they are big. This runs once per render, so the rise rate follows the frame
    		// rate.
    		if (bubbleY[i] > 0x8940) {
    			bubbleSpeedY[i] -= 15;
    			image = smallBubbleImage;
    		} else if (bubbleY[i] > 0x3D00) {
    			bubbleSpeedY[i] -= 2;
    			image = middleBubbleImage;
    		} else {
    			image = bigBubbleImage;
    		}
            int tmpX;
            if (preview) {
                // The preview turn maps height to screen x and width to screen y.
                tmpX = 240-(bubbleY[i] >> 8);
                tmpY = bubbleX[i] >> 8;
            } else {
                tmpX = (bubbleX[i] >> 8) - scrX;
                tmpY = (bubbleY[i] >> 8) - scrY;
        	}
        	g.drawImage(image, tmpX, tmpY, Graphics.HCENTER | Graphics.VCENTER);
    	}
        if (feeding) {
            if (preview) {
		       GameCanvas.drawImageAligned(g,  boxImage, 0, 0, boxImage.getWidth(), boxImage.getHeight(),
		    		   				5, Config.screenWidth-boxY, boxX-boxHalfWidth);
            } else {
                g.drawImage(boxImage,  boxX-boxHalfWidth, boxY- scrY, 0);
            }	
			// Lifts the box back to the top 133 ms after a drop.
			if (boxDropping && now - lastDropTime > 133) {
				boxDropping = false;
				boxY=0;
			}
        }
        
        int anchor;
        int dx;
        if (foodCount != 0) {
        	// Uses the same top-down block walk as update, skipping anchors, one empty block below
        	// each anchor, and eaten particles.
        	anchor = foodLimit - 8;
        	
			for (i = foodLimit;i>0;) {
				if (--i == anchor) {
                	if (i > 0) {
                		anchor = i - 8;
                		if (foodBlockCount[anchor >> 3] == 0) {
                			anchor-=8;
                			i-=8;
                		}
                	}
					continue;
				}
				if (foodY[i] == 0) {
					continue;
				}
                if (preview) {
                    dx = 240-(foodY[i] >> 8);
                    tmpY = foodX[i] >> 8;
                } else {
                    dx = (foodX[i] >> 8) - scrX;
                    tmpY = (foodY[i] >> 8) -  scrY;
            	}
    			g.drawImage(foodImage, dx, tmpY, 0);
			}
        }
        
        // Fish are drawn after bubbles, box and food, so they appear on top.
        for (i=minSlot; i<=maxSlot; i++) {
        	if (fishEnergy[i] < 0) continue;
	        AnimatedSprite s = fish[i];
	        if (preview) {
	        	s.setPosition((short)(240-(fishY[i] >> 8)),(short)(fishX[i] >> 8));
            } else {
		        s.setPosition((short)((fishX[i] >> 8) - scrX), (short)((fishY[i] >> 8) - scrY));
	        }
	        s.paint(g);
        }
    }

    /**
     * Changes amount of bubbles.
     */
    public final void setLevel(int level) {
    	// Levels above 4 would go past the 60 bubble entries. Entries beyond the previous count
    	// that sit at y 0 are respawned at the emitter on the next update.
    	bubbleCount = 15 * level;
    	this.level = level;
    }

    
    /**
     * Layout: time, food stock, food count, oxygen, water health, level, and the count of living
     * fish. Then type, fullness, hunger, age and energy for each living fish, and finally x and y
     * for every food entry with positive y.
     */
    public final void save(DataOutputStream out) throws IOException {
        out.writeLong(now);
        
        out.writeInt(foodStock);
       	out.writeInt(foodCount);
       	
        out.writeInt(oxygen);
        out.writeInt(aquaHealth);
        out.writeInt(level);
        int count = 0;
       // Dead fish (energy 0) are left out of the count and the records.
       for (int slot = minSlot; slot<=maxSlot; slot++) {
        	if (fishEnergy[slot] > 0) count++;
        }
        out.writeInt(count);

        if (count!=0) {
        	for (int i = minSlot; i<=maxSlot; i++) {
	        	if (fishEnergy[i] > 0) {
		        	out.writeByte(fishType[i]);
		        	out.writeInt(fishFullness[i]);
		        	out.writeInt(fishHunger[i]);
		        	out.writeInt(fishAge[i]);
		        	out.writeInt(fishEnergy[i]);
	        	}
	        }
	    }
        if (foodCount != 0) {
        	System.out.println(foodCount);
        	int sc = 0;
        	// Anchor entries are written too when their y is positive; load and restore treat
        	// every eighth record as a block anchor.
        	for (int i=0; i<foodLimit; i++) {
        		if (i%8 == 0 && foodBlockCount[i>>3] == 0) {
        			i+=8;
        			System.out.println("Skiped: "+ i);
        			continue;
        		}
        		if (foodY[i] > 0) {
                	out.writeInt(foodX[i]);
    		       	out.writeInt(foodY[i]);
        			sc++;
        		} else {
        			System.out.println("Ignored: "+i);
        		}
        	}
        	System.out.println("saved count: "+sc);
			System.out.println("food process off: "+foodLimit);
        }
    }
    
    /**
     * Reads the save layout after reset into packed slots 0..count-1. The saved time is ignored,
     * and all food is placed on the floor.
     */
    public final void load(DataInputStream in) throws Exception {
        reset();
        in.readLong();
        foodStock = in.readInt();
        foodCount = in.readInt();
        oxygen = in.readInt();
        aquaHealth = in.readInt();
        level = in.readInt();
        fishCount = in.readInt();
    	// Fish are packed from slot 0, so the range is 0..count-1, or -1 when empty, which no loop
    	// enters.
    	maxSlot = fishCount - 1;

        if (fishCount != 0) { 
	        for (int slot = 0; slot<fishCount; slot++) {
                byte t = fishType[slot] = in.readByte();
                // A type at or beyond Config.kindCount stops the load with an exception.
                if (t >= Config.kindCount) {
                	throw (new Exception("Invalid data"));
                }
                fishFullness[slot] = in.readInt();
                fishHunger[slot] = in.readInt();
                fishAge[slot] = in.readInt();
                fishEnergy[slot] = in.readInt();
                // initFish runs after the saved values are read; it replaces position and motion
                // but keeps hunger, fullness, age and energy.
                initFish(slot, t);
	        }
        }
        if (foodCount > 0) {
        	System.out.println(foodCount);
        	int i = 0;
        	// Every eighth record opens a new block as its anchor and does not count toward
        	// foodCount. For example, a foodCount of 14 reads 16 records into two blocks.
        	for (int c = 0; c < foodCount;) {
				foodX[i] = in.readInt();
				in.readInt();
				// The saved y is dropped, and the entry is placed between 226 and 234 pixels.
				foodY[i] = (230+(random.nextInt()%5))<<8;
        		if (i%8 == 0) {
        			foodCursor+=8;
        		} else {
        			foodBlockCount[i>>3]++;
        			c++;
        		}
        		i++;
        	}
			foodLimit = foodCursor;
        }
    }
    
    // Loads a saved aquarium and catches up the simulation for the time the game was closed.
    public final void restore(DataInputStream in) throws IOException {
    	// A clock earlier than the saved time counts as no offline time.
    	reset();
		long oldTime = in.readLong();
		int offlineSeconds = 0;
		if (now > oldTime) {
			offlineSeconds = (int)((now - oldTime)/1000);
		}

        foodStock = in.readInt();
        foodCount = in.readInt();
        oxygen = in.readInt();
        aquaHealth = in.readInt();
        level = in.readInt();
        fishCount = in.readInt();
		maxSlot = fishCount - 1;
        if (fishCount > 0) {
            // aquaLast and aquaCur are ecology before and after the offline time, in 0..128. The
            // hunger drain uses their sum, e.g. an hour with 128 and 64 gives 3600 * 64 >> 11 =
            // 112.
            int aquaLast = Math.min(oxygen, aquaHealth) >> 11;	// / 2048
            // Oxygen moves by the per-second formula times the offline seconds, then is clamped;
            // an hour at level 2 with 3 fish adds 3600 * 8 = 28800.
            oxygen+= offlineSeconds*(((level - (level < 4 ? 1 : 0)) * 5 - fishCount) << 2);
            if (oxygen > 0x40000) {
        		oxygen = 0x40000;
        	} else if (oxygen < 0x800) {
        		oxygen = 0x800;
        	}

    		// Water health drops by one unit per fish for each 32 seconds; an hour with 3 fish
    		// removes 10800 >> 5 = 337.
    		if ((aquaHealth-=offlineSeconds*fishCount >> 5) < 0) {
    			aquaHealth = 0;
    		}
            int aquaCur = Math.min(oxygen, aquaHealth) >> 11;
            int lastEcologyDec = (offlineSeconds * (256-aquaLast-aquaCur))>> 11;
            System.out.println("aqua last health: "+aquaLast);
            System.out.println("aqua cur health: "+aquaCur);
            System.out.println("Ecology dec: "+lastEcologyDec);

			int power[] = new int[fishCount];
			int savedAge[] = new int[fishCount];
			int powerSum = 0;
			int hungryCount = 0;
	        for (int slot = 0; slot<fishCount; slot++) {
        		byte t = fishType[slot] = in.readByte();
        		fishFullness[slot] = in.readInt();
        		fishHunger[slot] = in.readInt();
                savedAge[slot] = in.readInt();
        		fishEnergy[slot] = in.readInt();
                initFish(slot, t);
                // Fullness falls by half a unit per offline second. Fish left below 0x34800 get a
                // power like steerFish's, based on their saved age, and share the saved food.
                fishFullness[slot]-=offlineSeconds>>1;
                if (fishFullness[slot] < 0x34800) {
                	int tmp = fishEnergy[slot] << fishWeight[t];
                    power[slot] = savedAge[slot] > fishGrowAge[slot] ? tmp : tmp - ((fishGrowAge[slot] - savedAge[slot]) >> 16);
                    powerSum+=power[slot];
                    fishFeeding[slot] = true;
                    hungryCount++;
                }
				// Age moves on by the offline seconds only after the power has used the saved age.
				fishAge[slot] = savedAge[slot] + offlineSeconds;
			}
System.out.println("Recalc fish replete");
System.out.println("Food Count before: "+foodCount);
System.out.println("Power sum: "+powerSum);
System.out.println("Hungry Count: "+hungryCount);

			// share the remaining food between the hungry fish by their power
			int foodUnits = foodCount << 11;
			// Each particle is worth 2048 fullness, as when eaten live. In each round every hungry
			// fish takes its power share of the units left at the round's start, capped at what
			// fills it; full fish drop out and their power leaves the sum. For example, 3
			// particles (6144 units) and powers 300 and 100 give 4608 and 1536, using all the
			// food.
			while (foodCount > 0 && hungryCount > 0) {
				int overflow = 0;
				int foodTotal = foodUnits;
				for (int i=0; i<fishCount; i++) {
					if (fishFeeding[i]) {
						int part = Math.min((0x40000-fishFullness[i]), (int) ((long) power[i] * foodTotal / powerSum));
System.out.println(power[i]);
System.out.println("part: "+part);
                        // foodCount follows the remaining units, rounded down.
                        foodCount = (foodUnits = foodUnits-part) >> 11;
                        if ((fishFullness[i]+=part) >= 0x40000) {
                        	hungryCount--;
                        	fishFeeding[i] = false;
                        	overflow+=power[i];
                        }
					}
				}
System.out.println("Food count: "+foodUnits);
				powerSum -=overflow;
			}
System.out.println("Done");

            for (int slot = 0; slot<fishCount; slot++) {
            	// Hunger is rebuilt from age modulo 10485. A remainder of 0 gives full hunger; up
            	// to 8738 it falls from near full to a third; beyond that it climbs again while
            	// the fish rests. For example, 1000 gives 242141 and 10000 gives 213581 with
            	// resting. The offline ecology drain is taken off last.
            	int bit = fishAge[slot] % 10485;
            	if (bit == 0) {
            		fishHunger[slot]= 0x40000;
            	} else if (bit < 8738) {
            		fishHunger[slot]= 0x15555 + (8738 - bit)*20;
            	} else {
            		fishHunger[slot]= 0x15555 + (bit - 8738)*100;
            		fishAction[slot] = 4;
            	}
                fishHunger[slot] = (int)(fishHunger[slot] - lastEcologyDec);
            }
        }
        // Food not yet on the floor sinks 4 pixels per offline second. Food that passes 225 pixels
        // lands between 226 and 234 pixels; the rest gets a new fall speed. Blocks are rebuilt as
        // in load.
        if (foodCount > 0) {
        	System.out.println(foodCount);
        	int i = 0;
        	for (int c = 0; c < foodCount;) {
				foodX[i] = in.readInt();
				foodY[i] = in.readInt();
				if (foodY[i] < 0xE100) {
					foodY[i] += (offlineSeconds << 10);
					if (foodY[i] > 0xE100) {
						foodTimer[i] = 0;
						foodY[i] = (230-(random.nextInt()%5)) << 8;
					} else {
						foodTimer[i] = 36 + ((random.nextInt() & 0x7fffffff) % 36);
					}
				}
				if (i%8 == 0) {
        			foodCursor+=8;
        		} else {
        			foodBlockCount[i>>3]++;
        			c++;
        		}
        		i++;
        	}
			foodLimit = foodCursor;
        }
    }

    /**
     * Sums whole days of age of living fish, divides by 10, adds a tenth of Game.moneySpent and
     * scales the result by ecology out of 0x40000. For example, ages of 20 and 15 days with 500
     * spent and half ecology give (3 + 50) / 2 = 26.
     */
    public final int computeRating() {
        int ratingAge = 0;
        for (int i=minSlot; i<=maxSlot; i++) {
        	if (fishEnergy[i] > 0) {
        		ratingAge+= fishAge[i]/86400;
        	}
        }
        ratingAge/=10;
        ratingAge+=Game.moneySpent / 10;
        return ecology * ratingAge / 0x40000;
    }
    
    public final void handleInput() {
        // Soft key 1 toggles feeding; clearing the flag makes one press act only once.
        if (KeyHandler.softKey1) {
        	KeyHandler.softKey1 = false;
        	if (!feeding) {
        		startFeeding();
        	} else {
        		feeding = false;
        	}
        }
        
        // While feeding, one key acts per call in the order left, right, fire, up, down, and map
        // scrolling through the other branch is off. Preview ignores left and right and moves the
        // box with up and down because its view is turned.
        if (feeding) {
			if (KeyHandler.left && !preview) {
				moveBox(-2);
			} else
			if (KeyHandler.right && !preview) {
				moveBox(2);
			} else
			if (KeyHandler.fire) {
				dispenseFood();
			} else
			if (KeyHandler.up) {
				if (preview) {
					moveBox(-2);
				} else {
					tileMap.scroll(0, -2);
				}
			} else
			if (KeyHandler.down) {
				if (preview) {
					moveBox(2);
				} else {
					tileMap.scroll(0, 2);
				}
			}
			
			return;
        }
        
        // The arrow keys and the diagonal keys 1, 3, 7 and 9 scroll by their hold counters, so
        // holding right scrolls by 1, 2, 3 and so on over successive calls; only one key acts per
        // call.
        if (!preview) {
			if (KeyHandler.left) {
				tileMap.scroll(-++leftKeyTicks, 0);
				return;
			}
			
			if (KeyHandler.right) {
				tileMap.scroll(++rightKeyTicks, 0);
				return;
			}
			
			if (KeyHandler.up) {
				tileMap.scroll(0, -++upKeyTicks);
				return;
			}
			
			if (KeyHandler.down) {
				tileMap.scroll(0, ++downKeyTicks);
				return;
			}
			
			if (KeyHandler.key7) {
				tileMap.scroll(-++leftKeyTicks, ++downKeyTicks);
				return;
			}
			
			if (KeyHandler.key9) {
				tileMap.scroll(++rightKeyTicks, ++downKeyTicks);
				return;
			}
			
			if (KeyHandler.key1) {
				tileMap.scroll(-++leftKeyTicks, -++upKeyTicks);
				return;
			}
			
			if (KeyHandler.key3) {
				tileMap.scroll(++rightKeyTicks, -++upKeyTicks);
				return;
			}
			
			// The counters reset only when no scroll key is down.
			downKeyTicks = 0;
			upKeyTicks = 0;
			rightKeyTicks = 0;
			leftKeyTicks = 0;
        }
    }
}
