package com.motorola.motocare.util;

public class SystemUtils {

    public static int  numberOfCores() {
        final String CPU_ONLINE_FILE = "/sys/devices/system/cpu/online";
        // Only the first line of the kernel's online-CPU file is read.
        return numberOfCores(LineReader.firstLineReader(CPU_ONLINE_FILE));
    }

    /**
     * Counts the cores of a kernel CPU list such as "0-7" or "0-3,5"; an empty list counts one.
     */
    public static int numberOfCores(String coreRange) {
        int count = 0;
        for (String range : coreRange.split(",")) {
            String[] cores = range.split("-");
            count += cores.length == 2 ? Integer.parseInt(cores[1].trim()) - Integer.parseInt(cores[0].trim()) + 1 : 1;
        }
        return count;
    }
}
