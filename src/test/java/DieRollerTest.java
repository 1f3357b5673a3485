/*
 * Drives the DieRoller MIDlet headless in MicroEmulator through its own commands and reads the
 * results back from the main form's string items. One MIDlet is started once in start(), so every
 * test shares its screens and saved options. The tests run in name order: later jobs see the
 * options of earlier ones, and job8 must come last because it ends the MIDlet. press() sends a
 * command to whatever screen is current, roll() also waits for the roll thread, and shown() waits
 * for the next screen.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/*Runs DieRoller in MicroEmulator without a window and presses its commands as a user would*/
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DieRollerTest {
	private static HelloScreen main;

	@BeforeClass
	public static void start() throws Exception {
		Headless.main(new String[]{"--appclassloader", "system", "DieRoller"});
		// Later tests read the main form's items through this static reference.
		main = (HelloScreen) shown("Die Roller");
	}

	@Test
	public void job1StartShowsTheExaltedRollInformation() {
		assertEquals(" Type-Exalted\n      D10 T7", text(0));
	}

	@Test
	public void job2NewRollsTheTypedAmountAndAnEmptyBoxRollsNothing() throws Exception {
		press(main.newRollCommand);
		((TextBox) shown("How many Dice?")).setString("3");
		roll(field("boxRollCommand"));
		shown("Die Roller");
		final int[] faces = sequence();
		assertEquals(3, faces.length);
		assertEquals(expected(faces, 7, true, " out of 3"), text(1));

		// These are kept to show that the next roll, made from an empty box, leaves the result and
		// the dice unchanged.
		final String result = text(1), dice = text(2);
		press(main.newRollCommand);
		shown("How many Dice?");
		roll(field("boxRollCommand"));
		shown("Die Roller");
		assertEquals(result, text(1));
		assertEquals(dice, text(2));
		assertEquals(" Type-Exalted\n      D3 T7", text(0));
	}

	@Test
	public void job3CustomRollFollowsTheSavedOptions() throws Exception {
		options("5", "6", "6", 1, 1, 3, 0);
		assertEquals("D5 T6 S6 10:1", text(0));
		// getCommands is not public in this Displayable, so it is reached by reflection to check
		// which commands the main form carries.
		final Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		final Vector commands = (Vector) getCommands.invoke(main);
		assertTrue(commands.contains(main.rollCommand));
		assertFalse(commands.contains(main.newRollCommand));
		spreadRoll(5, 10, 6, 6, false);

		// The target field is left empty, yet the rolls are checked against 6, the target saved
		// before.
		options("99", "", "20", 1, 1, 3, 0);
		spreadRoll(99, 20, 20, 6, false);
	}

	@Test
	public void job4OnlyOnesBotchUnlessTheTargetIsOne() throws Exception {
		options("5", "7", "1", 1, 1, 3, 0);
		// With one side every face is 1. Against target 7 each die misses, so the roll botches.
		// Against target 1 each die succeeds.
		assertEquals("-BOTCH!-", spreadRoll(5, 10, 1, 7, false));
		options("5", "1", "1", 1, 1, 3, 0);
		assertEquals("|-5-|", spreadRoll(5, 10, 1, 1, false));
	}

	@Test
	public void job5StopEndsTheRollAndTheNextRollsAllDice() throws Exception {
		options("10", "7", "10", 0, 1, 0, 0);
		// Stopping before any roll gives a zero tally, and the roll after it still rolls all ten
		// dice.
		press(main.stopCommand);
		roll(main.rollCommand);
		assertEquals("|-0 out of 0-|", text(1));
		spreadRoll(10, 10, 10, 7, true);
	}

	@Test
	public void job6AboutAndResourcesGoBackToTheMainForm() throws Exception {
		press(field("aboutCommand"));
		shown("About...");
		press(field("backtoMainCommand"));
		shown("Die Roller");
		press(field("resourcesCommand"));
		final Form resources = (Form) shown("J2ME Resources");
		for(int i = 0; i < 3; i++) {
			// Each of the first three items must hold a whole number, or parseLong throws and the
			// test fails.
			Long.parseLong(((StringItem) resources.get(i)).getText());
		}
		press(field("backtoMainCommand"));
		shown("Die Roller");
	}

	@Test
	public void job7SequentialListsTheDiceAndNoneLeavesTheDisplay() throws Exception {
		options("4", "7", "10", 0, 1, 0, 1);
		roll(main.rollCommand);
		assertTrue(text(2).matches("-(\\d+-){4}"));
		options("4", "7", "10", 0, 1, 0, 2);
		roll(main.rollCommand);
		assertEquals("-", text(2));
	}

	@Test
	public void job8ExitEndsTheMidlet() throws Exception {
		press(field("exitCommand"));
		// Polls for at most 100 times 50 ms, about five seconds, for the MIDlet's form to leave
		// the display.
		for(int i = 0; i < 100 && current() == main; i++) {
			Thread.sleep(50);
		}
		assertNotSame(main, current());
	}

	/**
	 * Rolls with Roll under Dice Spread and checks the tally: faces listed from the highest down,
	 * one count per die, none over the sides, and the result that the rules give for them.
	 */
	private static String spreadRoll(final int amount, final int listed, final int sides, final int target, final boolean exalted) throws Exception {
		roll(main.rollCommand);
		// The spread has one line per face value, from listed down to 1, such as "10: 2", even
		// when listed is above the number of sides.
		final String[] lines = text(2).split("\n");
		assertEquals(listed, lines.length);
		final int[] faces = new int[amount];
		int n = 0;
		for(int i = 0; i < listed; i++) {
			assertTrue(lines[i].startsWith((listed - i) + ": "));
			// The count after the space is turned back into that many faces, so the tally can be
			// checked by expected().
			for(int count = Integer.parseInt(lines[i].substring(lines[i].indexOf(' ') + 1)); count > 0; count--) {
				assertTrue(listed - i <= sides);
				faces[n++] = listed - i;
			}
		}
		assertEquals(amount, n);
		// Tens count double only in the exalted type, and only that type adds " out of" and the
		// dice amount.
		assertEquals(expected(faces, target, exalted, exalted ? " out of " + amount : ""), text(1));
		return text(1);
	}

	/** The result of these faces: a success for each at or over the target, a 10 two when tens count double. */
	private static String expected(final int[] faces, final int target, final boolean tens, final String outOf) {
		int successes = 0;
		boolean ones = false;
		for(int i = 0; i < faces.length; i++) {
			if(faces[i] >= target) {
				successes += faces[i] == 10 && tens ? 2 : 1;
			} else if(faces[i] == 1) {
				ones = true;
			}
		}
		// A botch needs at least one 1 and no success. For faces {10, 7, 1}, target 7 and tens
		// true, successes = 2 + 1 = 3, so the result is "|-3 out of 3-|". For faces {1, 3} and
		// target 7 it is "-BOTCH!-".
		return ones && successes == 0 ? "-BOTCH!-" : "|-" + successes + outOf + "-|";
	}

	private static int[] sequence() {
		// "-4-9-2-" drops its first dash to give "4-9-2-", which split turns into 4, 9 and 2,
		// because the trailing empty string is discarded.
		final String[] parts = text(2).substring(1).split("-");
		final int[] faces = new int[parts.length];
		for(int i = 0; i < parts.length; i++) {
			faces[i] = Integer.parseInt(parts[i]);
		}
		return faces;
	}

	/** Fills Roll Options as a user would, then presses Save. */
	private static void options(final String amount, final String target, final String sides,
			final int tens, final int ask, final int type, final int style) throws Exception {
		press(field("changeRollInfoCommand"));
		// Indexes follow the option form's item order: three text fields, then four choice groups.
		final Form form = (Form) shown("DieRoller Options");
		((TextField) form.get(0)).setString(amount);
		((TextField) form.get(1)).setString(target);
		((TextField) form.get(2)).setString(sides);
		((ChoiceGroup) form.get(3)).setSelectedIndex(tens, true);
		((ChoiceGroup) form.get(4)).setSelectedIndex(ask, true);
		((ChoiceGroup) form.get(5)).setSelectedIndex(type, true);
		((ChoiceGroup) form.get(6)).setSelectedIndex(style, true);
		press(field("saveChangesCommand"));
		shown("Die Roller");
	}

	/** Presses the command, then waits, bounded, until the roll thread that it starts ends. */
	private static void roll(final Object command) throws Exception {
		press(command);
		for(Thread thread : Thread.getAllStackTraces().keySet()) {
			// Roll threads are found by class name, since the thread started by the command is not
			// reachable from here.
			if(thread.getClass().getName().startsWith("HelloScreen$")) {
				// Waits up to ten seconds, then fails if the roll is still running.
				thread.join(10000);
				assertFalse(thread.isAlive());
			}
		}
	}

	private static void press(final Object command) {
		// The command goes through the emulator's display access, so the screen's listener runs as
		// it would for a key press.
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) command, current());
	}

	private static Object field(final String name) throws Exception {
		// Reads private commands of the screen, which has no getters for them.
		final Field field = HelloScreen.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(main);
	}

	private static String text(final int item) {
		return ((StringItem) main.get(item)).getText();
	}

	private static Displayable current() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
	}

	/** Waits, bounded, until the screen with this title is shown. */
	private static Displayable shown(final String title) throws InterruptedException {
		for(int i = 0; i < 100; i++) {
			final Displayable d = current();
			if(d != null && title.equals(d.getTitle())) {
				return d;
			}
			Thread.sleep(50);
		}
		// fail throws, so the null below is never returned.
		fail("not shown: " + title);
		return null;
	}
}
