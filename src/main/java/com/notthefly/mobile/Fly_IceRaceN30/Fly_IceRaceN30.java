package com.notthefly.mobile.Fly_IceRaceN30;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.RaceCanvas;
import unnamed.RaceSetupCanvas;

/**
 * Starts the game and joins its screens: the main menu, race setup, the race, the pause menu,
 * options, and the records kept in the phone's record store.
 */
public class Fly_IceRaceN30 extends MIDlet implements CommandListener
{
	public boolean soundEnabled = true;
	public String playerName = "YOU";
	/**
	 * Rivals' pace, read by Rival: 0 is normal and 1 fast.
	 */
	public int laneCount = 0;

	private Display display;
	private RaceCanvas raceCanvas;
	private RaceSetupCanvas setupCanvas;
	private List mainMenu;
	private List pauseMenu;
	private Form optionsForm;
	private TextField nameField;
	private ChoiceGroup soundChoice;
	private ChoiceGroup paceChoice;

	/**
	 * Best total time of (laps - 1) * 4 + track and best lap of 16 + track, in tenths of a second;
	 * -1 where none is stored.
	 */
	private int[] records = new int[20];
	/**
	 * A paused knockout or tournament: mode, level, permIndex, place, then the ids and the points
	 * of the four results rows. Mode 0 means none.
	 */
	private byte[] saved = new byte[12];

	protected void startApp()
	{
		// A start after pauseApp keeps the screen that was shown.
		if (display != null)
			return;
		display = Display.getDisplay(this);
		for (int i = 0; i < records.length; i++)
		{
			records[i] = -1;
		}
		try
		{
			RecordStore store = RecordStore.openRecordStore("records", true);
			if (store.getNumRecords() > 0)
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(
						store.getRecord(1)));
				for (int i = 0; i < records.length; i++)
				{
					records[i] = in.readInt();
				}
				in.readFully(saved);
			}
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		raceCanvas = new RaceCanvas(this);
		setupCanvas = new RaceSetupCanvas(this);

		mainMenu = new List("Ice Race", List.IMPLICIT);
		mainMenu.setCommandListener(this);

		pauseMenu = new List("Pause", List.IMPLICIT);
		pauseMenu.append("Continue", null);
		pauseMenu.append("Quit", null);
		pauseMenu.setCommandListener(this);

		optionsForm = new Form("Options");
		nameField = new TextField("Name", playerName, 10, TextField.ANY);
		soundChoice = new ChoiceGroup("Sound", ChoiceGroup.EXCLUSIVE);
		soundChoice.append("On", null);
		soundChoice.append("Off", null);
		paceChoice = new ChoiceGroup("Rivals", ChoiceGroup.EXCLUSIVE);
		paceChoice.append("Normal", null);
		paceChoice.append("Fast", null);
		optionsForm.append(nameField);
		optionsForm.append(soundChoice);
		optionsForm.append(paceChoice);
		// Command type 4 is Command.OK.
		optionsForm.addCommand(new Command("OK", 4, 1));
		optionsForm.setCommandListener(this);

		showMenu();
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	public void commandAction(Command command, Displayable displayable)
	{
		if (displayable == mainMenu)
		{
			String item = mainMenu.getString(mainMenu.getSelectedIndex());
			if (item.equals("New race"))
				display.setCurrent(setupCanvas);
			if (item.equals("Continue"))
			{
				byte[] order = new byte[4];
				byte[] points = new byte[4];
				System.arraycopy(saved, 4, order, 0, 4);
				System.arraycopy(saved, 8, points, 0, 4);
				raceCanvas.resumeRace(saved[0], saved[1], order, saved[2], saved[3], points);
				display.setCurrent(raceCanvas);
			}
			if (item.equals("Options"))
				display.setCurrent(optionsForm);
			if (item.equals("Exit"))
			{
				destroyApp(true);
				notifyDestroyed();
			}
		}
		if (displayable == pauseMenu)
		{
			if (pauseMenu.getSelectedIndex() == 0)
			{
				raceCanvas.resumeTimer();
				display.setCurrent(raceCanvas);
			}
			else
			{
				raceCanvas.exitRace();
			}
		}
		if (displayable == optionsForm)
		{
			playerName = nameField.getString();
			soundEnabled = soundChoice.getSelectedIndex() == 0;
			laneCount = paceChoice.getSelectedIndex();
			showMenu();
		}
	}

	public void showMainMenu()
	{
		showMenu();
	}

	public void showMenu()
	{
		display.setCurrent(refreshMainMenu());
	}

	/**
	 * Continue is offered only while a paused knockout or tournament is saved.
	 */
	private List refreshMainMenu()
	{
		mainMenu.deleteAll();
		mainMenu.append("New race", null);
		if (saved[0] > 0)
			mainMenu.append("Continue", null);
		mainMenu.append("Options", null);
		mainMenu.append("Exit", null);
		return mainMenu;
	}

	public void startRace(int type, int track, int opponents, int laps)
	{
		raceCanvas.startRace(type, track, opponents, laps);
		display.setCurrent(raceCanvas);
	}

	/**
	 * Saves the standings of a knockout or tournament (mode above 0) before showing the pause
	 * menu.
	 */
	public void pauseGame(int mode, int level)
	{
		if (mode > 0)
		{
			saved[0] = (byte) mode;
			saved[1] = (byte) level;
			saved[2] = (byte) raceCanvas.permIndex;
			saved[3] = (byte) raceCanvas.getDisplayPlace();
			for (int r = 0; r < 4; r++)
			{
				saved[4 + r] = (byte) raceCanvas.results[r][0];
				saved[8 + r] = (byte) raceCanvas.results[r][1];
			}
			saveRecords();
		}
		display.setCurrent(pauseMenu);
	}

	/**
	 * The saved standings belong to the track just run, so they are dropped.
	 */
	public void onRaceFinished()
	{
		raceCanvas.playFinishSound();
		saved[0] = 0;
		saveRecords();
	}

	public int getRecord(int i)
	{
		return records[i];
	}

	/**
	 * -1 while the track is locked.
	 */
	public int getTrackStatus(int track)
	{
		return records[16 + track];
	}

	/**
	 * Keeps total and bestLap where no time is stored (-1 or 0) or where they are lower. With show,
	 * this race's times are shown beside the records, then the main menu.
	 */
	public void recordRace(int track, int laps, int total, int bestLap, boolean show)
	{
		int entry = (laps - 1) * 4 + track;
		keepLower(entry, total);
		keepLower(16 + track, bestLap);
		saveRecords();
		if (show)
		{
			StringBuffer text = new StringBuffer();
			text.append("Laps ").append(laps).append("\nTime ").append(formatTime(total));
			text.append("\nRecord ").append(formatTime(records[entry]));
			text.append("\nBest lap ").append(formatTime(bestLap));
			text.append("\nRecord ").append(formatTime(records[16 + track]));
			Alert alert = new Alert(setupCanvas.options[1][track], text.toString(), null,
					AlertType.INFO);
			alert.setTimeout(Alert.FOREVER);
			display.setCurrent(alert, refreshMainMenu());
		}
	}

	private void keepLower(int entry, int time)
	{
		if (records[entry] <= 0 || time < records[entry])
			records[entry] = time;
	}

	/**
	 * Tenths of a second as m:ss.t, as on the race clock.
	 */
	private String formatTime(int tenths)
	{
		int seconds = tenths / 10 % 60;
		StringBuffer text = new StringBuffer();
		text.append(tenths / 600).append(':');
		if (seconds < 10)
			text.append('0');
		return text.append(seconds).append('.').append(tenths % 10).toString();
	}

	private void saveRecords()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < records.length; i++)
			{
				out.writeInt(records[i]);
			}
			out.write(saved);
			RecordStore store = RecordStore.openRecordStore("records", true);
			if (store.getNumRecords() == 0)
				store.addRecord(bytes.toByteArray(), 0, bytes.size());
			else
				store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
