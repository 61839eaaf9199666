/*
 * Checks one rule at a time beneath the player's jobs: setup rows that lock and unlock, Bike and
 * Rival stepped by hand, bumping, lap timing, how knockouts and tournaments end, and how records
 * are kept. Most tests set races up straight on the canvas with startRace or resumeRace and hold
 * the race's ticks while they move racers, so that a running tick does not overwrite the values
 * they set.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.junit.Test;

import com.nokia.mid.sound.Sound;

/**
 * The rules that the jobs rest on.
 */
public class RulesTest
{
	@Test
	public void setupLocksRowsAndGuardsTheBonusTrack() throws Exception
	{
		start(true);
		choose("New race");
		RaceSetupCanvas setup = (RaceSetupCanvas) current();
		int[] chosen = (int[]) get(setup, "selectedIndex");
		boolean[] enabled = (boolean[]) get(setup, "rowEnabled");
		press(-2);
		press(-4);
		press(-4);
		press(-4);
		// With Bonus locked, its slot 19 is -1, and the third right press stops on track 2.
		assertEquals(2, chosen[1]);

		// A best lap on Bonus lets it be picked, but Start waits for a one-lap time.
		game.recordRace(3, 2, 900, 400, false);
		press(-4);
		assertEquals(3, chosen[1]);
		assertFalse(enabled[4]);
		command("Start");
		assertSame(setup, current());
		// keepLower replaces a -1, so a time of 0 now fills slot 3 and Start is enabled.
		game.recordRace(3, 1, 0, 0, false);
		press(-4);
		assertTrue(enabled[4]);

		// Knockout and Tournament force Level 1, three rivals and their laps; Down goes to Start.
		press(-1);
		press('6');
		assertEquals(0, chosen[1]);
		// Rows hold option indexes: three rivals, and laps index 2, which gives the knockout's
		// three laps (tournament's index 3 gives four).
		assertEquals(3, chosen[2]);
		assertEquals(2, chosen[3]);
		assertFalse(enabled[1] || enabled[2] || enabled[3]);
		press(-2);
		// Rows 1 to 3 are disabled, so Down skips from the type row straight to Start, row 4.
		assertEquals(4, get(setup, "selectedRow"));
		press(-1);
		assertEquals(0, get(setup, "selectedRow"));
		press(-4);
		assertEquals(3, chosen[3]);
	}

	@Test
	public void bikeThrottlesBrakesLeansAndCrashes() throws Exception
	{
		start(true);
		RaceCanvas race = canvas();
		Bike bike = new Bike(race);
		bike.accelDir = Bike.ACCEL_UP;
		for (int i = 0; i < 40; i++)
			bike.update();
		// Forty throttled updates reach the top speed of 27; one braking update then takes off 2.
		assertEquals(27, bike.speed);
		bike.accelDir = Bike.ACCEL_DOWN;
		bike.update();
		assertEquals(25, bike.speed);
		bike.accelDir = Bike.DIR_NONE;
		bike.setSteer(Bike.STEER_LEFT);
		bike.update();
		assertEquals(-2, bike.lean);
		bike.setSteer(Bike.STEER_NONE);

		bike.setLean(56);
		bike.update();
		// A lean of 56 cuts speed to 1 without a crash, while a lean of 66 crashes the bike,
		// starting a 5-tick crash timer that plays the sound.
		assertEquals(1, bike.speed);
		assertEquals(1, ((Sound) get(race, "finishSound")).getState());
		bike.setLean(66);
		bike.update();
		assertEquals(5, bike.crashTimer);
		assertEquals(0, bike.speed);
		assertEquals(0, ((Sound) get(race, "finishSound")).getState());
		for (int i = 0; i < 5; i++)
			bike.update();
		// Five updates run the crash timer down to 0 and set the bike upright again.
		assertEquals(0, bike.crashTimer);
		assertEquals(0, bike.lean);
	}

	@Test
	public void rivalsBrakeIntoBendsAtThePaceSet() throws Exception
	{
		start(true);
		RaceCanvas race = canvas();
		race.startRace(0, 0, 0, 0);
		holdTicks(race, true);
		for (int pace = 0; pace < 2; pace++)
		{
			race.laneCount = pace;
			Rival rival = new Rival(race, 2);
			// Each new Rival gets the track length set by hand before reset, since it is not built
			// through startRace.
			rival.trackLength = (Integer) get(race, "trackLength");
			rival.reset();
			int top = 0;
			// 99 starts the minimum above any rival speed.
			int inBends = 99;
			for (int i = 0; i < 1000; i++)
			{
				rival.update();
				top = Math.max(top, rival.speed);
				if (race.getSegmentType(rival.trackPos) != 0)
					inBends = Math.min(inBends, rival.speed);
			}
			// Pace 0 tops out at 10 and pace 1 at 12; both slow to 4 on bend segments.
			assertEquals(10 + 2 * pace, top);
			assertEquals(4, inBends);
		}
	}

	@Test
	public void bumpingARivalHalvesBothSpeedsWithAHitTone() throws Exception
	{
		start(true);
		RaceCanvas race = canvas();
		race.startRace(0, 0, 1, 0);
		waitRacing(race);
		holdTicks(race, true);
		Bike rider = (Bike) get(race, "rider");
		Rival rival = ((Rival[]) get(race, "racers"))[0];
		rival.trackPos = rider.trackPos;
		rival.lean = rider.lean;
		rival.setSpeed(8);
		rider.setSpeed(20);
		holdTicks(race, false);
		waitFor("bump", () -> rider.speed < 20);
		// Level bikes at the same position bump: the rider's 20 halves to exactly 10, and the
		// rival's 8 drops to 5 or less.
		assertEquals(10, rider.speed);
		assertTrue(rival.speed <= 5);
		assertEquals(0, ((Sound) get(race, "hitSound")).getState());
	}

	@Test
	public void lapsCountAtTheLineAndTheBestLapIsTheShortest() throws Exception
	{
		start(true);
		RaceCanvas race = canvas();
		// The laps argument 1 gives a two-lap race here: the second line crossing starts lap 2 and
		// finish ends it.
		race.startRace(0, 0, 0, 1);
		waitRacing(race);
		Bike rider = (Bike) get(race, "rider");
		int length = (Integer) get(race, "trackLength");
		long[] crossings = (long[]) get(race, "lapTimes");
		// Leaving the grid crosses the line without counting a lap.
		rider.setSpeed(8);
		// The grid lies behind the line, so spriteOffset turns positive as the rider crosses it,
		// and currentLap stays 1.
		waitFor("line", () -> rider.spriteOffset > 0);
		rider.setSpeed(0);
		assertEquals(1, get(race, "currentLap"));
		Thread.sleep(1500);

		holdTicks(race, true);
		rider.trackPos = length - 2;
		rider.spriteOffset = length - 2;
		rider.setSpeed(8);
		holdTicks(race, false);
		waitFor("second lap", () -> (Integer) get(race, "currentLap") == 2);
		long firstLap = crossings[0];
		// The first lap lasted at least the 1.5 s of waiting, 15 tenths.
		assertTrue(firstLap >= 15);
		Thread.sleep(500);
		finish(race, 3);
		long total = (Long) get(race, "totalTime");
		// The second lap took about half a second, so the shorter one, total minus the first, is
		// the best.
		assertEquals(total - firstLap, get(race, "bestTime"));
	}

	@Test
	public void knockoutEndsWhenThePlayerIsLastAndItsSaveIsDropped() throws Exception
	{
		start(true);
		choose("New race");
		press(-4);
		command("Start");
		RaceCanvas race = canvas();
		waitRacing(race);
		press(-6);
		choose("Continue");
		finish(race, 0, 1, 2, 3);
		// Finishing last in a knockout plays the finish sound, state 0 being playing.
		assertEquals(0, ((Sound) get(race, "finishSound")).getState());
		press('5');
		List menu = (List) current();
		// Options is second, so Continue is gone: the finish dropped the saved standings.
		assertEquals("Options", menu.getString(1));
	}

	@Test
	public void tournamentIsLostUnlessThePlayerLeads() throws Exception
	{
		start(true);
		RaceCanvas race = canvas();
		race.resumeRace((byte) 2, 2, new byte[] { 0, 1, 2, 3 }, 0, 3, new byte[] { 9, 6, 5, 0 });
		Display.getDisplay(game).setCurrent(race);
		waitRacing(race);
		finish(race, 3, 0, 1, 2);
		press('5');
		assertEquals(3, race.results[3][0]);
		// The player wins the third track and gains 3 points, but those 3 still rank last behind
		// 9, 6 and 5.
		assertEquals(3, race.results[3][1]);
		press('5');
		assertTrue(current() instanceof List);
		// Losing the tournament leaves Bonus locked.
		assertEquals(-1, game.getRecord(19));
	}

	@Test
	public void recordsKeepTheLowerTimeAndReplaceZero() throws Exception
	{
		start(true);
		assertEquals(-1, game.getRecord(5));
		game.recordRace(1, 2, 500, 240, false);
		game.recordRace(1, 2, 600, 230, false);
		game.recordRace(3, 1, 0, 0, false);
		game.recordRace(3, 1, 700, 300, false);
		start(false);
		// Slot 5 is (2 - 1) * 4 + track 1: 500 stays because 600 is higher, while best lap slot 17
		// takes the lower 230.
		assertEquals(500, game.getRecord(5));
		assertEquals(230, game.getRecord(17));
		// Slot 3 and slot 19 first take 0, and 0 counts as empty, so the later 700 and 300 replace
		// it.
		assertEquals(700, game.getRecord(3));
		assertEquals(300, game.getRecord(19));
		assertEquals(-1, game.getRecord(4));
	}
}
