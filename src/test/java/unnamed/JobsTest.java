/*
 * Drives the game as a player would, through Phone's emulator helpers: each test starts a phone,
 * picks menu items by label, presses keys on the setup and race screens, and reads RaceCanvas
 * fields by reflection to check the outcome. The static game and its record store are shared
 * across calls, so start(false) inside a test sees whatever the earlier start(true) and the play
 * after it stored. That makes the order of steps within a test matter.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.nokia.mid.sound.Sound;

/**
 * The jobs of the game, played from its main menu.
 */
public class JobsTest
{
	private static boolean onMenu(String item) throws Exception
	{
		// current() waits for queued events first, so the list read is the one shown after the
		// last action; the cast fails if no list is shown.
		List menu = (List) current();
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getString(i).equals(item))
				return true;
		}
		return false;
	}

	/**
	 * Starts a race of the type that many steps right of Race, with the setup's other values.
	 */
	private static RaceCanvas startFromSetup(int type) throws Exception
	{
		choose("New race");
		// On the setup's first row each right press steps the race type: the tests use 0 for a
		// single race, 1 for knockout and 2 for tournament.
		for (int i = 0; i < type; i++)
			press(-4);
		command("Start");
		assertSame(canvas(), current());
		return canvas();
	}

	/**
	 * Where the player's dot stands on the map of a frame painted now.
	 */
	private static int mapDot(RaceCanvas race) throws Exception
	{
		// The image has the emulated screen's 128 by 128 size, so paint lays the frame out as on
		// the phone.
		Image frame = Image.createImage(128, 128);
		race.paint(frame.getGraphics());
		int[] pixels = new int[60 * 24];
		// Reads a 60 by 24 block starting at x 35, y 0, with scan length 60, so index i stands for
		// row i / 60 and column i % 60 of that block; for example, 125 is row 2, column 5.
		frame.getRGB(pixels, 0, 60, 35, 0, 60, 24);
		for (int i = 0; i < pixels.length; i++)
		{
			// Alpha is masked off and only pure red matches; the first such pixel's index is
			// returned, so two results compare dot positions.
			if ((pixels[i] & 0xffffff) == 0xff0000)
				return i;
		}
		return -1;
	}

	@Test
	public void startShowsTheMainMenu() throws Exception
	{
		start(true);
		List menu = (List) current();
		// A new phone has no saved knockout or tournament, so Continue is left out and only three
		// items remain.
		assertEquals(3, menu.size());
		assertEquals("New race", menu.getString(0));
		assertEquals("Options", menu.getString(1));
		assertEquals("Exit", menu.getString(2));
	}

	@Test
	public void setupStartsTheRaceWithTheChosenValues() throws Exception
	{
		start(true);
		choose("New race");
		// A call hides the setup and shows it again, and one repaint loop goes on blinking.
		Displayable setup = current();
		for (int i = 0; i < 3; i++)
		{
			Display.getDisplay(game).setCurrent(new Form("Call"));
			current();
			Display.getDisplay(game).setCurrent(setup);
			current();
		}
		// Gives any repaint loop left over from the hide and show cycles time to stop before they
		// are counted.
		Thread.sleep(1000);
		int loops = 0;
		for (Thread t : Thread.getAllStackTraces().keySet())
		{
			// this$0 is the enclosing-instance field of an inner class, so only loops belonging to
			// this setup screen are counted.
			if (t.getClass().getName().endsWith("$RepaintThread") && get(t, "this$0") == setup)
				loops++;
		}
		assertEquals(1, loops);
		press(-2);
		press(-4);
		press('8');
		press(-3);
		press(-2);
		press('6');
		command("Start");
		RaceCanvas race = canvas();
		assertSame(race, current());
		assertEquals(0, race.gameMode);
		assertEquals(1, race.gameLevel);
		assertEquals(2, race.getDisplayPlace());
		assertEquals(2, get(race, "lapCount"));

		// After a restart, Back on the setup screen returns to the main menu.
		start(false);
		choose("New race");
		command("Back");
		assertTrue(current() instanceof List);
	}

	@Test
	public void singleRaceIsRiddenToTheFinishAndItsTimesShown() throws Exception
	{
		start(true);
		RaceCanvas race = startFromSetup(0);
		waitFor("first light", () -> (Integer) get(race, "countdownStep") == 1);
		assertEquals(0, ((Sound) get(race, "startSound")).getState());
		waitRacing(race);
		Bike rider = (Bike) get(race, "rider");
		Rival[] rivals = (Rival[]) get(race, "racers");
		int firstDot = mapDot(race);
		while (!Boolean.TRUE.equals(get(race, "finishShown")))
		{
			// Throttle, brake before bends and steer back to the middle of the road.
			int ahead = race.getSegmentType(rider.trackPos + 30);
			// Rider speeds in these tests stay far below 99, so on a straight the not-fast column
			// is always picked; only with a bend 30 positions ahead does a speed above 12 switch
			// to the other key row.
			boolean fast = rider.speed > (ahead == 0 ? 99 : 12);
			// A lean past 8 either way picks the key column opposite to it; within 8 the middle
			// column is held.
			if (rider.lean > 8)
				hold(fast ? '7' : '1');
			else if (rider.lean < -8)
				hold(fast ? '9' : '3');
			else
				hold(fast ? '8' : '2');
			Thread.sleep(20);
		}
		// Both rivals have covered distance, so they raced rather than stood on the grid.
		assertTrue(rivals[0].spriteOffset > 0 && rivals[1].spriteOffset > 0);
		assertTrue(firstDot >= 0 && mapDot(race) != firstDot);
		// The HUD's place is the player's row on the FINISH panel.
		int[][] places = (int[][]) get(race, "finishOrder");
		assertEquals(4, places.length);
		int place = 0;
		// Id 3 is the player; the loop stops at the player's row of the finish order.
		while (places[place][0] != 3)
			place++;
		assertEquals(place + 1, get(race, "finishCount"));
		waitFinishHold(race);
		press('5');
		Alert times = (Alert) current();
		long total = (Long) get(race, "totalTime");
		assertTrue(total > 20);
		// totalTime is in tenths, and total / 600 is the whole minutes that formatTime writes
		// before the colon; for example, 754 tenths shows as Time 1:.
		assertTrue(times.getString().indexOf("Time " + total / 600 + ":") >= 0);
		command("OK");
		assertTrue(current() instanceof List);
	}

	@Test
	public void knockoutSendsTheLastAwayAndIsWonAfterThreeTracks() throws Exception
	{
		start(true);
		RaceCanvas race = startFromSetup(1);
		Rival[] rivals = (Rival[]) get(race, "racers");
		// On each track the rival finishing last is out: rival 2 after track 0, rival 1 after
		// track 1, leaving the player and rival 0 on track 2.
		int[][] orders = { { 3, 0, 1, 2 }, { 0, 3, 1 }, { 3, 0 } };
		for (int level = 0; level < 3; level++)
		{
			waitRacing(race);
			assertEquals(level, race.gameLevel);
			assertEquals(3, get(race, "lapCount"));
			assertEquals(rivals[1].inRace, level < 2);
			assertEquals(rivals[2].inRace, level < 1);
			finish(race, orders[level]);
			press('5');
		}
		assertTrue((Boolean) get(race, "showKnockout"));
		press('5');
		assertTrue(current() instanceof List);
	}

	@Test
	public void tournamentIsWonByPointsAndOpensTheBonusTrack() throws Exception
	{
		start(true);
		RaceCanvas race = startFromSetup(2);
		for (int level = 0; level < 3; level++)
		{
			waitRacing(race);
			assertEquals(level, race.gameLevel);
			assertEquals(4, get(race, "lapCount"));
			finish(race, 3, 0, 1, 2);
			press('5');
			assertTrue((Boolean) get(race, "showScore"));
			assertEquals(3, race.results[0][0]);
			// The winner gains 3 points per track and third place 1, so after track index 2 the
			// leader has 9 and third has 3.
			assertEquals(3 * (level + 1), race.results[0][1]);
			assertEquals(level + 1, race.results[2][1]);
			press('5');
		}
		assertTrue((Boolean) get(race, "showWin"));
		// A tournament win stores 0 in the Bonus track's slot 16 + 3, which getTrackStatus reads
		// as open.
		assertEquals(0, game.getRecord(19));

		// The Bonus track stays open after a restart, and tournaments then run a fourth track.
		start(false);
		choose("New race");
		// Down, then three rights, reaches track 3, Bonus, which is selectable only because the
		// win above opened it.
		press(-2);
		press(-4);
		press(-4);
		press(-4);
		command("Start");
		race = canvas();
		assertSame(race, current());
		assertEquals(3, race.gameLevel);
		press(-6);
		choose("Quit");

		// The main menu's Continue in a tournament saved on its third track.
		race.resumeRace((byte) 2, 2, new byte[] { 3, 0, 1, 2 }, 0, 3, new byte[] { 6, 4, 2, 0 });
		Display.getDisplay(game).setCurrent(race);
		waitRacing(race);
		finish(race, 3, 0, 1, 2);
		press('5');
		press('5');
		// With Bonus open the tournament goes on to a fourth track instead of ending with the win
		// panel.
		assertEquals(3, race.gameLevel);
		assertFalse((Boolean) get(race, "showWin"));
	}

	@Test
	public void pauseLeavesThePausedTimeOutOfTheClock() throws Exception
	{
		start(true);
		RaceCanvas race = startFromSetup(0);
		waitRacing(race);
		hold(-1);
		Thread.sleep(500);
		int[] clock = (int[]) get(race, "hudDigits");
		// Digits 2, 3 and 5 of the clock are taken as tens of seconds, seconds and tenths, so 12.7
		// s reads 127; this holds only while the race is under a minute.
		int before = clock[2] * 100 + clock[3] * 10 + clock[5];
		long pausedAt = System.currentTimeMillis();
		press(-6);
		assertTrue(current() instanceof List);
		Thread.sleep(2000);
		choose("Continue");
		assertSame(race, current());
		Thread.sleep(300);
		// clock is the live array, so reading it again shows the clock after the resume.
		int after = clock[2] * 100 + clock[3] * 10 + clock[5];
		long passed = (System.currentTimeMillis() - pausedAt) / 100;
		assertTrue(after > before);
		// About two seconds of pause pass, so passed is at least 20 tenths; the clock must have
		// gained more than 1.5 s less than that, so the paused time was left out.
		assertTrue(after - before < passed - 15);

		// The other soft key also opens the pause menu.
		press(-7);
		choose("Quit");
		assertTrue(current() instanceof List);
	}

	@Test
	public void pausedKnockoutContinuesFromTheMainMenuAfterARestart() throws Exception
	{
		start(true);
		RaceCanvas race = startFromSetup(1);
		waitRacing(race);
		press(-6);
		choose("Quit");
		// Quitting a knockout from pause saves its standings, so the menu offers Continue.
		assertTrue(onMenu("Continue"));
		choose("Continue");
		assertSame(race, current());
		waitRacing(race);
		assertEquals(3, race.getDisplayPlace());
		finish(race, 0, 3, 1, 2);
		press('5');
		int perm = race.permIndex;
		press(-6);
		choose("Quit");

		// The restart reads the standings back from the record store: level 1, with rival 0 ahead
		// of the player and rival 2 knocked out.
		start(false);
		choose("Continue");
		race = canvas();
		assertEquals(1, race.gameMode);
		assertEquals(1, race.gameLevel);
		assertEquals(perm, race.permIndex);
		assertEquals(0, race.results[0][0]);
		assertEquals(3, race.results[1][0]);
		assertFalse(((Rival[]) get(race, "racers"))[2].inRace);
	}

	@Test
	public void optionsSetNameSoundAndPace() throws Exception
	{
		start(true);
		choose("Options");
		Form options = (Form) current();
		((TextField) options.get(0)).setString("ANNA");
		((ChoiceGroup) options.get(1)).setSelectedIndex(1, true);
		((ChoiceGroup) options.get(2)).setSelectedIndex(1, true);
		command("OK");
		RaceCanvas race = startFromSetup(0);
		// The name typed goes to the player's entry, index 3, the same id the finish order uses.
		assertEquals("ANNA", ((String[]) get(race, "racerNames"))[3]);
		assertEquals(1, race.laneCount);
		waitFor("first light", () -> (Integer) get(race, "countdownStep") == 1);
		// Sound off leaves the start tone stopped, state 1 in the Nokia Sound API, where 0 is
		// playing.
		assertEquals(1, ((Sound) get(race, "startSound")).getState());
	}

	@Test
	public void recordsOfASingleRaceLastAcrossRestarts() throws Exception
	{
		start(true);
		RaceCanvas race = startFromSetup(0);
		waitRacing(race);
		Thread.sleep(500);
		finish(race, 3, 0, 1, 2);
		press('5');
		int total = (int) (long) (Long) get(race, "totalTime");
		// Entry 0 is (1 - 1) * 4 + track 0, so this race ran a single lap, and its best lap in
		// slot 16 equals the total.
		assertEquals(total, game.getRecord(0));
		assertEquals(total, game.getRecord(16));

		start(false);
		assertEquals(total, game.getRecord(0));
		assertEquals(total, game.getRecord(16));
		assertEquals(-1, game.getRecord(1));
	}

	@Test
	public void exitEndsTheGame() throws Exception
	{
		start(true);
		choose("Exit");
		// notifyDestroyed ends the MIDlet, so the emulator no longer has the game as its current
		// one.
		assertNotSame(game, MIDletBridge.getCurrentMIDlet());
	}
}
