/*
 * Shows a race setup menu of four option rows and a start row. Keys move the selection and cycle
 * each row's value, and then updateOptionAvailability applies the rules that tie rows to the
 * chosen race type and redraws. A RepaintThread is created in showNotify and stopped by hideNotify
 * or by either command; it repaints every 400 ms and drives the blink. paint reads that thread, so
 * painting relies on showNotify having run. The commands either return to the main menu or pass
 * the four chosen indexes to the game.
 */
package unnamed;

import com.notthefly.mobile.Fly_IceRaceN30.Fly_IceRaceN30;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class RaceSetupCanvas extends Canvas implements CommandListener
{

	private Fly_IceRaceN30 game;

	/**
	 * The last caption is never drawn, because paint's loop stops one row short.
	 */
	private String[] labels = new String[5];

	/**
	 * The top y in pixels of each row, indexed like labels.
	 */
	private static final int[] ROW_Y =
	{ 4, 17, 30, 43, 80 };

	public String[][] options = new String[5][];

	private int selectedRow;
	/**
	 * Disabled rows are drawn grey and skipped by up/down navigation, and a disabled row 4 blocks
	 * the Start command.
	 */
	private int[] selectedIndex = new int[5];
	private boolean[] rowEnabled = new boolean[5];

	private RepaintThread repaintThread;
	private Command backCommand;
	private Command startCommand;

	public RaceSetupCanvas(Fly_IceRaceN30 game)
	{
		this.game = game;
		try
		{
			initUi();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private void initUi() throws Exception
	{
		labels[0] = "Type:";
		labels[1] = "Track:";
		labels[2] = "Opponents:";
		labels[3] = "Laps:";
		labels[4] = "Start!";

		options[0] = new String[3];
		options[0][0] = "Race";
		options[0][1] = "Knockout";
		options[0][2] = "Tournament";

		options[1] = new String[4];
		options[1][0] = "Level 1";
		options[1][1] = "Level 2";
		options[1][2] = "Level 3";
		options[1][3] = "Bonus";

		options[2] = new String[4];
		options[2][0] = "0";
		options[2][1] = "1";
		options[2][2] = "2";
		options[2][3] = "3";

		options[3] = new String[4];
		options[3][0] = "1";
		options[3][1] = "2";
		options[3][2] = "3";
		options[3][3] = "4";

		options[4] = new String[1];
		options[4][0] = "Start!";

		this.selectedRow = 0;
		for (int i = 0; i < this.selectedIndex.length; i++)
		{
			this.selectedIndex[i] = 0;
		}
		// The defaults are opponents index 3 ("3") and laps index 0 ("1").
		this.selectedIndex[2] = 3;
		this.selectedIndex[3] = 0;
		for (int i = 0; i < this.rowEnabled.length; i++)
		{
			this.rowEnabled[i] = true;
		}

		this.backCommand = new Command("Back", Command.BACK, 1);
		this.startCommand = new Command("Start", Command.OK, 1);

		this.addCommand(this.backCommand);
		this.addCommand(this.startCommand);
		this.setCommandListener(this);

		System.gc();
	}

	public void commandAction(Command command, Displayable displayable)
	{
		if (command == backCommand)
		{
			repaintThread.requestStop();
			game.showMainMenu();
		}
		if (command == startCommand && this.rowEnabled[4])
		{
			repaintThread.requestStop();
			game.startRace(selectedIndex[0], selectedIndex[1],
					selectedIndex[2], selectedIndex[3]);
		}
	}

	/**
	 * Draws a white frame, a grey lower-right shadow and a light blue panel outlined in dark grey.
	 * Then each option row gets its label at x 3 and its value centred at a fixed x of 64.
	 */
	public synchronized void paint(Graphics g)
	{
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0x8f8f8f);
		g.fillRect(1, 1, getWidth() - 2, getHeight() - 2);
		g.setColor(0xabcaf4);
		g.fillRect(0, 0, getWidth() - 2, getHeight() - 2);
		g.setColor(0x2f2f2f);
		g.drawRect(0, 0, getWidth() - 2, getHeight() - 2);

		final Font FONT_BOLD_LARGE = Font.getFont(Font.FACE_PROPORTIONAL,
				Font.STYLE_BOLD, Font.SIZE_LARGE);
		g.setFont(FONT_BOLD_LARGE);
		g.setColor(0x000000);

		for (int i = 0; i < labels.length; i++)
		{
			if (i == selectedRow)
			{
				g.setColor(0xe00000);
			}
			else
			{
				g.setColor(0x000000);
			}
			g.setColor(0x000000);
			if (!rowEnabled[i])
				g.setColor(0x8f8f8f);

			// this next part uses g.setFont to change font
			if (i < labels.length - 1)
			{
				final Font FONT_BOLD_SMALL = Font.getFont(Font.FACE_PROPORTIONAL,
						Font.STYLE_BOLD, Font.SIZE_SMALL);
				g.setFont(FONT_BOLD_SMALL);
				g.drawString(labels[i], 3, ROW_Y[i], Graphics.TOP
						| Graphics.LEFT);

				if (i == selectedRow)
					g.setColor(0xe00000);
				// the selected value blinks
				if (i != selectedRow || repaintThread.isBlinkOn())
					g.drawString(this.options[i][this.selectedIndex[i]],
							128 / 2,
							ROW_Y[i], Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	/**
	 * Left and right change the value within the row's bounds. Up and down move between rows and
	 * jump over disabled ones: with a non-Race type, down from Type lands on the disabled Track
	 * row and jumps to Start.
	 */
	public void keyPressed(int keyCode)
	{
		if ((keyCode == -3 || keyCode == '4')
				&& this.selectedIndex[this.selectedRow] > 0)
		{
			this.selectedIndex[this.selectedRow] =
					this.selectedIndex[this.selectedRow] - 1;
		}
		if (keyCode == -4 || keyCode == '6')
		{
			if (this.selectedIndex[this.selectedRow] < this.options[this.selectedRow].length - 1)
			{
				this.selectedIndex[this.selectedRow] =
						this.selectedIndex[this.selectedRow] + 1;
			}
			if (this.selectedRow == 1)
			{
				// Moving right onto Bonus is undone back to Level 3 while getRecord(19) returns
				// -1.
				if (this.selectedIndex[1] == 3 && game.getRecord(19) == -1)
				{
					this.selectedIndex[1] = 2;
				}
			}
		}
		if (keyCode == -1 || keyCode == '2')
		{
			if (this.selectedRow > 0)
			{
				this.selectedRow = this.selectedRow - 1;
			}
			if (!this.rowEnabled[this.selectedRow])
				this.selectedRow = 0;
		}
		if (keyCode == -2 || keyCode == '8')
		{
			// Plain down movement stops at Laps (row 3); the start row is reached only through the
			// disabled-row jump.
			if (this.selectedRow < this.labels.length - 2)
			{
				this.selectedRow = this.selectedRow + 1;
			}
			if (!this.rowEnabled[this.selectedRow])
				this.selectedRow = 4;
			if (!this.rowEnabled[this.selectedRow])
				this.selectedRow = 0;
		}
		updateOptionAvailability();
	}

	public void showNotify()
	{
		repaintThread = new RepaintThread();
		repaintThread.start();
	}

	public void hideNotify()
	{
		// showNotify starts a new loop when the canvas comes back.
		repaintThread.requestStop();
	}

	/**
	 * Race enables every row, except that Start is disabled for Bonus while getRecord(3) returns
	 * -1. Knockout and Tournament lock the rows to track index 0 and 3 opponents, with 3 or 4 laps
	 * respectively.
	 */
	public void updateOptionAvailability()
	{
		if (this.selectedIndex[0] == 0)
		{
			this.rowEnabled[1] = true;
			this.rowEnabled[2] = true;
			this.rowEnabled[3] = true;
			this.rowEnabled[4] = true;
			if (this.selectedIndex[1] == 3 && game.getRecord(3) == -1)
			{
				this.rowEnabled[4] = false;
			}
		}
		if (this.selectedIndex[0] > 0)
		{
			this.rowEnabled[1] = false;
			this.rowEnabled[2] = false;
			this.rowEnabled[3] = false;
			this.rowEnabled[4] = true;
			this.selectedIndex[1] = 0;
			this.selectedIndex[2] = 3;
			if (this.selectedIndex[0] == 1)
			{
				this.selectedIndex[3] = 2;
			}
			if (this.selectedIndex[0] == 2)
			{
				this.selectedIndex[3] = 3;
			}
		}
		this.repaint();
		System.gc();
	}

	// Repaints the menu periodically and toggles the blink phase
	private class RepaintThread extends Thread
	{
		private boolean stopped = false;
		private int tick = 0;

		/**
		 * True on odd ticks, so the selected value shows for one 400 ms period and hides for the
		 * next.
		 */
		public boolean isBlinkOn()
		{
			return tick % 2 == 1;
		}

		public void requestStop()
		{
			this.stopped = true;
		}

		/**
		 * The flag is checked once per cycle, so the loop exits up to one 400 ms sleep after
		 * requestStop.
		 */
		public void run()
		{
			tick = 0;
			while (!this.stopped)
			{
				tick++;
				repaint();
				try
				{
					Thread.sleep(400);
				}
				catch (Exception ex)
				{
				}
			}
		}
	}

}
