package com.motorola.motocare.trigger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.motorola.motocare.util.LineReader;
import com.motorola.motocare.util.MotoCareTextUtils;

public class BootCompleteTrigger extends IntentSaveTrigger {
	private static final String TAG = "MC_" + BootCompleteTrigger.class.getSimpleName();
	public static final String TRIGGER_NAME = BootCompleteTrigger.class.getSimpleName();
	public BootCompleteTrigger() {
		super(false, TRIGGER_NAME, new String[] { "com.motorola.motocare.INTENT_TRIGGER_BOOT_COMPLETE" });
	}

	@Override
	protected Bundle getState(Context context, Intent intent) {
		Bundle bundle = new Bundle();

		// read time from intent
		long bootTime = intent.getLongExtra("bootTime", -1);
		// -1 means the intent has no bootTime extra, and "java" and "elapesedboot" are then left
		// out.
		if (bootTime != -1) {
			long now = System.currentTimeMillis();
			long elapsedRealtime = SystemClock.elapsedRealtime();
			// Example: now 1,000,000, bootTime 940,000, elapsedRealtime 90,000. The delay is 30,000,
			// so "java" becomes 910,000.
			long delay = elapsedRealtime - (now - bootTime); // elapsed realtime at the time given by the intent
			// A delay below zero or above ten minutes is treated as zero.
			if ( delay < 0 || delay > 10*60*1000 ) {
				delay = 0; // assume no delay if either delay < 0 or > 10 minutes
			}
			bundle.putLong("java", bootTime - delay); // java boot time = intent time - delay
			bundle.putLong("elapesedboot", delay);
		}

		// read time from /proc/stat
		Long kernelBootTime = new LineReader<Long>("/proc/stat", 128) {
			@Override
			protected int processLine(String line) {
				// The btime line holds the kernel boot time in seconds since the epoch. Only the
				// token after the first space is used.
				if (line.startsWith("btime")) {
					String[] tokens = line.split(" ");
					if (tokens.length > 1) {
						mResult = MotoCareTextUtils.stringToLong(tokens[1]);
					}
					return 0;
				}
				return 1;
			}
		}.invoke();
		if (kernelBootTime != null) {
			bundle.putLong("kernel", kernelBootTime);
		}

		// read data from /proc/bootinfo
		Integer reason = new LineReader<Integer>("/proc/bootinfo", 128) {
			@Override
			protected int processLine(String line) {
				if (!line.startsWith("POWERUPREASON")) {
					return 1;
				}
				int index = line.indexOf("0x", "POWERUPREASON".length());
				if (index != -1) {
					// The text after "0x" is parsed as hex. Trailing non-hex characters make
					// Integer.valueOf throw NumberFormatException.
					mResult = Integer.valueOf(line.substring(index + "0x".length()), 16);
				}
				return 0;
			}
		}.invoke();
		if (reason != null) {
			bundle.putInt("reason", reason);
		}

		return bundle;
	}
}
