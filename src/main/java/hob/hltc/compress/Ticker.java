/*
 * Countdown that allows number calls to tick and throws a RuntimeException carrying message on the
 * next one.
 */
package hob.hltc.compress;

final class Ticker {

	private int remaining;
	public String message;

	public Ticker(int number, String desc) {
		remaining = number + 1;
		message = desc;
		tick();
	}

	public void tick() {
		if (remaining == 0)
			throw new RuntimeException(message);
		remaining--;
	}
}
