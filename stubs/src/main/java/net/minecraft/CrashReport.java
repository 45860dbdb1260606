// Stand-in for Minecraft's net.minecraft.CrashReport (not served): plain, only what mc3 and the stand-in server call.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class CrashReport {
    private final String title;
    private final Throwable exception;
    private final List<CrashReportCategory> details = new ArrayList<>();

    public CrashReport(String title, Throwable exception) {
        this.title = title;
        this.exception = exception;
    }

    /**
     * Minecraft returns the report that a ReportedException already carries; this stub instead
     * unwraps it to its cause and builds a new report with this title.
     */
    public static CrashReport forThrowable(Throwable exception, String title) {
        while (exception instanceof ReportedException reported && reported.getCause() != null) {
            exception = reported.getCause();
        }
        return new CrashReport(title, exception);
    }

    public CrashReportCategory addCategory(String name) {
        CrashReportCategory category = new CrashReportCategory(name);
        details.add(category);
        return category;
    }

    public String getTitle() {
        return title;
    }

    public Throwable getException() {
        return exception;
    }

    public String getFriendlyReport() {
        StringBuilder report = new StringBuilder("---- Minecraft Crash Report ----\nDescription: ").append(title)
                .append("\n\n").append(exception).append('\n');
        for (CrashReportCategory category : details) {
            category.appendTo(report);
        }
        return report.toString();
    }
}
