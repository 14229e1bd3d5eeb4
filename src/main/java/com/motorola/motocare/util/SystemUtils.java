package com.motorola.motocare.util;

public class SystemUtils {

    public static int  numberOfCores() {
        final String CPU_ONLINE_FILE = "/sys/devices/system/cpu/online";
        // Only the first line of the kernel's online-CPU file is read.
        String coreRange = LineReader.firstLineReader(CPU_ONLINE_FILE);
        String[] cores = coreRange.split("-");
        return cores.length;
    }
}
