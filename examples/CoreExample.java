import dev.pellezo.automod.core.AutomodCore;
import dev.pellezo.automod.core.ChatOutcome;
import dev.pellezo.automod.core.LocalAnalysis;
import dev.pellezo.automod.core.config.AutomodConfig;
import dev.pellezo.automod.core.model.ChatSubmission;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The core as a platform adapter calls it: each line of standard input is one chat message of one
 * player; the local outcome is printed at once, and a remote one, where the line needs it, in
 * message order. Run: java -cp target/classes examples/CoreExample.java examples/core.json
 */
public class CoreExample {
    public static void main(String[] args) throws Exception {
        AutomodCore core = AutomodCore.create(AutomodConfig.load(new File(args[0])));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        int number = 0;
        for (String line; (line = input.readLine()) != null; ) {
            final int id = ++number;
            ChatSubmission submission = ChatSubmission.builder()
                    .playerId("player-1").playerName("Player").text(line).build();
            LocalAnalysis analysis = core.analyze(submission);
            System.out.println("#" + id + " local:  " + describe(analysis.outcome()));
            if (analysis.needsRemote()) {
                core.deliverOrdered(analysis, core.requestRemote(analysis),
                        outcome -> System.out.println("#" + id + " remote: " + describe(outcome)), Runnable::run);
            }
        }
        while (core.pendingChains() > 0) Thread.sleep(20);
        core.close();
    }

    private static String describe(ChatOutcome outcome) {
        return outcome + (outcome.reasonPublic() == null ? "" : " (" + outcome.reasonPublic() + ")");
    }
}
