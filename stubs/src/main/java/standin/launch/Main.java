// Stand-in launcher for the Fabric loader: the command-line entry, not Fabric code.
package standin.launch;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/** {@code Main <script> [packDir...]}: boots the stand-in game with the pack folders and plays the script. */
public final class Main {
    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.err.println("usage: Main <script> [resource pack folder...]\nscript commands:\n" + Script.HELP);
            System.exit(2);
        }
        String script = Files.readString(Path.of(args[0]));
        Path[] packs = Arrays.stream(args).skip(1).map(Path::of).toArray(Path[]::new);
        try {
            StandInGame game = bootEchoing(packs);
            game.run(script);
        } catch (RuntimeException e) {
            System.out.flush();
            System.err.println("[standin] stopped: " + e);
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    private static StandInGame bootEchoing(Path[] packs) {
        StandInGame.echoNext(System.out::println);
        return StandInGame.boot(packs);
    }
}
