import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

/**
 * Each instance is one actor. Positions use 12 fractional bits, so one tile is 4096 units and posX
 * >> 12 is the tile column. The static fields are shared game state, and self is the actor the
 * others compare against.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {

	public static String titleText;

	public static String subtitleText;

	public static String footerText;

	public static int cameraX;

	public static int cameraY;

	public static boolean repaintFlag = false;

	public static GameCanvas self;

	public static int phase;

	public static boolean gameOver = false;

	public static boolean paused;

	public static int clientHeight;

	public static int cameraOffsetX;

	public static int gameMode;

	public static int currentArea;

	public static int clientWidth;

	public static int animFrame3;

	public static int cameraLeft;

	public static int maxEnergy;

	public static Image[] images;

	public static int stage;

	public static int gameState;

	public static short[] keyBuffer = new short[16];

	public static int deaths;

	public static int announceIndex;

	public static boolean suspended;

	public static int animFrame;

	public static int frameCounter;

	public static int offsetY;

	public static Image backBuffer = Image.createImage(128, 140);

	public static int lastKey = -1;

	public static int tickCount;

	public static int animPhase;

	public static int actionCode;

	public static int dataOffset;

	public static int controlState;

	public static int spawnCounter;

	public static int hoverIndex;

	public static GameCanvas[] activeObjects;

	public static boolean demoMode;

	public static boolean hReverse;

	public static boolean isPaused;

	public static int heldKeys;

	public static int pressedKeys;

	public static ByteArrayInputStream[] soundStreams;

	public static String[] soundTypes = {"audio/x-tone-seq", "audio/x-wav", "audio/midi"};

	private static byte[][] soundData = new byte[3][];

	private static String levelName;

	public static byte[][] frameData = new byte[30][];

	public static byte[][][] frameParts = new byte[30][][];

	public static short[][][] animFrames = new short[30][][];

	public static int[] frameCounts = new int[30];

	public int spriteType;

	public int flags;

	public int posX;

	public int posY;

	public int carRotation;

	public int state;

	public int subState;

	public int actorHealth;

	public int stateTimer;

	public static boolean debugMode = false;

	public int kind;

	public int attackTimer;

	public int[] params;

	public GameCanvas target;

	private boolean canStepTo(int dir) {
		// bit 0 clear steps right, set steps left
		int tileX = posX >> 12;
		int nextX = tileX + ((dir & 1) == 0 ? 1 : -1);
		int tileY = posY >> 12;
		if (getTileAt(tileX, tileY) != 1)
			return false;
		if (getTileAt(nextX, tileY) == 5)
			return false;
		return true;
	}

	private boolean snapToWall() {
		// The + 0x800 rounds to the nearest tile, and facing left looks one tile back. For
		// example, posX 0x5900 gives (0x6100 >> 12) = 6.
		int wallX = (posX + 0x800 >> 12) + ((flags & 0x1) == 0 ? 0 : -1);
		if (getTileAt(wallX, posY >> 12) == 5) {
			if ((flags & 0x1) == 0)
				posX = (wallX << 12) - 2560;
			else
				posX = (wallX << 12) + 2560 + 4096;
			// This clears bit 25 (0x2000000), which updateTargeting sets each tick.
			flags &= 0xfdffffff;
			return true;
		}
		return false;
	}

	/**
	 * This returns true only while standing on tile type 1. On tile type 5 it restores the
	 * position saved in params[0] and params[1].
	 */
	private boolean checkRespawn() {
		int tileX = posX >> 12;
		int tileY = posY >> 12;
		if (getTileAt(tileX, tileY) == 5) {
			posX = params[0];
			posY = params[1];
			stateTimer = 15;
			setStateWithVars(47, 15, 0);
			return false;
		} else if (getTileAt(tileX, tileY) != 1) {
			if (!tryFall()) {
				flags &= ~0xc00;
				params[2] = posY;
				checkEdgeTurn();
			}
			return false;
		} else
			return true;
	}

	private void updateGrab() {
		boolean leftHeld = params[23] == 0 && (heldKeys & 0x1012) != 0;
		boolean rightHeld = params[23] == 0 && (heldKeys & 0x2048) != 0;
		boolean upHeld = params[23] == 0 && (heldKeys & 0x404) != 0;
		// && binds tighter than ?:. When params[23] is nonzero both results are false anyway, so
		// this is the held key in the facing direction.
		boolean wantTurn = params[23] == 0 && (flags & 0x1) != 0 ? leftHeld : rightHeld;
		flags &= ~0xc00;
		switch (subState) {
		case 0:
			setFrame(47);
			params[21] = 0;
			if (upHeld && isSolidColumn(posX, posY))
				subState = 1;
			else if (leftHeld && canStepTo(1)) {
				setStateWithVars((flags & 0x1) != 0 ? 47 : 48, 0xf, 3);
				flags |= 0x1;
			} else if (rightHeld && canStepTo(0)) {
				setStateWithVars((flags & 0x1) == 0 ? 47 : 48, 0xf, 3);
				flags &= ~0x1;
			}
			if (stateTimer < 0) {
				if (stateTimer < -5) {
					flags &= ~0x400;
					flags |= 0x800;
				}
				posY += stepVar(3, 0x800, 64);
				checkRespawn();
			}
			break;
		case 1:
			params[22] = 0;
			setFrame(49);
			if (isSolidColumn(posX, posY)) {
				flags |= 0x400;
				flags &= ~0x800;
				if (checkPitBelow()) {
					// This snaps to the tile top and lifts by 2816. For example, posY 0x7A00
					// becomes 0x7000 - 0xB00 = 0x6500.
					posY = (posY & 0xfffff000) - 2816;
					setStateWithVars(50, 4, 0);
				} else if (!upHeld) {
					setStateWithVars(47, 0xf, 0);
					stateTimer = 11;
					params[3] = 0;
				}
			} else {
				stateTimer = 15;
				flags &= 0xfdffffff;
				params[3] = 0;
				posY = params[1];
				setStateWithVars(47, 0xf, 0);
			}
			break;
		case 3:
			// Only bit 0 of flags is read by canStepTo, so the whole word can be passed.
			if (canStepTo(flags)) {
				if (params[21] == 1)
					wantTurn |= upHeld;
				setFrame(17);
				if (snapToWall() || !wantTurn) {
					setStateWithVars(47, 0xf, 0);
					stateTimer = 11;
					params[3] = 0;
					return;
				}
			} else if (snapToWall()) {
				setStateWithVars(47, 0xf, 0);
				stateTimer = 11;
				params[3] = 0;
				return;
			} else {
				flags &= ~0xc00;
				state = 7;
				if ((heldKeys & 0x404) != 0)
					subState = 1;
				else {
					subState = 3;
					params[2] = posY;
					// This is the same jump setup as case 2 in updateLanding. It sets the start Y,
					// params[3] = -128 and a horizontal ±2304 by facing, so keep both in step.
					params[3] = -128;
					params[4] = (flags & 0x1) == 0 ? 2304 : -2304;
					params[18] = 0;
				}
				// This runs the new state in the same tick.
				updateLanding();
			}
			break;
		default:
			break;
		}
	}

	private void updateLanding() {
		flags &= ~0xc00;
		setFrame(8 + subState);
		int tileX = posX + 2048 >> 12;
		int tileY = posY >> 12;
		if (subState == 4 && attackTimer == 2) {
			// 999 is a sentinel meaning no clear path was found.
			int jumpDir = 999;
			if ((flags & 0x1) != 0) {
				if (isClearPath(tileX - 1, tileX - 2, tileY + 1, tileY))
					jumpDir = -1;
				else if (isClearPath(tileX + 0, tileX - 1, tileY + 1, tileY))
					jumpDir = -2;
			} else if (isClearPath(tileX + 0, tileX + 1, tileY + 1, tileY))
				jumpDir = 1;
			else if (isClearPath(tileX - 1, tileX + 0, tileY + 1, tileY))
				jumpDir = 2;
			if (jumpDir != 999) {
				// Subtraction binds before the shift, so this is (tileX - jumpDir) << 12. For
				// example, 10 - (-1) gives 11 << 12 = 45056.
				posX = tileX - jumpDir << 12;
				state = 9;
				subState = 0;
				updateClimb();
				updateFrame();
				return;
			}
			setScrollSpeed(10);
		}
		// This is sampled before any subState change below, so it refers to the frame chosen
		// above.
		boolean onGround = isAtLastFrame();
		int frontX;
		if ((flags & 0x1) != 0)
			frontX = tileX - 3;
		else
			frontX = tileX + 2;
		if ((flags & 0x1) != 0) {
			if (subState == 0 && isClearPath(frontX - 1, frontX - 0, tileY - 4, tileY - 5)) {
				// This places the actor 3840 units (0.9375 tile) into the row. The subState 1
				// branch adds one more tile.
				posY = (tileY << 12) + 3840;
				state = 8;
				subState = 1;
				flags &= 0xfdffffff;
				return;
			}
			if (subState == 1 && isClearPath(frontX - 0, frontX + 1, tileY - 3, tileY - 4)) {
				posY = (tileY << 12) + 4096 + 3840;
				state = 8;
				subState = 1;
				updateSlide();
				return;
			}
		} else {
			if (subState == 0 && isClearPath(frontX + 0, frontX - 1, tileY - 4, tileY - 5)) {
				posY = (tileY << 12) + 3840;
				state = 8;
				subState = 1;
				flags &= 0xfdffffff;
				return;
			}
			if (subState == 1 && isClearPath(frontX - 0, frontX - 1, tileY - 3, tileY - 4)) {
				posY = (tileY << 12) + 4096 + 3840;
				state = 8;
				subState = 1;
				updateSlide();
				return;
			}
		}
		if (subState != 4 && tryClimb(false))
			return;
		if (isSolidColumn(posX, posY)) {
			state = 15;
			// With gameState 0, the grab starts in subState 3, and params[21] = 1 lets up also
			// count as continuing.
			if (gameState == 0) {
				subState = 3;
				params[21] = 1;
			} else
				subState = 1;
			updateGrab();
			return;
		}
		if (isSolid(frontX, tileY) || isSolid(frontX, tileY - 1)) {
			posX = tileX << 12;
			if (!tryFall()) {
				setFrame(3);
				state = 4;
				subState = 0;
			}
			return;
		}
		// subStates 0 to 2 advance only when the current animation has ended.
		if (onGround) {
			switch (subState) {
			case 0:
				subState = 1;
				break;
			case 1:
				subState = 2;
				break;
			case 2:
				subState = 3;
				params[2] = posY;
				params[3] = -128;
				params[4] = (flags & 0x1) == 0 ? 2304 : -2304;
				params[18] = 0;
				break;
			case 3:
				posX += stepVar(4, 0, (flags & 0x1) == 0 ? -128 : 128);
				posY += stepVar(3, 2048, 128);
				// 9984 is added before the shift, which probes 2.4375 tiles below.
				int probeY = posY + 9984 >> 12;
				int probeX = posX + ((flags & 0x1) != 0 ? -9728 : 5632);
				if (isRowClear(probeX, probeY) || isRowClear(probeX, (posY >> 12) + 1))
					checkEdgeTurn();
				else if (Math.abs(params[4]) < 1280) {
					params[4] = 0;
					state = 1;
					updateWalk();
				} else if (params[18] > 3)
					flags |= 0x800;
				break;
			case 4:
				if (actorHealth <= 0)
					state = 3;
				else if (!checkGroundDrop()) {
					state = 4;
					subState = 0;
					params[22] = (flags & 0x1) == 0 ? 1536 : -1536;
				}
				break;
			default:
				break;
			}
		}
	}

	private void updateSlide() {
		flags &= ~0xc;
		setFrame(14 + subState);
		if (isAtLastFrame())
			subState++;
		if (subState == 3) {
			state = 4;
			subState = 0;
		}
	}

	private void updateClimb() {
		flags |= 0x800;
		flags &= ~0x40c;
		if (subState == 0) {
			setFrame(32);
			if (isAtLastFrame())
				subState = 1;
		} else {
			setFrame(33);
			if ((pressedKeys & 0x404) != 0 || isPressedDirection(false)) {
				flags ^= 0x1;
				flags &= ~0xc00;
				setStateWithVars(34, 4, 0);
			} else if ((pressedKeys & 0x900) != 0 || isPressedOpposite(false)) {
				flags &= ~0xc00;
				flags ^= 0x1;
				// Facing is flipped to try climbing the other way. If that fails, facing is
				// restored and the actor drops 1.5 tiles down and 1.25 tiles forward, with fall
				// data reset.
				if (!tryClimb(true)) {
					flags ^= 0x1;
					posX += (flags & 0x1) == 0 ? 5120 : -5120;
					posY += 6144;
					params[2] = posY;
					params[3] = 0;
					params[4] = 0;
					params[18] = 0;
					state = 1;
					updateWalk();
				}
			}
		}
	}

	private void updateWallHang() {
		flags &= ~0xc;
		// This snaps within the tile, to 0.25 tile facing right or 0.75 tile facing left. For
		// example, 0x5A00 facing right gives 0x5400.
		posX = (posX & 0xfffff000) + ((flags & 0x1) == 0 ? 1024 : 3072);
		int tileX = posX >> 12;
		int tileY = posY >> 12;
		// This is false only when all three tiles above are type 4.
		boolean holeFree = getTileAt(tileX, tileY - 1) != 4 || getTileAt(tileX, tileY - 2) != 4
				|| getTileAt(tileX, tileY - 3) != 4;
		if ((heldKeys & 0x404) != 0) {
			flags |= 0x400;
			flags &= ~0x800;
			if (!holeFree)
				setFrame(26);
			params[3] = 0;
		} else if ((heldKeys & 0x900) != 0) {
			flags |= 0x800;
			flags &= ~0x400;
			setFrame(28);
			params[3] = 0;
		} else {
			if (isInputActive(false, flags ^ 0x1)) {
				posY += 5888;
				posX = (posX & 0xfffff000) + 2048;
				flags ^= 0x1;
				flags &= ~0xc00;
				state = 7;
				subState = 1;
				updateLanding();
				return;
			}
			// && binds first, so with kind 26 or 28 this waits for the animation to end.
			if (kind != 26 && kind != 28 || isAtLastFrame()) {
				setFrame(27);
				if (stateTimer <= 0) {
					flags &= ~0x400;
					flags |= 0x800;
					posY += stepVar(3, 0x800, 64);
					// tileY is refreshed so the ledge and wall checks below use the new row. posX
					// is unchanged here.
					tileY = posY >> 12;
				}
			}
		}
		int nearX = tileX;
		int farX = tileX;
		if ((flags & 0x1) == 0) {
			nearX--;
			farX -= 2;
		} else {
			nearX++;
			farX += 2;
		}
		if ((heldKeys & 0x404) != 0 && isClearPath(tileX, nearX, tileY - 3, tileY - 4)) {
			posX = farX << 12;
			posY = (tileY << 12) + 4096 + 3840;
			state = 8;
			subState = 1;
			flags &= ~0xc00;
			updateSlide();
			return;
		}
		if (holeFree && kind != 28) {
			setFrame(27);
			return;
		}
		if (getTileAt(tileX, tileY) != 4) {
			if ((flags & 0x1) == 0)
				posX -= 4096;
			else
				posX += 2048;
			posY += 10240;
			if (!tryFall()) {
				params[2] = posY;
				snapToGround();
				checkEdgeTurn();
			}
			flags &= ~0xc00;
		}
	}

	private void updateAction(int action) {
		params[22] = 0;
		switch (action) {
		case 1:
			setScrollSpeed(20);
			snapToGround();
			setAttack(41, 8);
			break;
		case 2:
			if (state == 7) {
				// posX is shifted temporarily to ground-snap at the probe column, then restored,
				// so only posY changes.
				int offset = (flags & 0x1) == 0 ? 5632 : -9728;
				posX += offset;
				snapToGround();
				posX -= offset;
				posY -= 5888;
				subState = 4;
				break;
			}
			setScrollSpeed(10);
			if (actorHealth > 0) {
				setStateWithVars(1, 4, 0);
				break;
			}
			setAttack(41, 8);
			break;
		case 6:
			if (!tryFall())
				if (actorHealth <= 0)
					setAttack(2, 8);
				else {
					setStateWithVars(53, 4, 0);
					playSound(6);
				}
			break;
		case 7:
			if (!tryFall()) {
				if (actorHealth <= 0)
					setAttack(25, 8);
				else {
					setStateWithVars(25, 4, 0);
				}
				playSound(6);
			}
			break;
		case 13:
			// The inner else pairs with the state test. The last else pairs with the health test.
			if (actorHealth <= 0)
				if (state == 4 || state == 5 || state == 6) {
					setAttack(43, 8);
				} else {
					params[2] = posY;
					params[3] = 0;
					params[4] = 0;
					params[18] = 0;
					state = 1;
					updateWalk();
				}
			else
				params[8] = 10;
			break;
		case 15:
		case 16:
			if (actorHealth <= 0) {
				if (!tryFall())
					setAttack(2, 8);
				break;
			}
			if (state == 15) {
				int delay;
				if (params[23] > 0) {
					delay = 1;
					params[23] = 8;
					params[2] = posY;
					params[3] = 0;
					params[4] = 0;
				} else
					delay = 15;
				setStateWithVars((flags & 0x1) == 0 ? 46 : 46, delay, 0);
				params[3] = 0;
				playSound(6);
			} else if (state != 0) {
				// Action 15 gives 6 or 7 from bit 0 of params[8]. Action 16 gives 0.
				params[8] = action == 15 ? (params[8] & 0x1) + 6 : 0;
				playSound(6);
			}
			break;
		default:
			break;
		}
		if (actorHealth <= 0)
			playSound(-1);
	}

	private void updateTargeting() {
		flags |= 0x2000000;
		if (updateByState())
			return;
		switch (state) {
		case 4:
			if (stage == 6)
				carRotation = 0;
			if (self.posX < posX)
				flags &= ~0x1;
			else
				flags |= 0x1;
			setFrame(9);
			break;
		case 5:
			carRotation = 0;
			if (self.posX < posX)
				flags &= ~0x1;
			else
				flags |= 0x1;
			setFrame(9);
			break;
		case 6:
			carRotation = 2;
			switch (subState) {
			case 0:
				setFrame(9);
				if (self.state == 13 && self.subState == 5)
					subState = 1;
				break;
			case 1:
				setFrame(10);
				if (getTileAt(posX >> 12, posY >> 12) == 3)
					subState = 2;
				break;
			case 2:
				setFrame(14);
				if (getTileAt(posX >> 12, posY >> 12) != 3 && isAtLastFrame()) {
					subState = 3;
					stateTimer = 10;
				} else if (self.subState == 6)
					state = 8;
				break;
			case 3:
				animFrame3 = -1;
				setFrame(10);
				break;
			default:
				break;
			}
			break;
		case 8:
			setFrame(0);
			posY += 768;
			// The actor sinks 768 units per tick until it passes 51968 minus offsetY, which is
			// 12.6875 tiles.
			if (posY > 51968 - GameCanvas.offsetY) {
				phase = 2;
				startLevel(1, 3);
			}
			break;
		}
	}

	private void resolveOverlap(int mode) {
		if (mode == 0)
			return;
		int range = params[22];
		// Overlap means within 2 tiles vertically and under params[22] horizontally.
		boolean inRange = Math.abs(self.posY - posY) < 8192 && Math.abs(posX - self.posX) < range;
		if (inRange) {
			if (self.spriteType == 196608 && self.state == 1) {
				stateTimer = 7;
				state = 7;
				return;
			}
			if (self.spriteType == 458754
					&& (self.state == 1 || self.state == 7 && self.subState >= 2 && self.subState <= 4)) {
				unregisterUnit(target);
				stateTimer = 20;
				applyAction(40, 15);
				return;
			}
			// The sign follows the side self is on, so it is pushed away. For example, posX 40000,
			// self at 38000 and range 6000 put self at 34000.
			if (self.posX < posX)
				range = -range;
			// Mode 1 moves self first. If self has no clear space below, mode 2 moves this actor
			// instead. If neither fits, both stay.
			if (mode == 1) {
				int savedX = self.posX;
				self.posX = posX + range;
				if (!self.isClearBelow()) {
					self.posX = savedX;
					mode = 2;
				} else
					self.tryFall();
			}
			if (mode == 2) {
				int savedX = posX;
				posX = self.posX - range;
				if (!isClearBelow()) {
					posX = savedX;
					return;
				}
				tryFall();
			}
		}
	}

	private void updateWander(boolean immediate) {
		// patrols between params[14] and params[15]
		switch (subState) {
		case 0:
		case 1:
			if (subState == 1)
				flags |= 0x1;
			else
				flags &= ~0x1;
			setFrame(36);
			if (stateTimer <= 0) {
				// For this spriteType a negative timer keeps it waiting. Case 4 sets -1 timers, so
				// it then stands still indefinitely.
				if (stateTimer != 0 && spriteType == 10027014)
					break;
				if (subState == 1) {
					flags &= ~0x1;
					params[6] = 2;
				} else {
					flags |= 0x1;
					params[6] = 3;
				}
				subState = 6;
				setFrame(62);
			}
			break;
		case 2:
			if (posX >= params[15]) {
				subState = 0;
				stateTimer = params[17];
				break;
			}
			flags |= 0x4;
			setFrame(params[20]);
			break;
		case 3:
			if (posX <= params[14]) {
				subState = 1;
				stateTimer = params[16];
				break;
			}
			flags |= 0x4;
			setFrame(params[20]);
			break;
		case 4:
			setFrame(params[19]);
			// A changed row collapses both patrol bounds to the current x, with timers set to -1.
			if (params[18] != posY) {
				params[14] = posX;
				params[15] = posX;
				params[16] = -1;
				params[17] = -1;
			}
			if (immediate)
				if (posX < params[15]) {
					subState = 2;
				} else {
					subState = 0;
					stateTimer = params[17];
				}
			else if (posX > params[14]) {
				subState = 3;
			} else {
				subState = 1;
				stateTimer = params[16];
			}
			break;
		case 6:
			flags |= 0x4;
			setFrame(params[21]);
			if (isAtLastFrame())
				subState = params[6];
			break;
		}
	}

	private void updateAttack() {
		// This is reset every call, to 18 tiles.
		params[29] = 0x12000;
		switch (subState) {
		case 0:
			setFrame(5);
			faceTarget(self);
			if (stateTimer <= 0)
				if (isNear(self, params[29]))
					subState = 1;
				else {
					state = 4;
					subState = 4;
				}
			break;
		case 1:
			// Within 6 tiles the attack starts at once.
			if (isNear(self, 24576)) {
				state = 6;
				subState = 0;
				stateTimer = 1;
			} else if (!isNear(self, this.params[29])) {
				state = 4;
				subState = 4;
			} else if (hasFloorAhead(3, 2, true)) {
				flags |= 0x4;
				setFrame(6);
			} else {
				state = 4;
				subState = 4;
			}
			break;
		default:
			break;
		}
	}

	private int getThreatLevel() {
		// debugMode is consumed, so it suppresses only one check.
		if (debugMode) {
			debugMode = false;
			return 0;
		}
		// No threat while self has a target, has no health, or is kind 21 to 23.
		if (self.target != null || self.actorHealth <= 0)
			return 0;
		int otherKind = self.kind;
		if (otherKind == 21 || otherKind == 22 || otherKind == 23)
			return 0;
		if (kind == 6 || kind == 4 || otherKind == 14 || otherKind == 15 || otherKind == 16 || otherKind == 32
				|| otherKind == 33 || otherKind == 34 || otherKind == 9 || otherKind == 10 || otherKind == 11
				|| otherKind == 97 || otherKind == 47 || otherKind == 48 || otherKind == 47 || otherKind == 17
				|| otherKind == 49 || otherKind == 47 || otherKind == 85)
			return 2;
		return 1;
	}

	private void updateSpot() {
		int percent = nextPercent();
		if (percent < params[32] && isAhead(self) && hasFloorAhead(2, 1, false)) {
			state = 6;
			subState = 2;
		}
	}

	/**
	 * This walks steps tiles in the facing direction, or the opposite when reverse is set. Each
	 * tile needs ground in the row below and height clear tiles above. Then every tile within
	 * ±params[10] of the end position must be ground.
	 */
	private boolean hasFloorAhead(int steps, int height, boolean reverse) {
		int tileX = posX >> 12;
		int dirStep = -1;
		if ((flags & 0x1) == 0)
			dirStep = 1;
		int rowY = (posY >> 12) + 1;
		if (reverse)
			dirStep = -dirStep;
		for (int step = 0; step < steps; step++) {
			// tileX advances before the test, so the first tile checked is the neighbour.
			if (!isGroundTile(tileX += dirStep, rowY))
				return false;
			for (int rise = 1; rise <= height; rise++)
				if (isSolid(tileX, rowY - rise))
					return false;
		}
		int span = steps << 12;
		int endPos = posX + (dirStep == 1 ? span : -span);
		// For example, posX 0x5800 facing right with 3 steps gives endPos 0x8800. With params[10]
		// 0x800 that checks tiles 8 and 9.
		int minTile = endPos - params[10] >> 12;
		int maxTile = endPos + params[10] >> 12;
		for (int tile = minTile; tile <= maxTile; tile++)
			if (!isGroundTile(tile, rowY))
				return false;
		return true;
	}

}
