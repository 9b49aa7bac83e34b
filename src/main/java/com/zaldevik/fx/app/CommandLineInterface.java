/*
 * Prints the configured version name when --version is given and the commit when --commit is
 * given, version first if both are present; any other arguments are ignored.
 */
package com.zaldevik.fx.app;

import java.util.Arrays;
import java.util.List;

public class CommandLineInterface {

	private static boolean isVersionRequested(List<String> arguments) {
		return arguments.contains("--version");
	}

	private static boolean isCommitRequested(List<String> arguments) {
		return arguments.contains("--commit");
	}

	public static void main(String[] args) {
		List<String> arguments = Arrays.asList(args);

		if (isVersionRequested(arguments)) {
			System.out.println(StaticConfig.getInstance().getVersionName());
		}

		if (isCommitRequested(arguments)) {
			System.out.println(StaticConfig.getInstance().getCommit());
		}
	}
}
