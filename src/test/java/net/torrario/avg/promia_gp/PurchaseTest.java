/*
 * Tests the purchase flow, with the static Billing.paid deciding whether the store answers paid.
 * Tests read the newest AlertDialog's message through Driver.dialog and answer it with
 * d.dialog("positive") or d.dialog("negative"). The result shows in authentication.bought, the
 * title's Site menu flag and the "b" operand, and restart checks what was saved. stop resets
 * Billing.paid, so a paid state never carries into the next test.
 */
package net.torrario.avg.promia_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// issue 8: the Site item, the purchase dialog, #buycheck and #clearboughtflag
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class PurchaseTest {
	/**
	 * "#set f0 b" copies the bought state into local flag 0: 1 when bought and 0 when not, as the
	 * tests check.
	 */
	static final String BuyCheck = "#buycheck x android\n#set f0 b\n#keywait\n";

	Driver d = new Driver();

	@After
	public void stop() {
		// Billing.paid is static and so outlives the test instance; it is reset here.
		Billing.paid = false;
		d.stop();
	}

	static String message() {
		// Reads the message of the dialog now showing; String.valueOf turns its CharSequence into
		// a String for comparison.
		return String.valueOf(shadowOf((AlertDialog) Driver.dialog()).getMessage());
	}

	@Test
	public void siteItemOffersTheFullVersionAndTheStoreAnswersUnpaid() throws Exception {
		d.launch().frames(20);
		assertTrue(d.avg.globaldata.flags.getTitleMenuFlag(TTitleMenu.MenuSite));
		d.tap(600, 322);				// Site
		assertTrue(message().contains("フルバージョン"));
		d.dialog("positive");			// buy: the store answers unpaid
		assertEquals("購入できませんでした", message());
		d.dialog("positive");
		assertNull(Driver.dialog());
		assertFalse(d.avg.authentication.bought);
		assertTrue(d.avg.globaldata.flags.getTitleMenuFlag(TTitleMenu.MenuSite));
		d.tap(600, 322);
		d.dialog("negative");			// cancel closes it
		assertNull(Driver.dialog());
	}

	@Test
	public void buycheckNotBoughtShowsADialogThenGoesOnWithB0() throws Exception {
		Driver.write(Driver.filesDir(), "script/initial.src", BuyCheck);
		d.launch().frames(20);
		d.tap(600, 172);				// Start
		// The failed check waits in its own phase and stays there through the next frames until
		// the dialog is answered.
		assertTrue(d.until(TStatus.PAuthenticationFailWait, 10));
		assertEquals("フルバージョンが購入されていません", message());
		d.frames(5);
		assertEquals(TStatus.PAuthenticationFailWait, d.avg.getPhase());
		d.dialog("positive");
		assertTrue(d.until(TStatus.PKeyWaitTick, 5));
		assertEquals(0, d.avg.localdata.flags.getLocalFlag(0));
	}

	@Test
	public void buycheckPaidGivesB1HidesSiteAndKeepsBoughtForTheFullList() throws Exception {
		Driver.write(Driver.filesDir(), "script/initial.src", BuyCheck);
		// An empty bg02.jpg lets the downloaded-files count reach 2 once bought is read back at
		// start, against 1 in the session that bought.
		Driver.write(Driver.filesDir(), "bg/bg02.jpg", "");		// the full list's file is there
		Billing.paid = true;
		d.launch().frames(20);
		d.tap(600, 172);
		assertTrue(d.until(TStatus.PKeyWaitTick, 10));
		assertNull(Driver.dialog());
		assertEquals(1, d.avg.localdata.flags.getLocalFlag(0));
		assertFalse(d.avg.globaldata.flags.getTitleMenuFlag(TTitleMenu.MenuSite));
		assertEquals(1, d.avg.globaldata.environment.getDownloadedFiles());
		// The store answers unpaid again, so after the restart bought can only come from the saved
		// state.
		Billing.paid = false;
		d.restart();					// bought is read back at start
		d.frames(20);
		assertTrue(d.avg.authentication.bought);
		assertFalse(d.avg.globaldata.flags.getTitleMenuFlag(TTitleMenu.MenuSite));
		assertEquals(2, d.avg.globaldata.environment.getDownloadedFiles());
	}

	@Test
	public void clearboughtflagSetsFalseAndSavesIt() throws Exception {
		Driver.write(Driver.filesDir(), "script/initial.src", "#clearboughtflag\n#keywait\n");
		d.launch().frames(20);
		// bought is set and saved before Start, so the command has a saved true to clear, and the
		// restart shows the cleared value was saved.
		d.avg.authentication.bought = true;
		d.avg.authentication.save();
		d.tap(600, 172);
		assertTrue(d.until(TStatus.PKeyWaitTick, 10));
		d.restart();
		assertFalse(d.avg.authentication.bought);
	}
}
