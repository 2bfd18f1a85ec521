package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the stack trace of an uncaught exception into a new file in the given folder, then hands
 * the exception on to the handler that was the default before.
 */
public class CustomizedExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final String folder;
    private final Thread.UncaughtExceptionHandler defaultHandler;

    public CustomizedExceptionHandler(String folder) {
        this.folder = folder;
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {

        String name = "crash_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".txt";

        try (PrintWriter writer = new PrintWriter(new FileWriter(new File(folder, name)))) {
            throwable.printStackTrace(writer);
        } catch (IOException e) {
            // A folder that can't be written only skips the file.
        }

        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }

}
