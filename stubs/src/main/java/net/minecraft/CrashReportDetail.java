// Stand-in for Minecraft's net.minecraft.CrashReportDetail (not served): plain, only what mc3 calls.
package net.minecraft;

import java.util.concurrent.Callable;

public interface CrashReportDetail<V> extends Callable<V> {
}
