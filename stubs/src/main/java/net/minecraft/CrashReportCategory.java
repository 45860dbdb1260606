// Stand-in for Minecraft's net.minecraft.CrashReportCategory (not served): plain, only what mc3 and the stand-in server call.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class CrashReportCategory {
    private final String title;
    private final Map<String, String> entries = new LinkedHashMap<>();

    public CrashReportCategory(String title) {
        this.title = title;
    }

    public CrashReportCategory setDetail(String name, CrashReportDetail<String> detail) {
        try {
            return setDetail(name, detail.call());
        } catch (Throwable failure) {
            return setDetail(name, "~~ERROR~~ " + failure);
        }
    }

    public CrashReportCategory setDetail(String name, Object value) {
        entries.put(name, String.valueOf(value));
        return this;
    }

    void appendTo(StringBuilder report) {
        report.append("-- ").append(title).append(" --\n");
        entries.forEach((name, value) -> report.append('\t').append(name).append(": ").append(value).append('\n'));
    }
}
