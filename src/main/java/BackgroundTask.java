import java.io.IOException;

/**
 * Work run for a DownloadContext. state is 0 while idle and 1 while running.
 */
public abstract class BackgroundTask {

	// Back pointer to owner
	private final DownloadContext owner;

	/** Task is not running */
	public final int idleState = 0;
	/** Task in progress */
	public final int runningState = 1;


	public int state;

	/** Utility field to track the progress */
	public int position;
	
	
	
	/**
	 * Resets the task.
	 * This method is generally called when the task has finished to reset all the
	 * state variables for future use.
	 */
	public final void reset() {
		// Only the state is cleared; position keeps its last value until start.
		state = idleState;
	}

	/**
	 * Marks the task running and restarts position from 0.
	 */
	public final void start() {
		state = runningState;
		position = 0;
	}
	
	/**
	 * Task implementation.
	 * @exception IOException if something fails in the execution
	 */
	public abstract void execute() throws IOException;

	/**
	 * Default constructor.
	 */
	public BackgroundTask(final DownloadContext owner) {
		super();
		this.owner = owner;
	}

}
