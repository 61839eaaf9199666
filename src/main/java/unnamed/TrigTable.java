package unnamed;

/**
 * Whole-degree sines scaled by 1000. Map y grows down the screen, so angles turn
 * counter-clockwise as seen on the map: 0 is right, 90 up, 180 left and 270 down.
 */
public class TrigTable
{
	private static final int[] SINES =
	{ 0, 17, 35, 52, 70, 87, 105, 122, 139, 156, 174, 191, 208, 225, 242, 259,
			276, 292, 309, 326, 342, 358, 375, 391, 407, 423, 438, 454, 469, 485,
			500, 515, 530, 545, 559, 574, 588, 602, 616, 629, 643, 656, 669, 682,
			695, 707, 719, 731, 743, 755, 766, 777, 788, 799, 809, 819, 829, 839,
			848, 857, 866, 875, 883, 891, 899, 906, 914, 921, 927, 934, 940, 946,
			951, 956, 961, 966, 970, 974, 978, 982, 985, 988, 990, 993, 995, 996,
			998, 999, 999, 1000, 1000 };

	public static int sin(int deg)
	{
		deg = deg % 360;
		if (deg < 0)
			deg += 360;
		if (deg > 180)
			return -sin(deg - 180);
		if (deg > 90)
			return SINES[180 - deg];
		return SINES[deg];
	}

	public static int cos(int deg)
	{
		return sin(deg + 90);
	}

	/**
	 * The direction of (x, y) in whole degrees 0-359, the nearest table angle.
	 */
	public static int angle(int x, int y)
	{
		int ax = Math.abs(x);
		int ay = Math.abs(y);
		// The first degree of the quadrant whose tangent reaches ay / ax, or the one before it
		// when that lies nearer.
		int deg = 0;
		while (deg < 90 && ax * SINES[deg] < ay * SINES[90 - deg])
			deg++;
		if (deg > 0
				&& ay * SINES[91 - deg] - ax * SINES[deg - 1] < ax * SINES[deg] - ay * SINES[90 - deg])
			deg--;
		if (x < 0)
			deg = 180 - deg;
		if (y > 0)
			deg = 360 - deg;
		return deg % 360;
	}

	/**
	 * The side coordinate of (x, y) seen along direction deg: positive to the left, negative to
	 * the right.
	 */
	public static int rotateX(int x, int y, int deg)
	{
		return -(x * sin(deg) + y * cos(deg)) / 1000;
	}
}
