/*
 * Builds a main form that shows the roll settings, a running success count and the dice results,
 * plus options, about, resources and dice-count screens, with one command listener serving all
 * five. Save copies the option fields into the roll settings, resizes the dice tally and picks the
 * main roll command. A roll runs on a new thread that runs the Custom or Exalted routine by the
 * selected system, passes each die to reportDice and writes the success count. The Stop command
 * sets a flag that those loops check once per die.
 */
import java.util.Random;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/*Contains the GUI components of DieRoller*/
class HelloScreen extends Form implements CommandListener {
	private final DieRoller midlet;
	private final Command
		exitCommand,
		backtoMainCommand,
		changeRollInfoCommand,
		aboutCommand,
		resourcesCommand,
		saveChangesCommand,
		boxRollCommand;
	/**
	 * Stop replaces New or Roll on the main form while a roll thread runs. Outside a roll,
	 * setMainCommand and the end of roll leave New when askBeforeRoll is set and Roll when it is
	 * not.
	 */
	final Command
		rollCommand,
		newRollCommand,
		stopCommand;
	private final StringItem rollInfo, rollResults, diceDisplay;
	private StringItem usedMemory, totalMemory, freeMemory;
	private final TextField amountField, targetField, sidesField;
	private ChoiceGroup doubleTenGroup, askBeforeRollGroup, rollResultStyleGroup;
	ChoiceGroup preconfigurationsGroup;
	private String[] preconfigurations = {"Exalted", "Requiem", "Ascension", "Custom"};
	/**
	 * One count per face 1..sides, never fewer than the 10 faces of an Exalted roll; reportDice
	 * indexes it by num-1. Save sizes it to the sides setting.
	 */
	int dice[]=new int[10];
	/**
	 * The initial values also fill the option fields. resultIndex keeps the position that append
	 * gave diceDisplay on this form.
	 */
	private int
		targetNumber=7,
		diceAmount = 10,
		sides=10,
		resultIndex;
	private Form
		optionsForm,
		aboutForm,
		resourcesForm;
	private TextBox diceBox;
	/**
	 * tensCountAsDouble is read only by rollCustom; rollExalted counts every 10 twice whatever it
	 * holds.
	 */
	private boolean
		tensCountAsDouble=true,
		stopRoll=false;
	/**
	 * askBeforeRoll chooses between New, which asks for a dice count through diceBox, and Roll.
	 * displayDiceSpread chooses the tally view over the sequential list in reportDice.
	 */
	boolean
		askBeforeRoll=true,
		displayDiceSpread=false;
	private Font smallFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN, Font.SIZE_SMALL); 
	/**
	 * Supplies the memory readings on the resources form, which rollExalted refreshes after each
	 * roll.
	 */
	private Runtime runtime = Runtime.getRuntime();
	
	HelloScreen(final DieRoller midlet, final String text) {
		super("Die Roller");
		rollInfo = new StringItem("Roll Information","-_______-");
		rollResults = new StringItem("Roll Result", "-_______-");
		diceDisplay = new StringItem("Dice Display", "-_______-");
		optionsForm = new Form("DieRoller Options");
		amountField = new TextField("Amount of Dice", ""+diceAmount, 2, TextField.NUMERIC );
		targetField = new TextField("Target Number", ""+targetNumber, 2, TextField.NUMERIC );
		sidesField = new TextField("Amount of Sides", ""+sides, 2, TextField.NUMERIC );
		doubleTenGroup = new ChoiceGroup("10s count twice?", ChoiceGroup.EXCLUSIVE, new String[]{"Yes", "No"}, null );
		askBeforeRollGroup = new ChoiceGroup("Ask for dice amount before roll?", ChoiceGroup.EXCLUSIVE, new String[]{"Yes", "No"}, null );
		preconfigurationsGroup = new ChoiceGroup("What type of roll system?", ChoiceGroup.EXCLUSIVE, preconfigurations, null);
		rollResultStyleGroup = new ChoiceGroup("How should I present results?", ChoiceGroup.EXCLUSIVE, new String[]{"Dice Spread", "Sequential", "None"}, null);
		optionsForm.append(amountField);
		optionsForm.append(targetField);
		optionsForm.append(sidesField);
		optionsForm.append(doubleTenGroup);
		optionsForm.append(askBeforeRollGroup);
		optionsForm.append(preconfigurationsGroup);
		optionsForm.append(rollResultStyleGroup);
		usedMemory = new StringItem("Used Memory", ""+(runtime.totalMemory() - runtime.freeMemory()));
		freeMemory = new StringItem("Free Memory", ""+runtime.freeMemory());
		totalMemory = new StringItem("Total Memory", ""+runtime.totalMemory());
		resourcesForm = new Form("J2ME Resources");
		resourcesForm.append(usedMemory);
		resourcesForm.append(freeMemory);
		resourcesForm.append(totalMemory);
		aboutForm = new Form("About...");
		aboutForm.append(new StringItem("DieRoller","Dice Roller created by Sam Example"));
		aboutForm.append(new StringItem("E-mail","sam.example@mail.example"));
		aboutForm.append(new StringItem("Notes","Hello. This is a little project I cooked up so I wouldn't have to have all those dice hanging around in my backpack. Hope it helps anyone else as much as it has helped me."));
		// Input is limited to 10 characters.
		diceBox = new TextBox("How many Dice?", "", 10, TextField.NUMERIC );	
		// Must follow the creation of preconfigurationsGroup, which it reads. An exclusive group
		// starts with its first choice selected, so the first line shown is the Exalted one.
		setRollInfo();
		append(rollInfo);
		append(rollResults);
		resultIndex = append(diceDisplay);
		this.midlet = midlet;
		backtoMainCommand = new Command( "Back", Command.BACK, 2);
		saveChangesCommand = new Command( "Save", Command.EXIT, 2);
		rollCommand = new Command( "Roll", Command.EXIT, 1);
		newRollCommand = new Command( "New", Command.EXIT, 1);
		boxRollCommand = new Command( "Roll", Command.EXIT, 1);
		changeRollInfoCommand = new Command( "Roll Options", Command.OK, 2);
		exitCommand = new Command("Exit", Command.HELP, 3);
		aboutCommand = new Command("About...", Command.HELP, 3);
		resourcesCommand = new Command("Resources", Command.OK, 7);
		stopCommand = new Command("Stop", Command.EXIT, 1);
		addCommand(resourcesCommand);
		addCommand(aboutCommand);
		addCommand(exitCommand);
		// askBeforeRoll starts true, so this adds New.
		setMainCommand();
		addCommand(changeRollInfoCommand);
		optionsForm.addCommand(saveChangesCommand);
		aboutForm.addCommand(backtoMainCommand);
		// The same Back command serves both forms, and commandAction sends it to the main form
		// whichever form raised it.
		resourcesForm.addCommand(backtoMainCommand);
		diceBox.addCommand(boxRollCommand);
		// commandAction tells commands apart by identity and ignores which screen raised them.
		setCommandListener(this);
		optionsForm.setCommandListener(this);	
		aboutForm.setCommandListener(this);
		resourcesForm.setCommandListener(this);
		diceBox.setCommandListener(this);
	}
	
	/**
	 * Both are removed first so that repeated calls, as after each Save, never leave both on the
	 * form; removing an absent command has no effect.
	 */
	public void setMainCommand() {
		removeCommand(rollCommand);
		removeCommand(newRollCommand);
		if(askBeforeRoll) {
			addCommand(newRollCommand);
		} else {
			addCommand(rollCommand);
		}
	}
	
	/**
	 * For Custom with 5 dice, target 8, 6 sides and tens doubled, the text is "D5 T8 S6 10:2".
	 * Other systems show only the type, the dice and the target, such as " Type-Exalted" and "D10
	 * T7" on two lines.
	 */
	public void setRollInfo() {
		if(preconfigurationsGroup.getSelectedIndex()==3) {
			String tens = "";
			if(tensCountAsDouble) {
				tens = " 10:2";
			} else {
				tens = " 10:1";
			}
		rollInfo.setText(new StringBuffer("D").append(diceAmount).append(" T").append(targetNumber).append(" S").append(sides).append(tens).toString());	 
		} else {
			rollInfo.setText(new StringBuffer(" Type-").append(preconfigurations[preconfigurationsGroup.getSelectedIndex()]).append("\n").append("      D").append(diceAmount).append(" T").append(targetNumber).toString());
		}
	}

    /**
     * Checks each command in turn and returns after the first match.
     */
    public void commandAction( final Command c, final Displayable d ) {
	if( c == exitCommand ) {
	    midlet.exitRequested();
	    return;
	}
	if( c == rollCommand ) {
		roll();
	    return;
	}
	if( c == changeRollInfoCommand ) {
	    midlet.setDisplay( optionsForm );
	    return;
	}
	if( c == aboutCommand ) {
	    midlet.setDisplay( aboutForm );
	    return;
	}
	if( c == saveChangesCommand ) {
		midlet.setDisplay( this );
		// A field that holds no number, such as an empty one, keeps its previous value, and so does
		// a sides value of 0, as no die has 0 sides.
		diceAmount = parse(amountField.getString(), diceAmount);
		targetNumber = parse(targetField.getString(), targetNumber);
		// The fallback of 0 turns this into a test for a nonzero number. Because parse succeeded,
		// the second parseInt cannot throw; "12" sets sides to 12.
		if(parse(sidesField.getString(), 0) != 0) {
			sides = Integer.parseInt(sidesField.getString());
		}
		// rollExalted reports faces 1 to 10 whatever sides holds, so the tally keeps at least 10
		// entries: 6 sides gives 10, 20 sides gives 20. The new array also drops the earlier
		// counts.
		dice = new int[Math.max(sides, 10)];
		if(doubleTenGroup.getSelectedIndex()==0) {
			tensCountAsDouble = true;
		} else {
			tensCountAsDouble = false;
		}
		if(askBeforeRollGroup.getSelectedIndex()==0) {
			askBeforeRoll = true;
		} else {
			askBeforeRoll = false;
		}
		if(rollResultStyleGroup.getSelectedIndex()==0) {
			displayDiceSpread = true;
		} else {
			displayDiceSpread = false;
		}
		setRollInfo();
		setMainCommand();
	    return;
	}
	if( c == backtoMainCommand ) {
		midlet.setDisplay( this );
	    return;
	}
	 if( c == resourcesCommand ) {
	    midlet.setDisplay( resourcesForm );
	    return;
	}
	if( c == newRollCommand ) {
		midlet.setDisplay(diceBox);
		// Clears the box so each request starts empty rather than showing the last count.
		diceBox.setString("");
		return;
	}
	if( c == boxRollCommand ) {
		// An empty box returns to the main form without rolling and keeps the previous dice
		// amount. A box that holds no number, such as a lone minus, rolls the previous amount.
		if(!diceBox.getString().equals("")) {
			diceAmount = parse(diceBox.getString(), diceAmount);
			setRollInfo();
			// Shows the main form before the roll starts so the results appear as they are
			// written.
			midlet.setDisplay( this );
			roll();
		} else {
			midlet.setDisplay( this );
		}
		return;
	}
	if( c == stopCommand ) {
		stopRoll = true;
		return;
	}
    }

	/**
	 * Rolling on a new thread lets commandAction return, so Stop can be delivered during a roll.
	 * The counts are cleared only in spread mode, the only mode that displays them.
	 */
	public void roll() {
		new Thread() {
			public void run() {
		      removeCommand(rollCommand);
			  removeCommand(newRollCommand);
			  addCommand(stopCommand);
			  if(displayDiceSpread) {
					for(int i = 0; i<dice.length; i++) {
						dice[i]=0;
					}
			  }
				if(preconfigurationsGroup.getSelectedIndex()==3) {
					rollCustom();
				} else if(preconfigurationsGroup.getSelectedIndex()==0) {
					rollExalted();
				}
			removeCommand(stopCommand);
			if(askBeforeRoll) {
				addCommand(newRollCommand);
			} else {
				addCommand(rollCommand);
			}
		}}.start();
	}
	
	/**
	 * num must be in 1..dice.length. Spread mode lists faces from highest to lowest, so after two
	 * 3s on ten faces the text runs "10: 0" down to "3: 2" and "1: 0". Sequential mode appends to
	 * the "-" set by the roll methods, giving "-4-9-"; style 2 leaves the text alone.
	 */
	public void reportDice(int num) {
		dice[num-1]++;
		if(displayDiceSpread) {
			StringBuffer buff = new StringBuffer();
			for(int i = dice.length-1; i>=0; i--) {
				buff.append((i+1)+": "+dice[i]+"\n");
			}
			diceDisplay.setText(buff.toString());
			return;
		}
		if(rollResultStyleGroup.getSelectedIndex()!= 2) {
			diceDisplay.setText(new StringBuffer(diceDisplay.getText()).append(num).append("-").toString());
		}
	}	
	
	/**
	 * The number that the text holds, or previous where it holds none: an empty text, a lone minus
	 * or a number past the int range.
	 */
	private static int parse(final String text, final int previous) {
		try {
			return Integer.parseInt(text);
		} catch(NumberFormatException e) {
			return previous;
		}
	}
	
	/**
	 * Each face is |nextInt| mod sides plus 1: for -23 on 10 sides, 23 % 10 = 3 gives a face of 4.
	 * A face at or above the target is a success, and a 10 adds a second one when
	 * tensCountAsDouble is set.
	 */
	public void rollCustom() {
		int
			successes=0,
			result,
			randomInt;
		boolean anyOnes = false;
		Random r = new Random();
		diceDisplay.setText("-");
		for(int i=0;i<diceAmount&&!stopRoll;i++){
			randomInt = r.nextInt();
			if(randomInt<0) randomInt *= -1;
			result = randomInt %sides;
			result++;
			reportDice(result);
			if(result>=targetNumber) {
					successes++;
					if(result==10&&tensCountAsDouble) {
						successes++;
					}
			} else if(result==1) {
				anyOnes = true;
			}
			rollResults.setText(new StringBuffer("-").append(successes).append("-").toString());
		}
			// A 1 marks a botch only when it is below the target. With a target of 1, every die
			// succeeds, so no botch can arise.
			if(anyOnes&&successes==0) {
				rollResults.setText("-BOTCH!-");
			} else {
				rollResults.setText(new StringBuffer("|-").append(successes).append("-|").toString());
			}
		// stopRoll is cleared after the loop so that a Stop does not cut the next roll short.
		System.gc();
		stopRoll = false;
	}
	
	/**
	 * Rolls only ten-sided dice and ignores sides and tensCountAsDouble. While rolling, it shows
	 * "s out of n" for the dice so far. After the loop, i is the number of dice rolled, fewer than
	 * diceAmount after a Stop: three successes when stopped after four dice gives "|-3 out of
	 * 4-|".
	 */
	public void rollExalted() {
		int
			successes=0,
			result,
			randomInt,
			i=0;
		boolean anyOnes = false;
		Random r = new Random();
		diceDisplay.setText("-");
		// This loop, like rollCustom's, checks stopRoll once per die. The Stop command sets it on the
		// UI thread, and it is cleared at the end of each method.
		for(i=0;i<diceAmount&&!stopRoll;i++){
			randomInt = r.nextInt();
			if(randomInt<0) randomInt *= -1;
			result = randomInt %10;
			result++;
			reportDice(result);
			if(result>=targetNumber) {
					successes++;
					if(result==10) {
						successes++;
					}
			} else if(result==1) {
				anyOnes = true;
			}
            rollResults.setText(successes+" out of "+(i+1));
		}
			if(anyOnes&&successes==0) {
				rollResults.setText("-BOTCH!-");
			} else {
				rollResults.setText(new StringBuffer("|-").append(successes).append(" out of ").append(i).append("-|").toString());
			}
		System.gc();
		// Only the used and free readings are refreshed here; the total keeps the value set in the
		// constructor.
		usedMemory.setText(""+(runtime.totalMemory() - runtime.freeMemory()));
		freeMemory.setText(""+runtime.freeMemory());
		stopRoll = false;
	}
	
}
