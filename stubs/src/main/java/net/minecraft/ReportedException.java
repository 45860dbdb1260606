// Stand-in for Minecraft's net.minecraft.ReportedException (not served): plain, only what mc3 and the stand-in server call.
package net.minecraft;

public class ReportedException extends RuntimeException {
    private final CrashReport report;

    public ReportedException(CrashReport report) {
        super(report.getTitle(), report.getException());
        this.report = report;
    }

    public CrashReport getReport() {
        return report;
    }

    @Override
    public String getMessage() {
        return report.getFriendlyReport();
    }
}
