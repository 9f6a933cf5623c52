package app.core.objects;

/**
 * Loop counter of a repeat block in an action flow.
 * The first round runs when the repeat action is reached; every time the end of the block is
 * reached {@link #doNext()} tells whether another round has to be run.
 */
public class RepeatObject {

	private int amount = 0;
	private int startIndex = 0;
	private int roundsDone = 1;

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public int getStartIndex() {
		return startIndex;
	}

	/**
	 * Called at the end of the block.
	 * @return true when another round has to be run (true amount-1 times for amount rounds)
	 */
	public boolean doNext() {
		if (roundsDone < amount) {
			roundsDone++;
			return true;
		}
		return false;
	}
}
