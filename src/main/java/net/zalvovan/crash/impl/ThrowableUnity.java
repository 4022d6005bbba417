package net.zalvovan.crash.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An exception of the game's C# code that the Unity side hands over (CrashReportUnityPlugin): its type, its
 * message and its stack, frame by frame or as Unity's stack trace text, one frame a line, such as
 * "Game.Player.Update () (at Assets/Player.cs:12)". Reports print it as an exception of that type.
 */
class ThrowableUnity extends Throwable {
    /**
     * Class, method, then optionally file and line of one line of Unity's stack trace text.
     */
    private static final Pattern FRAME = Pattern.compile("(.+)[.:]([^.:(]+?) ?\\(.*?\\)(?: \\(at (.+):(\\d+)\\))?");

    private final String exceptionType;

    ThrowableUnity(String exceptionType, String message, String[] classes, String[] methods, String[] files, int[] lines) {
        super(message);
        this.exceptionType = exceptionType;
        StackTraceElement[] frames = new StackTraceElement[classes.length];
        for (int i = 0; i < frames.length; i++) {
            // The classes array sets the frame count. The other arrays must be at least as long.
            frames[i] = new StackTraceElement(classes[i], methods[i], files[i], lines[i]);
        }
        setStackTrace(frames);
    }

    /**
     * A line that is not a frame of that form stays whole, as the class of a frame without a method.
     */
    ThrowableUnity(String exceptionType, String message, String stackTrace) {
        super(message);
        this.exceptionType = exceptionType;
        List<StackTraceElement> frames = new ArrayList<>();
        // A "\r" left by "\r\n" line ends is removed by trim.
        for (String line : stackTrace.split("\n")) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            Matcher matcher = FRAME.matcher(line);
            if (matcher.matches()) {
                // A frame without "(at file:line)" gets -1, the line number StackTraceElement
                // reads as unknown.
                int lineNumber = matcher.group(4) == null ? -1 : Integer.parseInt(matcher.group(4));
                frames.add(new StackTraceElement(matcher.group(1), matcher.group(2), matcher.group(3), lineNumber));
            } else {
                // The whole line becomes the class, with an empty method, no file and line -1.
                frames.add(new StackTraceElement(line, "", null, -1));
            }
        }
        setStackTrace(frames.toArray(new StackTraceElement[0]));
    }

    @Override
    public String toString() {
        // Printed stack traces start with this, "Type: message". A null message prints as "Type:
        // null".
        return exceptionType + ": " + getMessage();
    }
}
