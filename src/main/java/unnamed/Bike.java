/*
 * Holds the player's bike as per-tick state. update moves the bike along the track by half its
 * speed, then applies acceleration or braking from accelDir and turns steering into lean, heading
 * and wheelFrame. It also starts a crash when lean grows too large, and a crash countdown then
 * overrides everything else. The canvas sets inputs through the setters and public fields and
 * reads back position, lean and sprite values. trackLength must be assigned before reset or
 * placeAt, because both derive trackPos from it.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class Bike
{
	public static int STATE_IDLE = 0;
	public static int STATE_MOVING = 1;

	public static int DIR_NONE = 0;
	public static int ACCEL_UP = 1;
	public static int ACCEL_DOWN = 2;

	public static int MAX_SPEED = 14;
	public static int RIDER_FRAMES = 5;
	public static int STEER_NONE = 0;
	public static int STEER_LEFT = 1;
	public static int STEER_RIGHT = 2;
	public static int STEER_STEP = 3;
	public static int LEAN_STEP = 2;
	public static int MAX_TILT = 10;
	public static int ACCEL_DELAY = 0;

	private static int BASE_SPEED = 5;

	private int centerX = 0;
	private int screenHeight = 0;
	private int idleTicks = 0;
	private int zeroOffset = 0;
	private int trailOffset = 0;
	private int tilt = 0;

	private int state;
	public int speed;
	public int accelDir;
	private int accelTimer;
	private int steerDir;
	public int lean;
	public int trackLength;
	public int trackPos;
	public int heading;
	private RaceCanvas canvas;
	public Image bikeImage;
	private int wheelFrame = 0;
	private int turning = 0;
	private boolean crashed;
	private int animTick;
	public int spriteOffset;
	public int crashTimer;
	private int smoothDir;
	private int lastLean;
	public int spriteY;

	/**
	 * If the image cannot be loaded, only a message is printed and bikeImage stays null; reset
	 * still runs, so the state is usable.
	 */
	public Bike(RaceCanvas canvas)
	{
		this.canvas = canvas;
		try
		{
			this.bikeImage = Image.createImage("/images/bike.png");
		}
		catch (Exception e)
		{
			System.out.println("car");
		}
		reset();
	}

	/**
	 * Reads the canvas size, so it should run once the canvas has its dimensions. trackPos starts
	 * 30 before the lap end, which is -30 while trackLength is still 0.
	 */
	public void reset()
	{
		centerX = canvas.getWidth() / 2;
		screenHeight = canvas.getHeight();
		idleTicks = 0;

		state = STATE_IDLE;
		accelDir = DIR_NONE;
		steerDir = STEER_NONE;
		accelTimer = 0;
		speed = 0;
		trackPos = trackLength - 30;
		heading = 360;
		wheelFrame = 0;
		turning = 0;
		lean = 0;
		tilt = 0;
		crashed = false;
		crashTimer = 0;
		smoothDir = 0;
		lastLean = 0;
	}

	/**
	 * Grid slots pair up by pos / 2. For example, pos 3 gives 16 * 2 = 32, so trackPos =
	 * trackLength - 32, spriteOffset = -32 and spriteY = 48, and the odd slot takes lean 20 while
	 * even slots take -20.
	 */
	public void placeAt(int pos)
	{
		this.trackPos = this.trackLength - 16 * (pos / 2 + 1);
		if (trackPos >= trackLength)
			trackPos -= trackLength;
		this.spriteOffset = -(16 * (pos / 2 + 1));
		if (pos % 2 == 0)
			lean = -20;
		else
			lean = 20;
		this.spriteY = 80 + this.spriteOffset;
	}

	/**
	 * The top speed of 27 gives 13, which is clipped to 12.
	 */
	public int getSpeedLevel()
	{
		int level = speed / 2;
		int lastLevel = 12;
		if (level > lastLevel)
			level = lastLevel;
		return level;
	}

	/**
	 * Right steering maps wheelFrame 1..4 to frames 0..2, and left steering maps it to 3..4. A
	 * crash uses frames 5..7: crashTimer 5 gives 2 - 2 + 5 = 5, and crashTimer 1 gives 7.
	 */
	public int getSpriteFrame()
	{
		if (wheelFrame == 0)
		{
			return wheelFrame;
		}
		if (crashTimer == 0)
		{
			if (steerDir == STEER_RIGHT)
			{
				return wheelFrame / 2;
			}
			else if (steerDir == STEER_LEFT)
			{
				return (wheelFrame + 1) / 2 + 2;
			}
			else
			{
				return 0;
			}
		}
		else
		{
			return 2 - crashTimer / 2 + 5;
		}
	}

	/**
	 * Setting lean to 0 also clears the crashed flag, which stops the animTick counter in update.
	 */
	public void setLean(int lean)
	{
		this.lean = lean;
		if (lean == 0)
			this.crashed = false;
	}

	public void setSpeed(int speed)
	{
		this.speed = speed;
		if (this.speed < 0)
			this.speed = 0;
	}

	public void setSteer(int direction)
	{
		this.tilt = 0;
		this.steerDir = direction;
	}

	/**
	 * A heading change of 300 or more is treated as a wrap past 0/360. Going from 10 to 350 adds
	 * 340 and then subtracts 360, a net lean change of -20.
	 */
	public void setHeading(int heading)
	{
		if (this.heading > heading)
		{
			this.lean -= this.heading - heading;
			if (this.heading - heading >= 300)
				this.lean += 360;
		}
		if (this.heading < heading)
		{
			this.lean += heading - this.heading;
			if (heading - this.heading >= 300)
				this.lean -= 360;
		}
		this.heading = heading;
	}

	public void crash()
	{
		crashTimer = 5;
		canvas.playFinishSound();
	}

	/**
	 * Movement uses the speed left by the previous tick, before this tick's acceleration, braking
	 * or lean limits change it.
	 */
	public void update()
	{
		if (crashed)
		{
			animTick++;
			if (animTick > 10)
				animTick = 0;
		}
		if (crashTimer > 0)
		{
			crashTimer--;
			speed = 0;
			// After the decrement crashTimer is 0..4, so this gives 8 or more and wheelFrame is
			// pinned at 7 for the whole crash.
			wheelFrame = (10 - crashTimer) + 2;
			if (wheelFrame > 7)
				wheelFrame = 7;
			if (crashTimer == 1)
			{
				try
				{
					// This blocks the calling thread for half a second just before the crash ends.
					Thread.sleep(500);
				}
				catch (Exception e)
				{
				}
			}
			// The countdown end returns steering, lean and the frame to neutral so the rider
			// restarts upright.
			if (crashTimer == 0)
			{
				wheelFrame = 0;
				steerDir = STEER_NONE;
				lean = 0;
				crashed = false;
			}
			return;
		}
		if (state != STATE_IDLE)
		{
			if (state == STATE_MOVING)
			{
				trackPos += speed / 2;
				spriteOffset += speed / 2;
				spriteY += speed / 2;
				
				// Speed 1 would advance 0 by halving, so it gets one extra unit.
				if(speed == 1)
				{
					trackPos += 1;
					spriteOffset += 1;
					spriteY += 1;
				}

				if (trackPos >= trackLength)
					trackPos -= trackLength;
			}
		}
		// ACCEL_DELAY is 0, so the timer passes on every tick: speed rises by 1 per tick up to 2 *
		// MAX_SPEED - 1 = 27, and braking takes 2 per tick.
		if (accelDir == ACCEL_UP)
		{
			accelTimer++;
			if (accelTimer > ACCEL_DELAY)
			{
				accelTimer = 0;
				speed = speed + 1;
				if (speed > 2 * MAX_SPEED - 1)
					speed = 2 * MAX_SPEED - 1;
			}
		}
		if (accelDir == ACCEL_DOWN)
		{
			accelTimer++;
			if (accelTimer > ACCEL_DELAY)
			{
				accelTimer = 0;
				speed = speed - 2;
				if (speed < 0)
					speed = 0;
			}
		}
		if (steerDir == STEER_NONE)
			tilt = 0;
		if (steerDir == STEER_LEFT)
		{
			if (speed > 0)
			{
				lean -= LEAN_STEP;
				heading += STEER_STEP;
				turning = 1;
				wheelFrame++;
				if (wheelFrame > 4)
					wheelFrame = 4;
				tilt--;
				if (tilt < -MAX_TILT)
					tilt = -MAX_TILT;
			}
		}
		if (steerDir == STEER_RIGHT)
		{
			if (speed > 0)
			{
				lean += LEAN_STEP;
				heading -= STEER_STEP;
				turning = 1;
				wheelFrame++;
				if (wheelFrame > 4)
					wheelFrame = 4;
				tilt++;
				if (tilt > MAX_TILT)
					tilt = MAX_TILT;
			}
		}

		if (heading < 0)
			heading += 360;
		if (heading >= 360)
			heading -= 360;

		// Lean beyond 55 either way drops speed to 1. Beyond 65 the bike crashes and lean is
		// pinned at ±80 until the countdown resets it.
		if (Math.abs(lean * 2) > 140 - 30)
			speed = 1;
		if (Math.abs(lean * 2) > 140 - 10)
		{
			speed = 0;
			crashed = true;
			crash();
			if (lean < 0)
				lean = -140 / 2 - 10;
			if (lean > 0)
				lean = 140 / 2 + 10;
		}

		if (steerDir == STEER_NONE)
		{
			wheelFrame = 0;
			turning = 0;
		}
		// Speed 0 marks the bike idle, so the next tick skips movement.
		if (speed == 0)
		{
			state = STATE_IDLE;
			idleTicks = 0;
		}
		else
		{
			state = STATE_MOVING;
		}
	}
}
