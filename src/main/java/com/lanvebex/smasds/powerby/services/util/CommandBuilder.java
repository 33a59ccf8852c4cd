package com.lanvebex.smasds.powerby.services.util;

import com.matrixone.apps.domain.util.ContextUtil;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.db.MQLCommand;

/**
 * Utility class allowing to easily build MQL commands.
 */
public class CommandBuilder {
	/**
	 * The built command.
	 */
	private StringBuilder command = new StringBuilder();
	/**
	 * List of arguments ('$1', '$2', ...) passed to the command.
	 */
	private List<String> argsList = new ArrayList<>();

	/**
	 * Creates a new CommandBuilder.
	 */
	public CommandBuilder() {
		// nothing to do.
	}

	/**
	 * Creates a new CommandBuilder with an initial value.
	 * 
	 * @param text                      initial command string.
	 * @param substitutionParametersVal substitution parameter values.
	 */
	public CommandBuilder(String text, String... substitutionParametersVal) {
		// Delegating keeps the same placeholder numbering as append.
		this();
		this.append(text, substitutionParametersVal);
	}

	/**
	 * Appends the string to this CommandBuilder.
	 * 
	 * @param text substring to append.
	 * @return same instance of builder.
	 */
	public CommandBuilder append(String text) {
		// The text goes into the command verbatim, never as a $n parameter, so only fixed keywords
		// belong here.
		this.command.append(text).append(' ');
		return this;
	}

	/**
	 * Appends the string to this CommandBuilder and adds the substitution parameter
	 * values.
	 * 
	 * @param text                     substring to append.
	 * @param substitutionParametersVal substitution parameter values.
	 * @return same instance of builder.
	 */
	public CommandBuilder append(String text, String... substitutionParametersVal) {
		// A null text adds only placeholders, e.g. append(null, "dump") gives " $n ".
		if (text != null) {
			this.command.append(text);
		}
		// Placeholders are numbered across the whole command, since each takes the list size after
		// the add: ("modify bus", id) then ("updatestamp", stamp) gives "modify bus $1 updatestamp
		// $2 " with args [id, stamp].
		for (String val : substitutionParametersVal) {
			this.argsList.add(val);
			this.command.append(' ').append('$').append(this.argsList.size());
		}
		// The trailing space keeps the next fragment apart.
		this.command.append(' ');
		return this;
	}

	/**
	 * Appends the string to this CommandBuilder and adds the substitution parameter
	 * values as comma separated list.
	 * 
	 * @param text                     substring to append.
	 * @param substitutionParametersVal substitution parameter values.
	 * @return same instance of builder.
	 */
	public CommandBuilder appendList(String text, String... substitutionParametersVal) {
		if (text != null) {
			this.command.append(text);
		}
		// The first placeholder follows a space and the rest follow commas: ("select", a, b) gives
		// "select $1,$2 ".
		char sep = ' ';
		for (String val : substitutionParametersVal) {
			this.argsList.add(val);
			this.command.append(sep).append('$').append(this.argsList.size());
			sep = ',';
		}
		this.command.append(' ');
		return this;
	}

	/**
	 * Executes the command and returns the result. Commands are executed in the
	 * same context as the caller, except if it is 'User Agent'.
	 * 
	 * @param context the calling context.
	 * @return result of the command execution.
	 * @throws Exception if an error occurs while executing the command.
	 */
	public String exec(Context context) throws Exception {
		// Only the exact user "User Agent" sets this flag.
		boolean execInChildContext = context.getUser().equals("User Agent");
		return MQLCommand.exec(context, this.command.toString(), execInChildContext, false,
				this.argsList.toArray(new String[this.argsList.size()]));
	}

	/**
	 * Executes the command and returns the result. Context can be modified before
	 * executing the command, based on requestSuperUser parameter.
	 * 
	 * @param context          the calling context.
	 * @param requestSuperUser if true, switches the context to super user before
	 *                         executing the command and restores the context
	 *                         afterwards.
	 * @return result of the command execution.
	 * @throws Exception if an error occurs while executing the command.
	 */
	public String exec(Context context, boolean requestSuperUser) throws Exception {
		// Push and pop are paired. The pop in finally restores the context even when exec throws,
		// and it runs only when a push was done.
		if (requestSuperUser) {
			ContextUtil.pushContext(context); // Switch context for updates
		}
		try {
			return MQLCommand.exec(context, this.command.toString(), requestSuperUser, false,
					this.argsList.toArray(new String[this.argsList.size()]));
		} finally {
			if (requestSuperUser) {
				ContextUtil.popContext(context); // Restore context after update.
			}
		}
	}

	/**
	 * Returns a command string in the format <command>; <args[1],args[2]...>
	 */
	@Override
	public String toString() {
		// Output looks like "modify bus $1 ;  [id]".
		return new StringBuilder(this.command.toString()).append(";  ").append(this.argsList.toString()).toString();
	}
}
