/*
 * Starts the bundle and checks that lb shows it as active and that help lists mbuse.
 */
package com.evnevan.telegram.interpreter.commandline.osgi.internal;

import org.junit.Test;

public class BundleStartTest extends ConsoleTestBase {

	@Test
	public void startsAndListsItsCommands() throws Exception {
		assertPrinted(console("lb", "help"), "|Active     |    2|Telegram interpreter", "\tmbuse - ");
	}
}
