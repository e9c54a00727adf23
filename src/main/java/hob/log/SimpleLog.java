/*
 * Prints each entry to a PrintStream as the log name, a dot, the message and an optional
 * throwable. level starts at 4 and no code here changes it, so isEnabled returns true.
 */
package hob.log;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public class SimpleLog extends BaseLog {
	private String name;
	private PrintStream out;
	private int level;
	private String prefix;

	public SimpleLog(String name, PrintStream out) {
		this.name = name;
		this.out = out;
		this.level = 4;
	}

	protected void setSourceClass(Class clazz) {
		this.prefix = clazz.getName() + ".";
	}

	protected boolean isEnabled() {
		return level >= 1;
	}

	private void emit(int level, String msg, Throwable thr, int qual) {
		String throwableDump = "";
		if (thr != null) {
			// Flag bit 2 gives a one-line toString in parentheses; otherwise the full stack trace
			// follows on a new line.
			if ((qual & 2) != 0) {
				throwableDump = "(" + thr.toString() + ")";
			} else {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				thr.printStackTrace(pw);
				throwableDump = System.getProperty("line.separator") + sw.toString();
			}
		}
		out.println(name + "." + msg + throwableDump);
	}

	protected void write(String msg, Throwable thr, int qual) {
		if (isEnabled()) {
			emit(1, msg, thr, qual);
		}
	}
}
