package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Test;

/**
 * The road drawn ahead of the rider: TrigTable's directions and the four tracks.
 */
public class RoadTest
{
	@Test
	public void trigTableTurnsCounterClockwiseOnTheMap()
	{
		assertEquals(0, TrigTable.angle(50, 0));
		assertEquals(90, TrigTable.angle(0, -50));
		assertEquals(180, TrigTable.angle(-50, 0));
		assertEquals(270, TrigTable.angle(0, 50));
		for (int deg = 0; deg < 360; deg += 7)
		{
			int x = 30 * TrigTable.cos(deg);
			int y = -30 * TrigTable.sin(deg);
			int angle = TrigTable.angle(x, y);
			assertTrue(deg + " gave " + angle, Math.abs(angle - deg) <= 1 || Math.abs(angle - deg) == 359);
			// Straight ahead has no side offset; a quarter turn to the left is to the left.
			assertTrue(Math.abs(TrigTable.rotateX(x, y, angle)) <= 1);
			assertTrue(TrigTable.rotateX(x, y, angle - 90) > 29000);
		}
	}

	private static boolean rightBend(int type)
	{
		return (type >= 1 && type <= 4) || type >= 13;
	}

	@Test
	public void everyTrackIsRiddenRoundWithBendsTheRightWay() throws Exception
	{
		start(true);
		RaceCanvas race = canvas();
		Bike rider = (Bike) get(race, "rider");
		for (int track = 0; track < 4; track++)
		{
			race.startRace(0, track, 0, 0);
			holdTicks(race, true);
			int length = (Integer) get(race, "trackLength");
			byte[] map = (byte[]) get(race, "trackData");
			int[][] rows = (int[][]) get(race, "roadSegments");
			// Every grid slot, up to 32 positions behind the line, is on a straight, where rivals
			// speed up.
			for (int pos = length - 32; pos < length; pos++)
				assertEquals(track + " " + pos, 0, race.getSegmentType(pos));
			int[] last = new int[rows.length];
			int bends = 0;
			for (int step = 0; step <= length + 100; step++)
			{
				int pos = step % length;
				rider.trackPos = pos;
				rider.speed = 2;
				rider.lean = 0;
				race.updateRoad();
				// Each row moves down by one row as the rider moves on by one position.
				for (int row = 0; step > 0 && row < rows.length - 1; row++)
					assertTrue(track + " " + pos, Math.abs(rows[row][0] - last[row + 1]) < 200);
				for (int row = 0; row < rows.length; row++)
					last[row] = rows[row][0];

				// A bend starting ahead is drawn bending its way, and it pushes the rider out.
				int type = race.getSegmentType(pos);
				int ahead = race.getSegmentType(pos + 25);
				if (type == 0 && ahead != 0)
					assertEquals(track + " " + pos, rightBend(ahead), rows[39][0] < 0);
				if (type != 0 && type == race.getSegmentType(pos + 20))
				{
					assertTrue(track + " " + pos, rightBend(type) ? rider.lean <= 0 : rider.lean >= 0);
					bends += rider.lean == 0 ? 0 : 1;
				}

				// The map dot moves to a neighbouring point.
				int next = (pos / 10 + 1) % (length / 10);
				assertTrue(Math.abs(map[pos / 10 * 3] - map[next * 3]) <= 4);
				assertTrue(Math.abs(map[pos / 10 * 3 + 1] - map[next * 3 + 1]) <= 4);
			}
			assertTrue(bends > 100);
		}
	}
}
