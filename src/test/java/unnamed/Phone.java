package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import com.notthefly.mobile.Fly_IceRaceN30.Fly_IceRaceN30;

import static org.junit.Assert.assertTrue;

/**
 * The game running in MicroEmulator with no window, and a player's hands: keys, soft-key commands
 * and list choices go through the phone's own event queue.
 */
public class Phone
{
	public static Fly_IceRaceN30 game;

	/**
	 * Starts the game, stopping one that runs. A new phone has an empty record store; a restart
	 * keeps what the game stored.
	 */
	public static Fly_IceRaceN30 start(boolean newPhone) throws Exception
	{
		if (game == null)
		{
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
					"--resizableDevice", "128", "128", "--quiet", Fly_IceRaceN30.class.getName() });
		}
		else
		{
			Object timer = get(canvas(), "raceThread");
			if (timer != null)
				call(timer, "requestStop");
			if (MIDletBridge.getCurrentMIDlet() == game)
			{
				MIDletBridge.getMIDletAccess(game).destroyApp(true);
				MIDletBridge.notifyDestroyed();
			}
			if (newPhone)
				RecordStore.deleteRecordStore("records");
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		game = (Fly_IceRaceN30) MIDletBridge.getCurrentMIDlet();
		waitFor("main menu", () -> current() instanceof List);
		return game;
	}

	public static RaceCanvas canvas() throws Exception
	{
		return (RaceCanvas) get(game, "raceCanvas");
	}

	public static Displayable current() throws Exception
	{
		sync();
		return Display.getDisplay(game).getCurrent();
	}

	/**
	 * Waits until the phone has handled every event queued so far.
	 */
	public static void sync() throws Exception
	{
		if (MIDletBridge.getCurrentMIDlet() != game)
			return;
		final CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(game).callSerially(() -> done.countDown());
		assertTrue("the phone stopped handling events", done.await(20, TimeUnit.SECONDS));
	}

	private static DisplayAccess hands()
	{
		return MIDletBridge.getMIDletAccess(game).getDisplayAccess();
	}

	public static void press(int key) throws Exception
	{
		hands().keyPressed(key);
		hands().keyReleased(key);
		sync();
	}

	/**
	 * Presses a key and keeps it down.
	 */
	public static void hold(int key) throws Exception
	{
		hands().keyPressed(key);
		sync();
	}

	/**
	 * Picks an item of the list shown, as the select key does.
	 */
	public static void choose(String item) throws Exception
	{
		List list = (List) current();
		for (int i = 0; i < list.size(); i++)
		{
			if (list.getString(i).equals(item))
			{
				list.setSelectedIndex(i, true);
				hands().commandAction(List.SELECT_COMMAND, list);
				sync();
				return;
			}
		}
		throw new AssertionError(item + " is not on the list");
	}

	/**
	 * Presses the soft key that carries the command of that label on the screen shown.
	 */
	public static void command(String label) throws Exception
	{
		Displayable shown = current();
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		Vector all = (Vector) commands.invoke(shown);
		for (int i = 0; i < all.size(); i++)
		{
			Command c = (Command) all.elementAt(i);
			if (c.getLabel().equals(label))
			{
				hands().commandAction(c, shown);
				sync();
				return;
			}
		}
		throw new AssertionError(label + " is not a command of " + shown);
	}

	public interface Condition
	{
		boolean holds() throws Exception;
	}

	public static void waitFor(String what, Condition condition) throws Exception
	{
		long end = System.currentTimeMillis() + 60000;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("no " + what + " within a minute");
			Thread.sleep(20);
		}
	}

	/**
	 * Waits for the lights to go out and the clock to run.
	 */
	public static void waitRacing(RaceCanvas race) throws Exception
	{
		waitFor("start of the race", () -> (Integer) get(race, "countdownStep") == -1);
		Thread.sleep(100);
	}

	/**
	 * Brings the race to its end with the racers crossing the line in that order of ids, best
	 * first, 3 being the player; rivals placed after the player are still a lap behind. Waits
	 * until the result panel takes keys.
	 */
	public static void finish(RaceCanvas race, int... order) throws Exception
	{
		int length = (Integer) get(race, "trackLength");
		int laps = (Integer) get(race, "lapCount");
		Bike rider = (Bike) get(race, "rider");
		Rival[] rivals = (Rival[]) get(race, "racers");
		holdTicks(race, true);
		int player = 0;
		while (order[player] != 3)
			player++;
		for (int i = 0; i < order.length; i++)
		{
			if (order[i] != 3)
				rivals[order[i]].spriteOffset = (i < player ? laps + 1 : laps - 1) * length - 50 * i;
		}
		rider.trackPos = length - 2;
		rider.spriteOffset = laps * length - 2;
		rider.setSpeed(20);
		holdTicks(race, false);
		waitFor("finish panel", () -> Boolean.TRUE.equals(get(race, "finishShown")));
		waitFinishHold(race);
	}

	/**
	 * Holds the race's ticks, as a pause does, so that the test moves the racers alone; holding
	 * waits out a tick already under way.
	 */
	public static void holdTicks(RaceCanvas race, boolean hold) throws Exception
	{
		set(race, "idle", Boolean.valueOf(hold));
		if (hold)
			Thread.sleep(100);
	}

	/**
	 * Waits for the race's clock to stop after the finish, when the result panel takes keys.
	 */
	public static void waitFinishHold(RaceCanvas race) throws Exception
	{
		waitFor("end of the finish hold", () -> !((Thread) get(race, "raceThread")).isAlive());
	}

	public static Object get(Object o, String name) throws Exception
	{
		Field f = field(o.getClass(), name);
		return f.get(o);
	}

	public static void set(Object o, String name, Object value) throws Exception
	{
		field(o.getClass(), name).set(o, value);
	}

	private static Field field(Class c, String name) throws Exception
	{
		try
		{
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		}
		catch (NoSuchFieldException e)
		{
			return field(c.getSuperclass(), name);
		}
	}

	public static Object call(Object o, String name) throws Exception
	{
		Method m = o.getClass().getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(o);
	}
}
