/*
 * Touches the menu's exit button and waits until the host no longer reports this MIDlet as
 * current.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameHarness {

	@Test
	public void theExitButtonDestroysTheMidlet() throws Exception {
		waitForState(8);
		touch(292, 220);
		waitFor("the host to take the MIDlet down", new Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != midlet;
			}
		});
	}
}
