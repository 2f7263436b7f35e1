/*
 * Parses the command line into one of two subcommands and runs it: "consume" binds its options to
 * a KafkaPoller and "pull" to a KafkaPuller, and the chosen object is then run through
 * BaseCommand.doCommand.
 */
import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterException;

import client.BaseCommand;
import client.KafkaPoller;
import client.KafkaPuller;

public class Bootstrap {

    public static void main(String[] args) throws Exception {

        System.out.printf("Hello Check Tool!");

        JCommander commander = JCommander.newBuilder().programName("java -jar KafkaChecker.jar")
                .addCommand("consume", new KafkaPoller()).addCommand("pull", new KafkaPuller()).build();
        // A bad option prints the parser's message and the usage text, then exits without running
        // anything.
        try {
            commander.parse(args);
        } catch (ParameterException e) {
            System.out.println(e.getMessage());
            commander.usage();
            return;
        }
        // Null when no subcommand was named, so only the usage text is printed.
        String command = commander.getParsedCommand();
        if (command == null) {
            commander.usage();
            return;
        }
        ((BaseCommand) commander.getCommands().get(command).getObjects().get(0)).doCommand();
    }

}
