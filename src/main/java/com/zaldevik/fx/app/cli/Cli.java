/*
 * Command-line entry point that parses arguments with argparse4j and hands off to either the
 * installer or the GUI application. --install and --run are mutually exclusive and store a
 * constant into the same "action" destination, and with neither given the action defaults to RUN.
 * The installation options are optional on the first parse and become required only once INSTALL
 * is chosen, when the same arguments are parsed a second time and passed to Install.run. Parse
 * errors from either pass go to the parser's handleError.
 */
package com.zaldevik.fx.app.cli;

import com.zaldevik.fx.app.Main;

import java.io.FileNotFoundException;

import net.sourceforge.argparse4j.ArgumentParsers;
import net.sourceforge.argparse4j.impl.Arguments;
import net.sourceforge.argparse4j.inf.Argument;
import net.sourceforge.argparse4j.inf.ArgumentGroup;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.ArgumentParserException;
import net.sourceforge.argparse4j.inf.MutuallyExclusiveGroup;
import net.sourceforge.argparse4j.inf.Namespace;

public class Cli {
    public static void main(String[] args) throws FileNotFoundException {
        ArgumentParser parser = ArgumentParsers.newArgumentParser("zaldevik")
                .defaultHelp(true)
                .description("ZaldeVik is a Restaurant POS (Point-of-Sale) platform. This tool aims to provide a variety of management/administration utilities as well as means of starting a POS process.");

        // Both actions write to dest "action", so the group lets at most one of them set it.
        MutuallyExclusiveGroup actionGroup = parser.addMutuallyExclusiveGroup("Actions").description("The top-level operation to perform.");

        actionGroup.addArgument("-i", "--install").dest("action").setConst("INSTALL").action(Arguments.storeConst()).help("Installs ZaldeVik to the specified directory based on a previous installation. See \"Installation arguments\" for more information.");
        actionGroup.addArgument("-r", "--run").dest("action").setConst("RUN").action(Arguments.storeConst()).help("Runs ZaldeVik GUI application.");

        ArgumentGroup installGroup = parser.addArgumentGroup("Installation arguments");
        // nargs(1) stores each value as a one-element list, not a bare string, which is why
        // Install reads them with getList(...).get(0).
        // Each is required with --install: the arguments are parsed again as required, so a missing one
        // is reported as argparse4j reports it.
        Argument[] installArguments = {
                installGroup.addArgument("-v", "--previous-version").nargs(1).type(String.class).dest("install_previous_version").help("The previously installed version. This will guide the installer in terms of migration requirements.").action(Arguments.store()),
                installGroup.addArgument("-p", "--previous-directory").nargs(1).type(String.class).dest("install_previous_directory").help("The directory of the previously installed version. Configuration will be read and copied from this directory.").action(Arguments.store()),
                installGroup.addArgument("-t", "--target-directory").nargs(1).type(String.class).dest("install_target_directory").help("Installs ZaldeVik to the specified directory").action(Arguments.store()),
                installGroup.addArgument("-l", "--locale").nargs(1).type(String.class).dest("install_locale").help("The locale of the language to use when sending update messages.").action(Arguments.store())
        };

        try {
            Namespace namespace = parser.parseArgs(args);

            String action = namespace.getString("action");
            // No action flag means a plain launch, e.g. "zaldevik" with no arguments starts the
            // GUI.
            if (action == null) {
                action = "RUN";
            }

            switch (action) {
                case "INSTALL":
                    // Making these required only at this point lets a --run command line pass the
                    // first parse without any installation options.
                    for (Argument argument : installArguments) {
                        argument.required(true);
                    }
                    Install.run(parser.parseArgs(args));
                    break;
                case "RUN":
                    // The full argument array, including any --run flag, is forwarded unchanged to
                    // the application's main.
                    Main.main(args);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown action: " + action);
            }

        } catch (ArgumentParserException e) {
            // The parse failure is reported through argparse4j, and main then returns without
            // running either action.
            parser.handleError(e);
        }
    }
}
