import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
	public static String titleText, subtitleText, footerText;
	public static int frameCounter;
	public static boolean flashFlag = false;
	public static boolean paused = false;
	public static boolean busy = false;
	public static GameCanvas player;
	public static int phase;
	public static boolean gameOver = false;
	public static int blinkCounter2 = 0;
	public static boolean paused2;
	public static int dirtyFlags;
	public static int lastKey;
	public static int menuTimer2, bgResId, cameraLeft;
	public static int announceIndex, score;
	public static int animFrame3, bestScore2, spawnTimer, coinCount;
	public static int frameCounter2;
	public static GameCanvas entities[];
	public static int entityCount2;
	public static GameCanvas actors[];
	public static byte tileData[];
	public static byte tileData2[];
	public static int cameraX2;
	public static Image spriteImages[];
	public static Image fontImages[];
	public static int currentArea, gameState, bonusLevel;
	public static short keyBuffer[] = new short[16];
	public static int actionCode;
	public static int bobOffsetX, bobOffsetY;
	public static int scrollOffset;
	public static boolean hasBonus;
	public static int cameraTargetY, cameraX, cameraY2;
	public static int maxEnergy;
	public static int cameraOffsetX, offsetY, cameraOffsetY;
	public static Image backBuffer;
	public static int animFrame;
	public static boolean hudVisible;
	public static int dataOffset, endOffset, checkpoint;
	public static int menuIndex, maxUpgrade, bonus, cursorY, ammo, inputCount;
	public static int fixedCamX, bonusTimer;
	public static int[] menuItems;
	public static int highScore;
	public static long startTime;
	public static ByteArrayInputStream soundStreams[];
	public static String mimeTypes[] = {"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
	private static byte tileData3[][] = new byte[3][];
	public static byte frameSpriteData[][] = new byte[50 - 20][];
	public static byte frameMasks[][] = new byte[50 - 20][];
	public int spriteType, flags, actorId, carRowB, posX, posY;
	public int velX, velY, carRotation, state, subState;
	public int actorHealth, stateTimer, homeDx, blinkCounter, animFrame2, kind, attackTimer;
	public int actionRepeat;
	public int bounds[] = new int[4];
	public int params[];
	public GameCanvas target;
	public GameCanvas neighbors[] = new GameCanvas[3];
	public static GameCanvas cameraTarget;
	public static boolean gameOver2;
	public static int bonusTimer2;
	public static boolean fastMode;
	public static int lastInput;

	/* Advances the current animation by one tick once the frame's delay has elapsed. */
	private void updateFrame()
	{
		// Negative animFrame2 or actionRepeat means no animation runs. A delay of 0 holds the
		// frame forever.
		if (animFrame2 < 0 || actionRepeat < 0) { return; }
		if ((flags & 0x20000000) != 0) { return; }
		int delay;
		if ((delay = readModuleNibble(animFrame2, kind, attackTimer)) == 0) { return; }
		actionRepeat++;
		if ((delay > actionRepeat)) { return; }
		actionRepeat = 0;
		// After the last frame, the animation wraps to frame 0 and movement stops.
		if ((++attackTimer >= moduleLength(animFrame2, kind)))
		{
			attackTimer = 0; velX = velY = 0;
			return;
		}
		if ((flags & (0x02000000)) != 0) { advanceFrame(); }
	}

	private void copyBounds(int dst[])
	{
		System.arraycopy(bounds, 0, dst, 0, 4);
	}

	private int[] boundsWithPadding(int pad)
	{
		int out[] = new int[4];

		// A positive pad shrinks the box by pad*256 on each side.
		out[0] = bounds[0] + (pad<<8);
		out[1] = bounds[1] + (pad<<8);
		out[2] = bounds[2] - (pad<<8);
		out[3] = bounds[3] - (pad<<8);
		return out;
	}

	private int[] computeBounds()
	{
		if ((spriteType & (0x00400000)) != 0) { return bounds; }
		if (spriteType == 40 && animFrame2 < 0)
		{
			bounds[0] = posX;
			bounds[1] = posY;
			bounds[2] = posX + 256;
			bounds[3] = posY + 256;
		}
		else if (spriteType == 25)
		{
			bounds[1] = posY;
			bounds[3] = posY + params[0] * 2234;
			bounds[0] = posX - 2048;
			bounds[2] = posX + 2048;
		}
		else if (spriteType == 36)
		{
			bounds[0] = posX - 10240;
			bounds[1] = posY - 10240;
			bounds[2] = posX + 10240;
			bounds[3] = posY + 10240;
		}
		else if (animFrame2 >= 0)
		{
			if (actionRepeat >= 0)
			{ getPartBox(animFrame2,bounds,kind,attackTimer,flags,0,0); }
			else if (attackTimer >= 0)
			{ getPartBox(animFrame2,bounds,attackTimer,flags,0,0); }
			// Part boxes are scaled by 4096/11 before the position is added, so a box edge of 11
			// becomes 4096 (one tile, since >>12 gives the tile index). Shifting before dividing
			// keeps the fraction.
			bounds[0]<<=12; bounds[0]/=11; bounds[0] += posX;
			bounds[1]<<=12; bounds[1]/=11; bounds[1] += posY;
			bounds[2]<<=12; bounds[2]/=11; bounds[2] += posX;
			bounds[3]<<=12; bounds[3]/=11; bounds[3] += posY;
			if ((spriteType & (0x00010000)) != 0)
			{ bounds[1] += 256; bounds[3] += 256; }
		}
		return bounds;
	}

	private void updateVisibility(boolean checkCollide)
	{
		boolean culled = false, calcBounds = false, doContact = false;
		neighbors[0] = null;
		neighbors[1] = null;
		if (hasBonus)
		{
			if (spriteType != 65568 && spriteType != 4194355)
			{
				// The bonus window is the normal 47616 by 51968 window with one more screen of
				// margin on every side: x runs from -cameraOffsetX-47616 to 95232-cameraOffsetX.
				if (posX > 95232 - cameraOffsetX ||
					posX < -cameraOffsetX - 47616 ||
					posY > 103936 - offsetY ||
					posY < -offsetY - 51968)
				{
					flags &= ~(0x2000|0x1000); culled = true;
				}
			}
		}
		else
		{
			if (spriteType != 25)
			{
				// blinkCounter and homeDx widen the test on the left and right.
				if ((posX-blinkCounter > 47616 - cameraOffsetX ||
					posX+homeDx < -cameraOffsetX ||
					posY > 51968 - offsetY ||
					posY < -offsetY))
				{
					// Objects targeting the player, or with 0x00200000 in spriteType, keep their
					// list flags while off screen.
					if (target != player && (spriteType & (0x00200000)) == 0)
					{ flags &= ~(0x2000|0x1000); }
					culled = true;
				}
			}
		}
		if (culled == false)
		{
			if ((spriteType & (0x00400000)) == 0 && (flags & (0x20000000)) == 0 ||
				checkCollide == true)
			{
				doContact = ((flags & (0x80000000))==0); calcBounds = (hudVisible!=true && gameState != 1 && (flags & (0x40000000|0x20000000))==0);
				flags &= ~(0x2000|0x1000);
			}

			/* compute bounds */
			if (currentArea == 2)
			{
				bounds[0] = posX - 6144;
				bounds[2] = posX + 6144;
				bounds[1] = posY - 6144;
				bounds[3] = posY + 6144;
			}
			else { computeBounds(); }

			if (doContact == true)
			{
				if ((bounds[0] > 47616 - cameraOffsetX ||
					 bounds[2] < -cameraOffsetX ||
					 bounds[1] >= 51968 - offsetY ||
					 bounds[3] <= -offsetY))
				{ doContact = false; }
				else { flags |= (0x2000); }
			}
			if (calcBounds)
			{
				if (doContact == false && player != null && player.spriteType == 196608)
				{
					if (Math.abs(player.posX - posX) < 11904)
					{ flags |= 0x1000; }
				}
			}
		}
		
		/* register in contact list (type 0) */
		if ((flags & (0x80000000)) != 0 ||
			((flags & 0x800000) == 0 || spriteType == 38) && (flags & (0x2000)) != 0 ||
			this == player.target)
		{ addToList(0,this); flags |= (0x2000); }

		/* register in near list (type 1) */
		if ((flags & (0x20000000)) == 0 && (flags & (0xC0000000|0x00003000)) != 0 ||
			this == player.target)
		{ addToList(1,this); flags |= (0x1000); }
	}

	private boolean isAhead(GameCanvas target)
	{
		// 0x00800000 in spriteType inverts the result. Equal x counts as ahead for either facing.
		boolean no = (spriteType & (0x00800000)) == 0;
		
		if ((flags & 1) != 0 && target.posX <= posX ||
			(flags & 1) == 0 && target.posX >= posX)
		{
			return no;
		}
		else if (no == false)
		{ return true; }
		else { return false; }
	}


	private void faceTarget(GameCanvas target) { if (isAhead(target) == false) { flags ^= (1); } }
	private boolean isNear(GameCanvas target,int distance)
	{
		if (target == null ||
			Math.abs(posX - target.posX) > distance ||
			Math.abs(posY - target.posY) > 8192)
		{ return false; }

		// The player with actorId 197 is seen from either side. Vertical reach is always two tiles
		// (8192).
		if ((target == player && target.actorId == 197) ||
			isAhead(target) == true)
		{ return true; }
		
		return false;
	}

	private void runKindAction()
	{
		// stateTimer counts down every tick before dispatch, so handlers see the
		// already-decremented value. Flags 8 and 4 last one tick and must be set again by the
		// handler.
		stateTimer--;
		flags &= ~(8|4);
		switch (spriteType)
		{
			case 40: updateMovement(); break;
			case 458754: updateAll(); break;
			case 65537: updateGrab(); break;
			case 65568: updateChase2(); break;
			case 4194354: updateSpawner(); break;
			case 4194355: fireProjectile(); break;
			case 851972: updateState(); break;
			case 196608: updateDriver(); break;
			case 10027014: updateState2(); break;
			case 37: updateIdle2(); break;
			case 8: spawnChild(); break;
			case 20: updatePhysics2(); break;
			case 25: updatePhysics(); break;
			case 9: updateJump(); break;
			case 29: updateAi(); break;
			case 31: updateTargetLock(); break;
			case 6291467: updateSound(); break;
			case 6291468: applyMove(); break;
			case 6291469: playEffect(); break;
			case 2097175: checkFocus(); break;
			case 52: updateStalk(); break;
			case 8912930: updatePatrol(); break;
			case 327683: runAiBehavior(); break;
			case 36: updateCombat(); break;
		}
		// These types mirror their position into params[0..1] every tick. tryStep relies on
		// params[0] to undo a move.
		if ((spriteType & (0x00010000)) != 0)
		{
			params[0] = posX;
			params[1] = posY;
		}
	}

	private void handleEvent(int code)
	{
		switch (spriteType)
		{
			case 327683:
			{
				if (code < 100)
				{
					state = 11;
					endTransition();
					loadLevelHeader(code);
					updateDeath();
				}
				else if (code < 200)	// Focus On someone.
				{
					target = findUnitById(code);
					target.state = 5;
					target.target = this;
					target.flags |= (0x40000000);
					if ((target.flags & (0x00001000)) == 0)
					{ addToList(1,target); }
				}
				else if (code == 200)	// Let go!
				{
					if (target != null)
					{
						target.state = 4;
						target.flags &= ~(0x40000000);
						target.target = null;
					}
					target = null;
				}
				else if (code == 202)
				{ state = 4; }
				else if (code == 201 ||
					code == 203 && (gameOver2 == true || player.state == 13))
				{ state = 10; }
				break;
			}
			case 4194354:
			{
				state = code; lastInput = 0;

				if (state == 0)
				{ target = null; flags &= ~(0x40000000); }
				else
				{
					flags |= (0x40000000);
					if (params[4] == 1)
					{ actorHealth = params[7] + 1; }
				}
				break;
			}
			case 52: { state = code; actorHealth = 22; break; }

			case 37: state = code; break;
			case 29:
			{
				if (code > 0)
				{
					int anim = (3 + code);

					if (code == 0 || code == 4)
					{ subState = 1; }
					else if (code == 1 || code == 2)
					{ subState = 2; }
					else { subState = 0; }

					if ((flags & (0x00002000)) == 0)
					{ anim = (state = subState); }
					else
					{ state = 3; }
					setFrame(anim); playSound(5);
				}
				break;
			}
			case 458754:
			{
				if (code == 1) { fastMode = false; return; }

				fastMode = true;
				state = 13;
				loadLevelHeader(code);
				runScript();
				if (isLoadComplete()  == true)
				{ state = 4; subState = 0; }
				break;
			}
			case 65537:
			{
				if (code == 0) { state = 4; }
				else if (code == 1) { state = 5; }
				else if (code == 2) { state = 6; subState = 0; }
				break;
			}
			case 6291467:
			{
				actorHealth = -code;
				break;
			}
			case 8:
			{
				if (state == 0)
				{
					state = code;
					bonusTimer2 += actorHealth;
					flags |= (0x40000000);
				}
				break;
			}
			case 36:
			{
				if (code == 100)
				{
					state = 1; flags &= ~(0x00800000);
					params[1] = 0; params[2] = 0;
					params[5] = 1;
				}
				else if (code > 0)
				{
					if (state == 0)
					{
						// Only one type-36 object is active at a time: all of them, this one
						// included, get event 0 first, and then this one becomes state 1.
						for (int i=0;i<entityCount2;i++)
						{
							if (entities[i].spriteType == 36)
							{ entities[i].handleEvent(0); }
						}
						state = 1; flags &= ~0x00800000;
						loadLevelHeader(code);
						params[1] = 0; params[2] = 0;
						params[5] = 0;
					}
				}
				else
				{
					state = 0; flags |= (0x00800000);
				}
				break;
			}
		}
	}

	private int[] saveState()
	{
		int len = (params != null ? params.length : 0);
		int save[] = new int[12 + len];

		save[0] = carRowB;
		save[1] = posX;
		save[2] = posY;
		save[3] = velX;
		save[4] = velY;
		save[5] = flags;
		save[6] = state;
		save[7] = subState;
		save[8] = actorHealth;
		save[9] = kind;
		save[10] = attackTimer;
		save[11] = actionRepeat;

		// A type-37 object saved in state 1 comes back in state 3.
		if (spriteType == 37 && state == 1)
		{ save[6] = 3; }

		for (int i=0;i<len;i++)
		{ save[12+i] = params[i]; }
		return save;
	}

	private void restoreState(int save[])
	{
		posX = save[1];
		posY = save[2];
		velX = save[3];
		velY = save[4];
		flags = save[5];
		state = save[6];
		subState = save[7];
		actorHealth = save[8];
		kind = save[9];
		attackTimer = save[10];
		actionRepeat = save[11];

		// params must hold at least save.length-12 entries. Slot 0 is written by saveState but not
		// read back here.
		int len = save.length-12;
		for (int i=0;i<len;i++)
		{ params[i] = save[12+i]; }
	}

	private boolean updateByState()
	{
		if (state == 0) { updateIdle(); }
		else if (state == 1) { updateWalk(); }
		else if (state == 2) { updateCountdown(); }
		else if (state == 3) { updateRecover(); }
		else { return false; }
		
		return true;
	}

	private void setStateWithVars(int anim,int state1,int state2)
	{
		setFrame(anim);
		params[5] = state1;
		params[6] = state2;
		state = 0;
	}

	private void updateIdle()
	{
		if (kind == 53 && spriteType == 196608 && attackTimer == 4 ||
			kind == 2 && spriteType == 10027014)
		{
			if (isRowClear(posX,(posY>>12)+1) == false)
			{
				attackTimer--;
				posY += stepVar(3, 3072, 512);
			}
			else
			{ posY = ((posY>>12)<<12) + 3840; }
		}
		// State 0 plays one animation, then continues with the state and subState left in
		// params[5] and params[6] by setStateWithVars.
		if (isAtLastFrame()) { state = params[5]; subState = params[6]; }
	}

	private void setAttack(int anim,int attackA)
	{
		setFrame(anim);
		params[12] = attackA; state = 2;
		actorHealth = 0;
	}

	private void updateCountdown()
	{
		if (isAtLastFrame())
		{
			state = 3;
			// params[12] from setAttack is the recovery length. Zero removes the object at once
			// through applyAction(0,0).
			stateTimer = params[12];
			if (stateTimer == 0)
			{ applyAction(0,0); }
		}
	}

	private void updateRecover()
	{
		actorHealth = 0; setFrame(2);
		if ((spriteType & (0x00100000)) != 0)
		{
			// With flag 0x4000, at most 5 ticks of recovery remain.
			if ((flags & 0x4000) != 0 && stateTimer > 5)
			{ stateTimer = 5; }
			else if (stateTimer == 4)
			{ params[8] = 4; }
		}
		if (stateTimer == 0)
		{ applyAction(0,0); }
	}

	private boolean climbWall(int limit)
	{
		int move = (params[10]<<1);
		int xmove = ((flags & 1) == 0) ? move : -move;
		int x1 = (posX + xmove)>>12; int y1 = posY>>12;

		for (int i=0;i<limit;i++)
		{
			if (isSolid(x1,y1-i))
			{
				// Puts the near edge 256 short of the wall: 4352 is one tile plus 256 when facing
				// left.
				posX = ((x1)<<12) +
					(((flags & 1)==0) ? -move-256:move+4352);
				return true;
			}
		}
		return false;
	}

	private boolean isRowClear(int x,int row)
	{
		// Example: x 8192, params[10] 1024 covers tiles 1 and 2.
		int left = ((x-(params[10]))>>12);
		int right = ((x+(params[10]))>>12);

		if (spriteType == 10027014 && kind == 2)
		{
			// This kind also looks 1536 further ahead in its facing direction.
			if ((flags & 1) == 0)
			{ right = ((x+(params[10])+1536)>>12); }
			else { left = ((x-(params[10])-1536)>>12); }
		}

		for (int i1=left; i1<=right; i1++)
		{
			if (isPassable(i1,row) == false) { return false; }
		}
		return true;
	}

	private void snapToGround()
	{
		int check = ((posY>>12));
		// Moves down past rows that are not clear, stopping at cameraX2, then up through clear
		// rows. If no row stops it, check reaches -1 and posY becomes -256.
		while (check < cameraX2 && isRowClear(posX, check) == false)
		{ check++; }
		while (check >= 0 && isRowClear(posX, check) == true)
		{ check--; }
		posY = ((check<<12)+3840);
	}

	private boolean tryFall()
	{
		int startRow = (posY>>12);

		// Objects within three rows of cameraX2, or with flag 0x00040000, never start a fall here.
		if (startRow - 3 < cameraX2 && (flags & (0x00040000)) == 0)
		{
			if ((flags & (0x00100000)) != 0 )
			{
				// Standing on target (0x00100000) lasts only while posX stays inside target's
				// horizontal bounds.
				if (posX < target.bounds[0] || posX > target.bounds[2])
				{
					flags &= ~(0x00100000);
					setStateWithVars(109,4,0);
					target = null;
				}
				else { return false; }
			}

			if (isRowClear(posX, startRow + 1) == false)
			{
				// params[2] keeps the height where the fall started, so checkEdgeTurn measures the
				// whole drop. It is kept when already falling or during player state 7 with
				// subState above 2.
				if (!(this == player && state == 7 && subState > 2) && state != 1)
				{ params[2] = posY; }
				params[3] = 0; params[4] = 0;
				if (spriteType == 196608) { params[18] = 0; }
				state = 1; updateWalk();
				return true;
			}
			snapToGround(); return false;
		}
		return false;
	}

	private void resolveWallCollision()
	{
		int left = ((posX-(params[10]))>>12);
		int right = ((posX+(params[10]))>>12); int row = posY>>12;
		boolean leftSolid = isSolid(left, row);
		boolean rightSolid = isSolid(right, row);
		// Wedged between two solid tiles, x is left alone.
		if (leftSolid == true && rightSolid == true)
		{ return; }
		if (leftSolid == true)
		{
			posX = (left<<12) + (params[10]) + 4352;
			params[4] = 0;
		}
		if (rightSolid == true)
		{
			posX = (right<<12) - (params[10]) - 256;
			params[4] = 0;
		}
	}

	private int stepVar(int which, int target, int speed)
	{
		int val = params[which]; val += speed;
		// Example: params[3] 2816 plus 512 is clamped to 3072, three quarters of a tile per tick.
		if (speed > 0) { if (val > target) { val = target; } }
		else { if (val < target) { val = target; } }
		params[which] = val;
		return val;
	}

	private void updateWalk()
	{
		flags |= (0x40000000);
		setFrame(0);
		// params[4] is in 1/256 of a position unit per tick.
		posX += (params[4]<<8);
		posY += stepVar(3,3072,512);
		resolveWallCollision();

		int startRow,startCol;

		/* Check edges */
		if ((startRow = (posY>>12)) -3 >= cameraX2)
		{
			flags &= ~(0x800|0x400);
			applyAction(1000,0);
			return;
		}

		/** Check colision and action with objs. */
		startCol = (posX>>12);
		if (actorHealth > 0)
		{
			if (spriteType == 196608)
			{
				// params[23] is a countdown that delays the ledge checks.
				if (params[23] > 0)
				{ params[23]--; }
				else
				{
					int cWall = 999;
					
					flags &= ~(0x800|0x400);
					if (params[18] > 5)
					{ flags |= (0x800); }
					if ((flags & 1) != 0)
					{
						if (isClearPath(startCol-3,startCol-2,startRow-3,startRow-4)) { cWall = 0; }
						else if (isClearPath(startCol-2,startCol-1,startRow-3,startRow-4)) { cWall = 1; }
						else if (isClearPath(startCol-1,startCol-0,startRow-3,startRow-4)) { cWall = 2; }
					}
					else
					{
						if (isClearPath(startCol+2,startCol+1,startRow-3,startRow-4)) { cWall = 0; }
						else if (isClearPath(startCol+1,startCol+0,startRow-3,startRow-4)) { cWall = -1; }
					}
					if (cWall != 999)
					{
						posX = ((startCol)+cWall)<<12;
						// Lands one row below startRow, 3840 into that row.
						posY = (startRow<<12)+4096+3840;
						state = 8; subState = 1;
						flags &= ~(0x800|0x400);
						beginClimb();
						return;
					}

					if (tryClimb(true) == true) { return; }
					else if (isSolidColumn(posX, posY))
					{
						state = 15; subState = 0; params[3] = 0; return;
					}
				}
			}
			else if (spriteType == 458754) { if (tryClimb2(false) == true) { return; } }
		}

		if (isRowClear(posX, startRow) == true)
		{
			flags &= ~(0x800|0x400);
			snapToGround();
			checkEdgeTurn();
		}
	}

	private void checkEdgeTurn()
	{
		if (this == cameraTarget)
		{
			if (player.spriteType == 458754 && player.params[26] == 1)
			{
				setStateWithVars(49,4,0);
				player.setStateWithVars(48,4,0);
				player.params[26] = 0;
				return;
			}
		}

		int inc = 15;
		// Fall height in whole tiles, rounded by adding half a tile: a drop of 6 tiles with
		// distLim 8 and inc 15 gives applyAction((6-4)*15 = 30, 2). Drops of 4 or less give zero
		// or negative damage, which applyAction clamps to 0.
		int distOff = ((posY-(params[2])+2048)>>12);
		int distLim = 8;
		params[11] = distOff;

		if (hasBonus)
		{
			distLim = 14; inc = 10;
		}
		// Falls longer than distLim tiles (8, or 14 with hasBonus) cost 1000 health, whatever it
		// was.
		if (distOff > distLim)
		{ applyAction(1000,1); }
		else
		{
			applyAction((distOff - (distLim>>1)) * inc,2);
		}
	}

	private void applyAction(int state1, int state2)
	{
		// State2 0 removes the object: the player or cameraTarget restarts the level, and only
		// once, while phase is still 0. Anyone else is unregistered.
		if (state2 == 0)
		{
			if (this == player || this == cameraTarget)
			{
				if (phase == 0)
				{
					phase = 2;
					startLevel(1,(this == cameraTarget ? 6 : 0));
				}
			}
			else
			{
				unregisterUnit(this);
			}
			return;
		}
		else if (actorHealth <= 0 && state2 != 2 && state2 != 1)
		{
			state = 3;
			if ((spriteType & (0x00020000)) != 0)
			{ stateTimer = 8; }
			else { stateTimer = 100; }

			return;
		}

		// Negative damage counts as none, and health never goes below 0.
		if (state1 < 0) { state1 = 0; }
		actorHealth -= state1; if (actorHealth < 0) { actorHealth = 0; }
		switch (spriteType)
		{
			case 65568:
			{
				state = 4; actorHealth = 1;
				tryStepUp(); break;
			}
			case 458754:
			case 327683:
			{
				handleEvent2(state2); break;
			}
			case 196608:
			{
				applyDamageKind(state2); break;
			}
			case 10027014:
			{
				handleInput(state2); break;
			}
			case 8912930:
			{
				state = 3; stateTimer = 10;
				flags |= (0x00800000);
				break;
			}
			case 851972:
			{
				// This type returns early and skips the death check below.
				onCrash(state2);
				return;
			}
			default:
			{
				break;
			}
		}
		if (actorHealth <= 0 && state == 0)
		{
			params[5] = 3;
			if ((spriteType & (0x00020000)) != 0)
			{ stateTimer = 8; }
			else { stateTimer = 100; }
		}
	}

	private boolean isClearBelow()
	{
		// Checks the current row and the two rows above it across the object's width.
		int x1 = ((posX-(params[10]))>>12);
		int x2 = ((posX+(params[10]))>>12);
		int startRow = (posY>>12);

		for (int row=0;row<3;row++)
		{
			for (int x = x1; x <= x2; x++)
			{
				if (isSolid(x,startRow-row)) { return false; }
			}
		}
		return true;
	}

	private boolean tryStep(int dir)
	{
		setFrame(dir);
		if (isClearBelow() == false)
		{ posX = params[0]; return false; }
		return true;
	}

	private void reset2(int x,int y,boolean back)
	{
		/* Processing done on player instance. */
		player = this; target = null;

		actorHealth = 100; params[14] = 0;
		// Sets 0x40000000 and 0x02000000, which lets updateFrame call advanceFrame.
		flags = 0x42000000;

		if (back) { flags |= (0x00000001); }
		state = 4; subState = 0;
		setFrame(3);

		posX = x;
		// Starts half a tile's eighth above y so that snapToGround settles it. params[0..2] are
		// seeded so the first fall is measured from here.
		posY = y - 512;
		snapToGround();
		params[0] = posX;
		params[1] = posY;
		params[2] = posY;
	}
}
