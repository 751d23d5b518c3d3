package stubs;

import java.io.IOException;

/**
 * Stands in for the AIO board behind fjAIOhandler (Model 7000L), which carries the cash drawers of
 * fjTP15cashdrawer and a motion sensor (fjmotionsensor, Model AIO). Each command starts with a
 * lead byte: 01 then a drawer command as on the GPIO board (1B 01 n latch, 1B 02 01 00; answers
 * and reports as there, see GpioBoard), or 02 then "ST" (53 54), which the board answers with
 * "D1" (44 31) while the sensor sees motion or "D0" while it does not. The sensor also sends the
 * same frame whenever that changes.
 */
public class AioBoard extends GpioBoard
{
	private boolean motion;

	public AioBoard(PtyPair pair)
	{
		super(pair, 4);
	}

	protected void command() throws IOException
	{
		int lead = read(1)[0];
		if(lead == 1)
			drawerCommand(read(4));
		else if(lead == 2 && new String(read(2), "US-ASCII").equals("ST"))
			send('D', motion ? '1' : '0');
	}

	/** Whether the sensor sees motion now; with report, the sensor sends the change. */
	public synchronized void setMotion(boolean seen, boolean report) throws IOException
	{
		motion = seen;
		if(report)
			send('D', motion ? '1' : '0');
	}
}
