package unnamed;

import com.valreVel.util.Salut;

// Processes Salut events until the running thread is interrupted.
public final class EventPumpTask implements Runnable
{
	private Salut salut;

	public EventPumpTask(Salut salut)
	{
		this.salut = salut;
	}

	@Override
	public final void run()
	{
		Thread current = Thread.currentThread();

		// Checks the interrupt flag only between calls, so stopping waits for the current call to
		// return, up to the 1000 timeout.
		while (!current.isInterrupted())
		{
			// Hold Salut's lock while processing native events.
			synchronized (Salut.getLock(this.salut))
			{
				this.salut.nativeProcessEvents(1000);
			}
		}
	}
}
