/*
 * A GameEvent holding one FormulaCompiler, stored exactly as passed.
 */
package ixlalor.rhythmmasterplus.game;

public final class TimedEvent implements GameEvent {
	public final FormulaCompiler moment;

	public TimedEvent(FormulaCompiler moment) {
		this.moment = moment;
	}
}
