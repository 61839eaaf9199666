/*
 * Drives a computer rider one tick at a time. update advances it along the track by its full speed
 * and accelerates on segments of type 0. It brakes when the segment 20 ahead is not type 0, and it
 * weaves across the centre on random steering pauses. Its top speed depends on game.laneCount and
 * riderSeed. trackLength must be set before reset or placeAt, which derive trackPos from it.
 */
package unnamed;

public class Rival
{
	public static int STATE_IDLE = 0;
	public static int STATE_MOVING = 1;

	public static int DIR_NONE = 0;
	public static int STATE_ACCEL = 1;
	public static int STATE_BRAKE = 2;

	public static int MAX_SPEED = 13;
	public static int RIDER_FRAMES = 5;
	public static int STEER_NONE = 0;
	public static int STEER_LEFT = 1;
	public static int STEER_RIGHT = 2;
	public static int STEER_STEP = 3;
	public static int LEAN_STEP = 4;
	public static int ACCEL_DELAY = 2;

	private static int BASE_SPEED = 5;

	private int centerX = 0;
	private int screenHeight = 0;
	private int idleTicks = 0;
	private int trailOffset = 0;
	private int zeroOffset = 0;

	private int state;
	public int speed;
	private int accelDir;
	private int accelTimer;
	private int steerDir;
	public int lean;
	public int trackLength;
	public int trackPos;
	private int heading;
	private RaceCanvas game;
	private int laneIndex = 0;
	private boolean crashed;
	private int animTick;
	private int riderSeed;
	public int spriteOffset;
	public boolean inRace;
	public boolean finished;
	private int steerTimer = 0;
	private int crashTimer = 0;
	public int spriteY;
	public int wheelFrame;
	private int spriteRow = 0;

	/**
	 * seed lowers the top speed by 2 - seed, so seed 2 gets the full cap.
	 */
	public Rival(RaceCanvas game, int seed)
	{
		this.game = game;
		this.riderSeed = seed;
		reset();
	}

	public void reset()
	{
		centerX = game.getWidth() / 2;
		screenHeight = game.getHeight();
		idleTicks = 0;

		state = STATE_MOVING;
		accelDir = DIR_NONE;
		steerDir = STEER_NONE;
		accelTimer = 0;
		speed = 0;
		trackPos = trackLength - 60;
		heading = 360;
		laneIndex = 0;
		lean = 0;
		crashed = false;
		inRace = false;
		finished = false;
		// The first steering pause lasts 20 to 39 ticks; Math.abs keeps the remainder
		// non-negative.
		steerTimer = Math.abs(RaceCanvas.random.nextInt() % 20) + 20;
		wheelFrame = 0;
		spriteRow = 0;
	}

	/**
	 * Uses the same grid layout as the player's bike, so pos 2 gives trackLength - 32 and lean
	 * -20, but it leaves spriteY unchanged.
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
	}

	public void setSpeed(int speed)
	{
		this.speed = speed;
		if (this.speed < 0)
			this.speed = 0;
	}

	public void markFinished()
	{
		this.finished = true;
	}

	public void update()
	{
		// The wheel frame toggles when spriteRow passes 8 - speed / 2: speed 10 toggles every 4
		// ticks, and speed 2 every 8.
		if (speed > 0)
		{
			spriteRow++;
			if (spriteRow > 7 - speed / 2 + 1)
			{
				spriteRow = 0;
				if (wheelFrame == 0)
					wheelFrame = 1;
				else
					wheelFrame = 0;
			}
		}
		if (crashTimer > 0)
		{
			crashTimer--;
			return;
		}
		if (state != STATE_IDLE)
		{
			if (state == STATE_MOVING)
			{
				trackPos += speed;
				spriteOffset += speed;
				if (trackPos >= trackLength)
					trackPos -= trackLength;
			}
		}

		// accelDir is sticky: accelerating lasts until the brake test fires, and braking lasts
		// until a type 0 segment is reached.
		if (game.getSegmentType(trackPos) == 0)
		{
			accelDir = STATE_ACCEL;
		}

		// The brake triggers above speed 7 when laneCount is 0 and above 11 otherwise.
		if (game.laneCount == 0)
		{
			if (game.getSegmentType(trackPos + 20) != 0 && speed > 7)
				accelDir = STATE_BRAKE;
		}
		else
		{
			if (game.getSegmentType(trackPos + 20) != 0 && speed > 11)
				accelDir = STATE_BRAKE;
		}

		if (accelDir == STATE_ACCEL)
		{
			accelTimer++;
			// ACCEL_DELAY is 2, so speed changes by 1 every third tick. With laneCount 0 the cap
			// is 13 - 3 - 0 = 10 for seed 2 and 8 for seed 0; with lanes, seed 2 gives 12.
			if (accelTimer > ACCEL_DELAY)
			{
				accelTimer = 0;
				speed = speed + 1;
				if (game.laneCount == 0)
				{
					if (speed > MAX_SPEED - 3 - (2 - riderSeed))
						speed = MAX_SPEED - 3 - (2 - riderSeed);
				}
				else
				{
					if (speed > MAX_SPEED - 1 - (2 - riderSeed))
						speed = MAX_SPEED - 1 - (2 - riderSeed);
				}
			}
		}
		if (accelDir == STATE_BRAKE)
		{
			accelTimer++;
			if (accelTimer > ACCEL_DELAY)
			{
				accelTimer = 0;
				speed = speed - 1;
				if (speed < 4)
					speed = 4;
			}
		}
		// When the pause expires, the rider steers toward and past the centre: a positive lean
		// steers left, which lowers lean by 4 per tick.
		if (steerDir == STEER_NONE)
		{
			steerTimer--;
			if (steerTimer < 0)
			{
				if (lean > 0)
					steerDir = STEER_LEFT;
				if (lean < 0)
					steerDir = STEER_RIGHT;
			}
		}
		// Steering stops once lean passes ±43, which is (140 - 50) / 2 - 2, and a new pause of 10
		// to 39 ticks starts. The rider therefore weaves between these limits.
		if (lean > (140 - 50) / 2 - 2 && steerDir != STEER_NONE)
		{
			steerTimer = Math.abs(RaceCanvas.random.nextInt() % 30) + 10;
			steerDir = STEER_NONE;
		}
		if (lean < -((140 - 50) / 2) + 2 && steerDir != STEER_NONE)
		{
			steerTimer = Math.abs(RaceCanvas.random.nextInt() % 30) + 10;
			steerDir = STEER_NONE;
		}
		if (steerDir == STEER_LEFT && speed > 0)
		{
			lean -= LEAN_STEP;
			heading += STEER_STEP;
			laneIndex = 1;
		}
		if (steerDir == STEER_RIGHT && speed > 0)
		{
			lean += LEAN_STEP;
			heading -= STEER_STEP;
			laneIndex = 1;
		}

		if (heading < 0)
			heading += 360;
		if (heading >= 360)
			heading -= 360;

		// Lean over 55 drops speed to 1. Over 70 it stops the rider and sets crashed, which only
		// reset clears.
		if (Math.abs(lean * 2) > 140 - 30)
			speed = 1;
		if (Math.abs(lean * 2) > 140 - 0)
		{
			speed = 0;
			crashed = true;
		}

		if (crashed)
		{
			animTick++;
			if (animTick > 10)
				animTick = 0;
		}

		if (steerDir == STEER_NONE)
		{
			laneIndex = 0;
		}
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
