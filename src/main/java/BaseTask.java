import java.io.IOException;

/**
 * state is 0 when idle and 1 when active, matching idleState and activeState.
 */
public abstract class BaseTask {
	public final int idleState;
	public final int activeState;
	public int state;
	public int step;
	private final DownloadContext context;

	public BaseTask(DownloadContext downloadContext) {
		context = downloadContext;
		idleState = 0;
		activeState = 1;
	}

	public final void setIdle() {
		state = idleState;
	}

	/**
	 * Activating always restarts at step 0.
	 */
	public final void setActive() {
		state = activeState;
		step = 0;
	}

	/**
	 * Called by the reply handler once the reply was accepted: the task is done.
	 */
	public final void finish() {
		state = idleState;
	}

	public abstract void execute() throws IOException;
}
