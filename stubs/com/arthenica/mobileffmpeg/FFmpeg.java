/*
 * Stand-in for mobile-ffmpeg's FFmpeg, which no registry here serves: execute hands the arguments
 * to the machine's ffmpeg program (Debian's package) and returns its exit code, 0 on success.
 */
package com.arthenica.mobileffmpeg;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {

    public static int execute(String[] arguments) {
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-loglevel", "error"));
        command.addAll(Arrays.asList(arguments));
        try {
            return new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.to(new File("/dev/null"))).start().waitFor();
        } catch (Exception e) {
            return -1;
        }
    }
}
