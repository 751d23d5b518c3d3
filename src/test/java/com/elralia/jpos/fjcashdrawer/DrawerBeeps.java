package com.elralia.jpos.fjcashdrawer;

import stubs.KbdDevice;

/**
 * Test helper for waitForDrawerClose: a thread that records the tone codes the keyboard receives
 * up to its first tone off, then shuts the drawer.
 */
final class DrawerBeeps
{
	interface Shutter
	{
		void shut() throws Exception;
	}

	private DrawerBeeps() {}

	static Thread shutAfterToneOff(final KbdDevice kbd, final StringBuilder tones, final Shutter shutter)
	{
		Thread closer = new Thread(() -> {
			try {
				// nextCommand gives null after 5 s without a command, which ends the loop; the
				// drawer is shut either way.
				for(byte[] c; (c = kbd.nextCommand(5000)) != null; ) {
					// Byte 3 of each keyboard command holds the tone code.
					tones.append(String.format("%02x ", c[3]));
					if(c[3] == KbdDevice.TONE_OFF)
						break;
				}
				shutter.shut();
			} catch(Exception e) {
				// The exception text lands in tones, so the caller's string compare fails showing
				// it.
				tones.append(e);
			}
		});
		closer.start();
		return closer;
	}
}
