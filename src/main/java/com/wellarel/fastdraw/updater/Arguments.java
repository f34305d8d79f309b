package com.wellarel.fastdraw.updater;

/**
 * The command line arguments of {@link Updater}, each given as name=value.
 */
public class Arguments {

	private String[] args;

	public Arguments(String[] args) {
		this.args = args;
	}

	/**
	 * Gets the value of a named argument.
	 * @param strName
	 * @return the value, or null when the command line gives none.
	 */
	public String getArg(String strName) {
		for (String arg : args) {
			if (arg.startsWith(strName + "=")) {
				return arg.substring(strName.length() + 1);
			}
		}
		return null;
	}
}
