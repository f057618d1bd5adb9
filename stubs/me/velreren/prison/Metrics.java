// Stand-in for MCStats' Metrics class: no registry here serves it and its stats server
// (mcstats.org) is gone, so nothing is sent. Only the members that Main calls.
package me.velreren.prison;

import java.io.IOException;

import org.bukkit.plugin.Plugin;

public class Metrics {

	private final Plugin plugin;

	public Metrics(Plugin plugin) throws IOException {
		this.plugin = plugin;
	}

	/**
	 * Only logs; the MCStats class schedules repeating stat uploads.
	 */
	public void start() {
		plugin.getLogger().info("Metrics is a stand-in: the MCStats server is gone, no stats are sent.");
	}
}
