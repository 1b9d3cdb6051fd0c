/**
 * Holds a current Unit, which must be non-null, and an optional next one: setNext moves next onto
 * current's x and y, and resetState disables both, sets their timerTick to -1 and stops next from
 * looping.
 */
final class TextChain {
	private Unit current;
	private Unit next;

	public TextChain(final GameSession gameSession, final Unit current) {
		this.current = current;
	}

	public final Unit getCurrent() {
		return this.current;
	}

	public final void resetState() {
		this.current.disabled = true;
		this.current.timerTick = -1L;
		if (this.next != null) {
			this.next.disabled = true;
			this.next.looping = false;
			this.next.timerTick = -1L;
		}
	}

	public final void setNext(final Unit next) {
		this.next = next;
		this.next.x = this.current.x;
		this.next.y = this.current.y;
	}
}
