import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/*The MIDlet of DieRoller: the phone's MIDP runtime loads and starts it*/
public class DieRoller extends MIDlet {
	private HelloScreen helloScreen;

	protected void startApp() {
		// Made once, so a MIDlet resumed after a pause keeps its screen and its tallies.
		if(helloScreen == null) {
			helloScreen = new HelloScreen(this, "Die Roller");
		}
		setDisplay(helloScreen);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(final boolean unconditional) {
	}

	public void setDisplay(final Displayable d) {
		Display.getDisplay(this).setCurrent(d);
	}

	public void exitRequested() {
		destroyApp(false);
		notifyDestroyed();
	}
}
